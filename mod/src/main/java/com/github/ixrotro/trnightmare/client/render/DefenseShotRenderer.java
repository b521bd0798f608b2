/*
 * Draws a siege defense shot according to its kind(): 0 is a ballista bolt model with a trail, 2
 * is a mortar shell, and any other value is an arcane shot tinted by color(). Before impact the
 * projectile is drawn, and after impact the matching blast is drawn, timed by impactAge. The
 * effects are built relative to the shot's interpolated position, with the entity id as seed. They
 * are emitted at the end, except for the ballista impact, which emits and returns early.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.nation.siege.DefenseShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders siege defense shots and their impacts via {@link VFXHelper.Firing}. */
public class DefenseShotRenderer extends EntityRenderer<DefenseShotEntity> {

    public DefenseShotRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shots cast no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(DefenseShotEntity e, Frustum frustum, double x, double y, double z) {
        // Impacts spread wider than the shot itself.
        return frustum.isVisible(
                e.getBoundingBox().inflate(e.impacted() ? 4.0 : 1.5));
    }

    @Override
    public ResourceLocation getTextureLocation(DefenseShotEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DefenseShotEntity shot, float yaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float gt = shot.tickCount + pt;
        // The same per-shot seed goes to every effect call.
        long seed = shot.getId();
        Vec3 eye = entityRenderDispatcher.camera.getPosition()
                .subtract(shot.getPosition(pt));
        VFXHelper.Layers L = new VFXHelper.Layers();
        // The pose is copied before the bolt rotation is pushed, so the effect layers stay in
        // unrotated space.
        Matrix4f mat = new Matrix4f(pose.last().pose());
        Vec3 velocity = shot.getDeltaMovement();

        switch (shot.kind()) {
            case 0 -> {
                if (shot.impacted()) {
                    VFXHelper.Firing.ballistaImpact(L, mat, eye, Vec3.ZERO, shot.impactAge(pt), seed);
                    // Emits here and returns, so an impacted bolt draws neither its model nor its
                    // trail.
                    L.emit(buffers, pose.last().pose());
                    return;
                }
                double speed = velocity.length();
                // Bolt model pointed along the flight direction.
                if (speed > 1.0E-4) {
                    pose.pushPose();
                    // The bolt's nose lives at local -Z.
                    pose.mulPose(Axis.YP.rotationDegrees(
                            (float) (Mth.atan2(-velocity.x, -velocity.z) * Mth.RAD_TO_DEG)));
                    // Pitch is asin of the vertical share of speed, clamped against rounding. A
                    // 45° downward flight gives -45°.
                    pose.mulPose(Axis.XP.rotationDegrees(
                            (float) (Math.asin(Mth.clamp(velocity.y / speed, -1, 1)) * Mth.RAD_TO_DEG)));
                    // Shifts 0.6 along the rotated Z axis before the model is drawn.
                    pose.translate(0, 0, 0.6F);
                    NationBlockRenderer.drawModel("ballista_bolt", 0, ItemStack.EMPTY, -1, pose, buffers, light, gt, seed);
                    pose.popPose();
                }
                VFXHelper.Firing.ballistaTrail(L, mat, eye, Vec3.ZERO, velocity, gt, seed);
            }

            case 2 -> {
                if (shot.impacted()) {
                    // Small shots still get a blast radius of at least 0.8.
                    float radius = Math.max(0.8F, shot.size());
                    VFXHelper.Firing.mortarBlast(L, mat, eye, Vec3.ZERO, shot.impactAge(pt), radius, seed);
                } else {
                    VFXHelper.Firing.mortarShell(L, mat, eye, Vec3.ZERO, velocity, gt, seed);
                }
            }

            default -> {
                if (shot.impacted()) {
                    // Same 0.8 floor for the arcane burst.
                    float burst = Math.max(0.8F, shot.size());
                    VFXHelper.Firing.arcaneBurst(L, mat, eye, Vec3.ZERO, shot.impactAge(pt), burst, shot.color(), seed);
                } else {
                    VFXHelper.Firing.arcaneShot(L, mat, eye, Vec3.ZERO, velocity, gt, shot.size(), shot.color(), seed);
                }
            }
        }
        L.emit(buffers, pose.last().pose());
    }
}
