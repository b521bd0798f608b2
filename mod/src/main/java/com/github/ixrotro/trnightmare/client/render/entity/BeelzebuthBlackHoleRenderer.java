/*
 * Draws the black hole entity with no model. Each frame a radius and an intensity are derived from
 * the entity's tick count, remaining life and size, then passed to VFXHelper's gluttonous darkness
 * effect, and the resulting layers are emitted with the current pose. The shadow is disabled and
 * frustum culling is bypassed.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders Beelzebuth's black hole entity through VFXHelper's gluttonous
 * darkness effect, growing in on spawn and fading out at the end of its life.
 */
public class BeelzebuthBlackHoleRenderer extends EntityRenderer<BeelzebuthBlackHoleEntity> {
    private static final float GROW_TICKS = 10.0F;
    private static final float FADE_TICKS = 12.0F;
    private static final float RADIUS_PER_SIZE = 0.85F;

    public BeelzebuthBlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(BeelzebuthBlackHoleEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Drawn even when the entity's box is outside the view, because the effect radius can
        // reach into view while the small box does not.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(BeelzebuthBlackHoleEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(BeelzebuthBlackHoleEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float ticks = entity.tickCount + partialTicks;
        float grow = Mth.clamp(ticks / GROW_TICKS, 0.0F, 1.0F);
        // Cubic ease-out: at tick 5, t = 0.5 and grow = 1 − 0.5³ = 0.875.
        grow = 1.0F - (1.0F - grow) * (1.0F - grow) * (1.0F - grow);
        float life = entity.getLife();
        // This is the number of ticks left, so fade stays 1 until the last 12 ticks and then falls
        // toward 0.
        float age = life - entity.getAge() - partialTicks;
        float fade = Mth.clamp(age / FADE_TICKS, 0.0F, 1.0F);
        float maxRadius = Math.max(1.0F, entity.getSize()) * RADIUS_PER_SIZE;
        // Size counts as at least 1. Growth scales the radius from 15% to 100%, and fade shrinks
        // it only to 85%. With size 2 at tick 5 and fade 1: 1.7 × (0.15 + 0.85 × 0.875) ≈ 1.52.
        float radius = maxRadius * (0.15F + 0.85F * grow) * (0.85F + 0.15F * fade);

        Vec3 cameraPos = this.entityRenderDispatcher.camera.getPosition();
        Vec3 entityPos = entity.getPosition(partialTicks);
        // The camera position relative to the entity, and the centre is placed at half the
        // entity's height.
        Vec3 absCentre = cameraPos.subtract(entityPos);
        Vec3 centreLocal = new Vec3(0.0, entity.getBbHeight() * 0.5, 0.0);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // grow × fade is the intensity, so the effect fades in during growth and fades out near
        // the end of life.
        VFXHelper.Firing.gluttonousDarkness(layers, null, absCentre, centreLocal,
                ticks, radius, grow * fade, entity.getId());
        layers.emit(buffer, poseStack.last().pose());
    }
}
