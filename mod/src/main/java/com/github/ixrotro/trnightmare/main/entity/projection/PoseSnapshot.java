/*
 * An immutable value holding one moment of a player's rig: position, facing, body and head yaw,
 * limb-swing phase and speed, attack progress, stance, and sprint and ground flags. PoseSnapshots
 * builds the instances, and withPosition derives a moved copy instead of changing the original.
 */
package com.github.ixrotro.trnightmare.main.entity.projection;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Captured rig state for projection visuals.
 */
public final class PoseSnapshot {
    private final Vec3 position;
    private final float yRot;
    private final float xRot;
    private final float yBodyRot;
    private final float yHeadRot;
    /**
     * Limb-swing phase as set by PoseSnapshots.capture; it is wrapped into 0..2π in most paths but
     * not for airborne sprinting.
     */
    private final float walkPos;
    /**
     * Limb-swing amplitude; capture raises it to at least 0.45 or 0.55 for a player moving on the
     * ground.
     */
    private final float walkSpeed;
    private final float attackAnim;
    private final Pose stancePose;
    private final boolean sprinting;
    private final boolean grounded;

    public PoseSnapshot(
            Vec3 position,
            float yRot,
            float xRot,
            float yBodyRot,
            float yHeadRot,
            float walkPos,
            float walkSpeed,
            float attackAnim,
            Pose stancePose,
            boolean sprinting,
            boolean grounded
    ) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.yBodyRot = yBodyRot;
        this.yHeadRot = yHeadRot;
        this.walkPos = walkPos;
        this.walkSpeed = walkSpeed;
        this.attackAnim = attackAnim;
        this.stancePose = stancePose;
        this.sprinting = sprinting;
        this.grounded = grounded;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public float yBodyRot() {
        return yBodyRot;
    }

    public float yHeadRot() {
        return yHeadRot;
    }

    public float walkPos() {
        return walkPos;
    }

    public float walkSpeed() {
        return walkSpeed;
    }

    public float attackAnim() {
        return attackAnim;
    }

    public Pose stancePose() {
        return stancePose;
    }

    public boolean sprinting() {
        return sprinting;
    }

    public boolean grounded() {
        return grounded;
    }

    /**
     * Builds a new snapshot with every other field kept, so an instance shared elsewhere is never
     * changed.
     */
    public PoseSnapshot withPosition(Vec3 newPosition) {
        return new PoseSnapshot(
                newPosition,
                yRot, xRot, yBodyRot, yHeadRot,
                walkPos, walkSpeed, attackAnim,
                stancePose, sprinting, grounded
        );
    }
}
