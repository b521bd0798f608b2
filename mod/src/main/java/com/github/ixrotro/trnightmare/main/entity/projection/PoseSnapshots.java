/*
 * Turns a live player into a PoseSnapshot, raising walk-animation values that would otherwise read
 * as still or low, and can re-aim a snapshot to a new position and facing. capture does the
 * reading, reorient replaces position and rotations while keeping animation state, and atFacing
 * chains the two.
 */
package com.github.ixrotro.trnightmare.main.entity.projection;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Builds {@link PoseSnapshot} instances from players. */
public final class PoseSnapshots {
    private PoseSnapshots() {
    }

    public static PoseSnapshot capture(Player player) {
        float wPos = player.walkAnimation.position();
        float wSpeed = player.walkAnimation.speed();
        double horiz = player.getDeltaMovement().horizontalDistanceSqr();

        // horiz is squared velocity, so above 0.01 means faster than 0.1 blocks per tick. For a
        // player on the ground with horiz 0.05, speed becomes clamp(0.45 + 0.15) = 0.6 and the
        // phase comes from tickCount, wrapped to 2π. Airborne sprinting gets a speed of at least
        // 0.75 and an unwrapped phase.
        if (player.isSprinting() || wSpeed < 0.2F) {
            if (player.onGround() && horiz > 0.01D) {
                wSpeed = Mth.clamp(0.45F + (float) horiz * 3.0F, 0.45F, 1.0F);
                wPos = (player.tickCount * 0.6662F + player.getAttackAnim(0.0F)) % Mth.TWO_PI;
            } else if (player.isSprinting()) {
                wSpeed = Math.max(wSpeed, 0.75F);
                wPos = player.tickCount * 0.5F;
            }
        }

        // A second pass lifts any speed still below 0.35 to at least 0.55 for moving players, and
        // gives a zero phase a tick-based value so the limbs do not sit at rest.
        if (player.isSprinting() || (player.onGround() && horiz > 0.01D)) {
            if (wSpeed < 0.35F) {
                wSpeed = Mth.clamp(0.55F + (float) horiz * 2.5F, 0.55F, 1.0F);
            }
            if (wPos == 0.0F && wSpeed > 0.01F) {
                wPos = (player.tickCount * 0.6662F) % Mth.TWO_PI;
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
        return reorient(capture(player), pos, yRot, xRot);
    }

    /**
     * Body and head yaw both take the new yaw, so the figure faces one way; walk, attack, stance
     * and flags come from the base unchanged.
     */
    public static PoseSnapshot reorient(PoseSnapshot base, Vec3 pos, float yRot, float xRot) {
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
