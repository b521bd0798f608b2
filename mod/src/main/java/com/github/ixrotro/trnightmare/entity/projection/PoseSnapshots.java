/*
 * Builds PoseSnapshots from a live player. capture reads the player's walk animation, and when the
 * player is moving on the ground or sprinting but the reported cycle is weak or zero, it replaces
 * the cycle with one derived from tickCount and horizontal velocity. atFacing and reorient then
 * place that pose at a chosen position and view, pointing body and head along the given yaw.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Snapshots locomotion for spirit bodies.
 * <p>
 * The walk cycle can read 0/0 even though the player is moving, so a walk cycle is synthesized
 * when sprinting or moving on the ground.
 */
public final class PoseSnapshots {

    private PoseSnapshots() {
    }

    public static PoseSnapshot capture(Player player) {
        float wPos = player.walkAnimation.position();
        float wSpeed = player.walkAnimation.speed();

        double horiz = player.getDeltaMovement().horizontalDistanceSqr();
        // Covers a player on the ground and moving, with either sprint or a weak cycle. For
        // example, horiz 0.04 gives speed 0.45 + 0.12 = 0.57, and tickCount 10 with no swing gives
        // phase 6.662 mod 2π ≈ 0.379.
        if ((player.isSprinting() || wSpeed < 0.2F) && player.onGround() && horiz > 0.01) {
            wSpeed = Mth.clamp(0.45F + (float) horiz * 3.0F, 0.45F, 1.0F);
            wPos = (player.tickCount * 0.6662F + player.getAttackAnim(0.0F)) % ((float) Math.PI * 2F);
        } else if (player.isSprinting()) {
            wSpeed = Math.max(wSpeed, 0.75F);
            wPos = player.tickCount * 0.5F;
        }

        // A second pass catches grounded movement missed above, such as a non-sprinting cycle
        // speed of 0.3, which horiz 0.04 lifts to 0.55 + 0.10 = 0.65. A phase of exactly zero is
        // also replaced.
        if (player.isSprinting() || player.onGround() && horiz > 0.01) {
            if (wSpeed < 0.35F) {
                wSpeed = Mth.clamp(0.55F + (float) horiz * 2.5F, 0.55F, 1.0F);
            }
            if (wPos == 0.0F && wSpeed > 0.01F) {
                wPos = player.tickCount * 0.6662F % ((float) Math.PI * 2F);
            }
        }

        float atk = player.getAttackAnim(0.0F);
        Pose stance = player.getPose();
        boolean sprinting = player.isSprinting();
        boolean grounded = player.onGround();

        return new PoseSnapshot(
                player.position(),
                player.getYRot(),
                player.getXRot(),
                player.yBodyRot,
                player.getYHeadRot(),
                wPos,
                wSpeed,
                atk,
                stance,
                sprinting,
                grounded
        );
    }

    public static PoseSnapshot atFacing(Player player, Vec3 pos, float yRot, float xRot) {
        PoseSnapshot base = capture(player);
        return reorient(base, pos, yRot, xRot);
    }

    public static PoseSnapshot reorient(PoseSnapshot base, Vec3 pos, float yRot, float xRot) {
        // Body and head yaw both take yRot, so the body faces where the view points, and only the
        // animation fields come from base.
        return new PoseSnapshot(
                pos,
                yRot,
                xRot,
                yRot,
                yRot,
                base.walkPos(),
                base.walkSpeed(),
                base.attackAnim(),
                base.stancePose(),
                base.sprinting(),
                base.grounded()
        );
    }
}
