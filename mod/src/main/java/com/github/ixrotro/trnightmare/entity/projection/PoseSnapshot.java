/*
 * Immutable record of a spirit body's position, facing angles, walk-cycle phase and speed, attack
 * swing, stance, and sprint and ground flags at one moment. Instances are built by PoseSnapshots
 * from a live player and read back through the same-named accessors. withPosition is the only way
 * to change a value, and it returns a copy.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Captured locomotion and facing for a spirit body.
 */
public final class PoseSnapshot {
    private final Vec3 position;
    private final float yRot;
    private final float xRot;
    private final float yBodyRot;
    private final float yHeadRot;
    private final float walkPos;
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
            boolean grounded) {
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

    /**
     * Walk-cycle phase in radians as set by PoseSnapshots; it is wrapped to below 2π in the
     * grounded cases but may exceed 2π when synthesized for airborne sprinting.
     */
    public float walkPos() {
        return walkPos;
    }

    /**
     * Walk-cycle amplitude; synthesized values land between 0.45 and 1.0.
     */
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
     * Keeps every other field, facing included, so a snapshot can be moved without changing how
     * the body is posed.
     */
    public PoseSnapshot withPosition(Vec3 newPosition) {
        return new PoseSnapshot(newPosition, yRot, xRot, yBodyRot, yHeadRot, walkPos, walkSpeed, attackAnim, stancePose, sprinting, grounded);
    }
}
