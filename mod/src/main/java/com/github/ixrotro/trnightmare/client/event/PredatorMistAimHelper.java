package com.github.ixrotro.trnightmare.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only look-angle logic for the predator mist renderer.
 */
public final class PredatorMistAimHelper {

    private PredatorMistAimHelper() {}

    /**
     * Applies the mist's render rotation: from the owner's live aim while the
     * mist follows a living owner, otherwise from the mist's own yaw/pitch.
     */
    public static void applyMistRotations(
            PredatorMistProjectile mist,
            PoseStack poseStack,
            float rotationYaw,
            float partialTick
    ) {
        // A living, followed owner's aim always wins over the mist's own stored angles.
        LivingEntity aim = resolveAimSource(mist);
        if (aim != null) {
            applyLookRotation(aim, poseStack, partialTick);
            return;
        }
        // Fallback: rotate by the stored yaw and the interpolated pitch, in degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
        float xRot = Mth.lerp(partialTick, mist.xRotO, mist.getXRot());
        poseStack.mulPose(Axis.XP.rotationDegrees(xRot));
    }

    private static LivingEntity resolveAimSource(PredatorMistProjectile mist) {
        // Only follow-owner mists take their aim from the owner.
        if (!mist.isFollowingOwner()) return null;
        Entity owner = mist.getOwner();
        if (owner instanceof LivingEntity living && living.isAlive()) return living;
        return null;
    }

    /**
     * Builds the look-direction angles from scratch out of the raw view vector.
     */
    private static void applyLookRotation(
            LivingEntity aim,
            PoseStack poseStack,
            float partialTick
    ) {
        Vec3 look = aim.getViewVector(partialTick);
        // The pose stack takes degrees, so the atan2 radians are converted first.
        float yRot = (float) (Mth.atan2(-look.x, look.z) * 57.2957763671875);
        float hLen = (float) Math.sqrt(look.x * look.x + look.z * look.z);
        float xRot = (float) (Mth.atan2(-look.y, hLen) * 57.2957763671875);

        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yRot));
        poseStack.mulPose(Axis.XP.rotationDegrees(xRot));
    }

    /**
     * Client-side beam-angle refresh for a follow-owner predator mist: recomputes
     * the mist's angles from its owner's aim, then rolls them into the old
     * rotation fields.
     */
    public static void clientRefreshBeamAngles(BeamProjectile beam) {
        // Other beams, non-following mists and dead or non-living owners leave the angles
        // untouched.
        if (!(beam instanceof PredatorMistProjectile mist)) return;
        if (!mist.isFollowingOwner()) return;
        Entity owner = mist.getOwner();
        if (!(owner instanceof LivingEntity living) || !living.isAlive()) return;

        // Update the angles first, then store them as the previous rotation
        // so the next frame interpolates from this one.
        mist.updateAngle(owner);
        mist.setOldPosAndRot();
    }
}
