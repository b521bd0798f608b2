package com.github.ixrotro.trnightmare.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared transform values and math for Projection Glass rendering.
 */
public final class ProjectionGlassShellTransform {
    public static final float FLATTEN_FIT_XY = 0.92f;
    public static final float FLATTEN_DEPTH = 0.18f;
    public static final float SHELL_WIDTH_SCALE = 1.25f;
    public static final float SHELL_HEIGHT_SCALE = 1.25f;
    public static final float SHELL_DEPTH_SCALE = 1.25f;

    private ProjectionGlassShellTransform() {
    }

    /**
     * Interpolated between last and current body yaw for smooth frames; rotLerp takes the short
     * way across the wrap.
     */
    public static float bodyYawDegrees(LivingEntity living, float partialTicks) {
        return Mth.rotLerp(partialTicks, living.yBodyRotO, living.yBodyRot);
    }

    /**
     * Flattens the body along its own depth axis: rotates into the body's facing, scales, and
     * rotates back, so the facing is kept.
     */
    public static void applyBodyFlatten(PoseStack poseStack, LivingEntity living, float partialTicks) {
        float yRot = bodyYawDegrees(living, partialTicks);
        // The two rotations must stay mirrored; changing one without the other turns the body
        // instead of only flattening it.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yRot));
        // Width and height keep 92% of their size and depth keeps 18%.
        poseStack.scale(FLATTEN_FIT_XY, FLATTEN_FIT_XY, FLATTEN_DEPTH);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRot));
    }
}
