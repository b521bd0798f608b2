package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.humansoul.BraveryFistEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the bravery fist: a camera-facing fist sprite with a glow behind it,
 * trailed by fading afterimages along its travel.
 */
public class BraveryFistRenderer extends EntityRenderer<BraveryFistEntity> {

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/entity/humansoul/" + name + ".png");
    }

    private static final ResourceLocation FIST = texture("bravery_fist");
    private static final ResourceLocation GLOW = texture("bravery_glow");

    private static final float FIST_SIZE = 0.42F;   // blocks
    private static final int AFTERIMAGES = 3;

    public BraveryFistRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(BraveryFistEntity entity) {
        return FIST;
    }

    @Override
    public void render(BraveryFistEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The partial tick keeps the fade-in and the wobble smooth between ticks.
        float age = entity.tickCount + partialTick;
        // For example, age 2 gives half size, and the fist is full size from tick 4 on.
        float appear = Mth.clamp(age / 4.0F, 0.0F, 1.0F); // inflates in over a few ticks

        // Flight vector, from the last tick's position to the current one.
        Vec3 travel = new Vec3(
                entity.getX() - entity.xo,
                entity.getY() - entity.yo,
                entity.getZ() - entity.zo);

        // Shake: a small sway, phased per entity.
        float wobble = 6.0F * Mth.sin(age * 0.8F + entity.getId());

        // Afterimages: the same fist, stamped back along its path, fading with distance.
        for (int k = AFTERIMAGES; k >= 1; k--) {
            // t = k/4. The farthest copy (k = 3) gets alpha 0.35 × 0.25 ≈ 0.09 and the nearest (k
            // = 1) about 0.26. Drawing farthest first lets nearer copies cover them.
            float t = k / (AFTERIMAGES + 1.0F);
            pose.pushPose();
            // Each step goes back 0.45 of one tick's travel, so a still fist stacks every copy on
            // itself.
            pose.translate(-travel.x * 0.45 * k, -travel.y * 0.45 * k, -travel.z * 0.45 * k);
            // The billboard is applied after the offset, so the offset stays in world axes.
            pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
            SoulAttackSprites.quad(pose, buffers, FIST,
                    FIST_SIZE * appear, FIST_SIZE * appear, 0.35F * (1F - t));
            pose.popPose();
        }

        // The fist: soft halo behind, then the fist itself, shaking.
        pose.pushPose();
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        SoulAttackSprites.quad(pose, buffers, GLOW, FIST_SIZE * 1.9F * appear, FIST_SIZE * 1.9F * appear, 0.6F);
        // The wobble comes after the halo, so only the fist sways.
        pose.mulPose(Axis.ZP.rotationDegrees(wobble));
        SoulAttackSprites.quad(pose, buffers, FIST, FIST_SIZE * appear, FIST_SIZE * appear, 1.0F);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
}
