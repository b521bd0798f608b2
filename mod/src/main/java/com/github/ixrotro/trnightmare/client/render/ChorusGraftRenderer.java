/*
 * Draws a Chorus Graft as one VFXHelper.Firing.chorusGraft sprite batch. The batch is driven by
 * the entity's interpolated growth and shake, its hit count, a rise-hold-fade envelope on the mark
 * age, and a brightness taken from packed light. Visibility depends on both the entity's own
 * distance check and a frustum test on an enlarged box.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.ChorusGraftEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Renders a Chorus Graft from its live state: growth, mark age and shake.
 * Pure sprite, no model. */
public class ChorusGraftRenderer extends EntityRenderer<ChorusGraftEntity> {

    public ChorusGraftRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.5F;
    }

    @Override
    public boolean shouldRender(ChorusGraftEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The box is enlarged 2 blocks sideways and 3 vertically, so sprites that reach past the
        // hitbox still draw when the hitbox itself is off-screen.
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(entity.getBoundingBox().inflate(2.0, 3.0, 2.0));
    }

    @Override
    public ResourceLocation getTextureLocation(ChorusGraftEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(ChorusGraftEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float time = entity.tickCount + partialTick;
        Vec3 camera = this.entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));

        /* Mark rises over 6 ticks, holds until 24 and fades out by 34. */
        float markA = entity.markAge(partialTick);
        // Traced: markA = 3 gives 0.5, markA = 30 gives 1 − 0.6 = 0.4, and from 34 on it is 0.
        float mark = markA < 34.0F
                ? Mth.clamp(markA / 6.0F, 0.0F, 1.0F)
                        * (1.0F - Mth.clamp(
                                (markA - 24.0F) / 10.0F, 0.0F, 1.0F))
                : 0.0F;

        // Maps the brighter of block and sky light onto 0.55 to 1.0. Full light (15) gives 1.0 and
        // darkness gives 0.55.
        float brightness = 0.55F + 0.45F * Math.max(
                LightTexture.block(packedLight),
                LightTexture.sky(packedLight)) / 15.0F;

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Yaw is converted from degrees to radians. The entity id seeds the sprite randomness.
        VFXHelper.Firing.chorusGraft(layers, null, camera, Vec3.ZERO,
                entity.getYRot() * Mth.DEG_TO_RAD, entity.growth(partialTick), mark,
                entity.shake(partialTick), entity.hits(), time, brightness, entity.getId());
        layers.emit(buffers, pose.last().pose());
    }
}
