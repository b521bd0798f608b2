/*
 * Draws the end boss entirely through VFXHelper. render turns the current action number and its
 * age into a KingPose of weights, adds the death dissolve and the hurt value, and emits the figure
 * at the entity origin. During action 7 it also draws the court ring and islands, with each
 * position made relative to the entity. shouldRender widens the culling box to cover the same
 * court, so the ring stays visible when the body itself is off-screen. The envelope helper comes
 * from HellMothEmpressRenderer and the hurt helper from DeathKnightRenderer.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.UnmadeKingEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Unmade King, posing the figure from the current action, and
 * during the collapse action also the court ring and its islands.
 */
public class UnmadeKingRenderer extends EntityRenderer<UnmadeKingEntity> {

    /**
     * The figure height passed to unmadeKing.
     */
    public static final float HEIGHT = 4.2F;

    public UnmadeKingRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(UnmadeKingEntity entity, Frustum camera,
                                double camX, double camY, double camZ) {
        // The entity's own distance check runs first, and the frustum test only applies when it
        // passes.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        AABB box = entity.getBoundingBox().inflate(4.0D);
        // While collapsing, the effect spans the whole court around home;
        // include it so it is not culled with the body.
        if (entity.hasHome() && entity.collapsing()) {
            // The court box is the court radius plus one block horizontally and 3 blocks
            // vertically around home; with a radius of 12 that is 13 blocks out. minmax merges it
            // with the body box.
            double r = entity.courtRadius() + 1.0D;
            box = box.minmax(new AABB(entity.home(), entity.home())
                    .inflate(r, 3.0D, r));
        }
        return camera.isVisible(box);
    }

    @Override
    public ResourceLocation getTextureLocation(UnmadeKingEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(UnmadeKingEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        Vec3 camOffset = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        // Only the interpolated body yaw is used, with pitch 0, so forward is always horizontal.
        Vec3 forward = Vec3.directionFromRotation(0.0F,
                Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));

        int action = entity.action();
        float progress = entity.actionAge(partialTick);
        // The base hollow value comes from the phase: phase 1 gives 0, phase 2 gives 1. Actions 6
        // and 7 overwrite it.
        float hollow = entity.phase() - 1;
        // Only action 4 sets grasp; every other action leaves it at -1, while the other weights
        // stay at 0 unless their action sets them.
        float cast = 0.0F, point = 0.0F, grasp = -1.0F;
        float mirror = 0.0F, collapse = 0.0F;
        switch (action) {
            case 1 -> {
                cast = HellMothEmpressRenderer.env(progress, 10.0F, 30.0F);
            }
            case 2 -> {
                point = HellMothEmpressRenderer.env(progress, 14.0F, 46.0F);
            }
            case 3 -> {
                cast = HellMothEmpressRenderer.env(progress, 12.0F, 40.0F);
            }
            // Grasp ramps linearly over 30 ticks; at progress 15 it is 0.5, and it holds at 1 from
            // tick 30 on.
            case 4 -> grasp =
                    Mth.clamp(progress / 30.0F, 0.0F, 1.0F);
            case 5 -> {
                mirror = HellMothEmpressRenderer.env(progress, 20.0F, 40.0F);
            }
            case 6 -> {
                mirror = HellMothEmpressRenderer.env(progress, 20.0F, 50.0F);
                // In action 6 hollow rises from 0 to 1 over 50 ticks, whatever the phase.
                hollow = Mth.clamp(progress / 50.0F, 0.0F, 1.0F);
            }
            case 7 -> {
                collapse = HellMothEmpressRenderer.env(progress, 60.0F, 140.0F);
                // In action 7 hollow goes from 1 to 2 over 60 ticks; at progress 30 it is 1.5.
                hollow = 1.0F + Mth.clamp(progress / 60.0F, 0.0F, 1.0F);
            }
            default -> { }
        }
        // Anchor follows the strongest of cast, mirror and collapse; point and grasp do not raise
        // it.
        float anchor = Math.max(cast, Math.max(mirror, collapse));
        // Dissolve ramps over the 20 ticks after death; at deathTime 10 with a partial tick of 0
        // it is 0.5.
        float dissolve = entity.deathTime > 0
                ? Mth.clamp((entity.deathTime + partialTick) / 20.0F, 0.0F, 1.0F) : 0.0F;
        VFXHelper.Firing.KingPose p = new VFXHelper.Firing.KingPose(
                cast, point, grasp, mirror, collapse, hollow,
                anchor, dissolve, DeathKnightRenderer.hurt(entity, partialTick), 1.0F);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Alpha is 1 - dissolve * 0.6, so the fully dissolved figure still draws at 0.4.
        VFXHelper.Firing.unmadeKing(layers, null, camOffset,
                Vec3.ZERO, forward, age, HEIGHT, p,
                1.0F - dissolve * 0.6F, entity.getId());
        // collapse action: the court ring and islands around home
        if (action == 7 && entity.hasHome()) {
            // Home and the islands are turned into offsets from the interpolated entity position,
            // the same frame as the figure drawn at Vec3.ZERO.
            Vec3 home = entity.home().subtract(entity.getPosition(partialTick));
            Vec3[] islands = new Vec3[entity.islandCount()];
            for (int i = 0; i < islands.length; i++) {
                islands[i] = entity.island(i).subtract(entity.getPosition(partialTick));
            }
            // The 60 passed here is the same tick count as the hollow ramp in action 7.
            VFXHelper.Firing.unmadeCollapse(layers, null, camOffset, home,
                    (float) entity.courtRadius(), islands, 2.3F, progress, 60.0F);
        }
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
