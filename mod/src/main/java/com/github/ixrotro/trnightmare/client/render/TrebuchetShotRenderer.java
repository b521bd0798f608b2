/*
 * Draws a trebuchet shot in one of two modes, chosen each frame by impacted(). After impact only
 * the impact burst is built into a VFXHelper.Layers batch. In flight, the boulder or fire-pot
 * block model is drawn spinning and a trail is added to the batch. Kind 2 selects the fire-pot
 * model and the fire variants of both effects. The model names come from TrebuchetRenderer, so a
 * shot shows the same payload model that sat in the trebuchet's sling.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeImpact;
import com.github.ixrotro.trnightmare.feature.nation.siege.TrebuchetShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * In flight the shot is a spinning boulder or fire-pot model with a trail;
 * once it has impacted, only the
 * {@code VFXHelper.Firing.trebuchetImpact} burst is drawn.
 */
public class TrebuchetShotRenderer extends EntityRenderer<TrebuchetShotEntity> {

    public TrebuchetShotRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(TrebuchetShotEntity entity, Frustum camera,
                                double camX, double camY, double camZ) {
        // The impact burst reaches further than the flying shot, so the culling box grows by 5
        // blocks after impact and by 2 in flight.
        return camera.isVisible(entity.getBoundingBox()
                .inflate(entity.impacted() ? 5.0D : 2.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(TrebuchetShotEntity entity) {
        // The block atlas is reported because the shot is drawn from block models.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(TrebuchetShotEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Adding the partial tick makes the spin move smoothly between ticks, and seeding from the
        // entity id keeps each shot's random detail the same from frame to frame.
        float age = entity.tickCount + partialTick;
        long seed = entity.getId();
        boolean fire = entity.kind() == 2;
        Vec3 camOffset = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The matrix is copied before pushPose, so the effects use the entity-origin frame, not
        // the lifted and spinning frame the model gets.
        Matrix4f pm = new Matrix4f(pose.last().pose());

        if (entity.impacted()) {
            boolean absorbed = entity.outcome() == SiegeImpact.Outcome.ABSORBED;
            // The fire-pot burst is drawn at 1.6 scale and the boulder burst at 1.3.
            float padScale = fire ? 1.6F : 1.3F;
            VFXHelper.Firing.trebuchetImpact(layers, pm, camOffset, Vec3.ZERO,
                    entity.impactAge(partialTick), padScale, fire, absorbed, seed);
            layers.emit(buffers, pose.last().pose());
            // Returning here skips the model, the trail and super.render for an impacted shot.
            return;
        }

        pose.pushPose();
        // The 0.35 lift matches the trail origin passed below, so the trail starts at the model's
        // centre.
        pose.translate(0.0D, 0.35D, 0.0D);
        // The shot spins at 9 degrees per tick about Y and 14 about X; at age 20 that is 180 and
        // 280 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(age * 9.0F));
        pose.mulPose(Axis.XP.rotationDegrees(age * 14.0F));
        // A fire-pot uses a fixed packed light value in place of the world light passed in.
        int light = fire ? 0x00F000F0 : packedLight;
        NationBlockRenderer.drawModel(fire ? TrebuchetRenderer.FIRE_POT_MODEL
                      : TrebuchetRenderer.BOULDER_MODEL,
                0.0F, ItemStack.EMPTY, -1, pose, buffers, light, age, seed);
        // Popping before the trail keeps the trail out of the spin.
        pose.popPose();
        // The current velocity is passed so the trail follows the direction of travel.
        VFXHelper.Firing.trebuchetTrail(layers, pm, camOffset,
                new Vec3(0.0D, 0.35D, 0.0D), entity.getDeltaMovement(),
                age, fire, seed);
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
