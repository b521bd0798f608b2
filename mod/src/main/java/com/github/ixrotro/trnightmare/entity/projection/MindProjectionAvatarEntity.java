/*
 * Spirit body for mind projection, built on TenSuRa's clone entity with its AI, gravity and
 * collision switched off so that it moves only when driven. On the controlling side,
 * applyCreativeFlightInput turns forward, strafe and vertical input into one displacement per call
 * at the clamped manual speed. On the receiving side, applyRemoteState snaps the body to a synced
 * transform instead of simulating movement. Avatars are recognised by a boolean flag stored under
 * TAG in persistent data.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spirit body used during mind projection — not a {@link net.minecraft.world.entity.player.Player}.
 * <p>
 * Extends TenSuRa's {@link CloneEntity}. Avatars are marked in persistent data via {@link #TAG}.
 */
public class MindProjectionAvatarEntity extends CloneEntity {

    public static final String TAG = "trnightmare_mind_projection_avatar";

    private float manualSpeed = 0.22F;

    public MindProjectionAvatarEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
        this.setNoAi(true);
        this.setStatic(false);
        this.setNoGravity(true);
        // With noPhysics set, vanilla move() shifts the entity without block collision, so flight
        // passes through terrain, and no AI means it never moves by itself.
        this.noPhysics = true;
    }

    public void setManualSpeed(float speed) {
        // Keeps the speed between 0.05 and 0.45 blocks per call, so 0.6 becomes 0.45. Sprinting
        // multiplies the stored value by 1.35, giving a top horizontal speed of about 0.61.
        this.manualSpeed = Math.clamp(speed, 0.05F, 0.45F);
    }

    public float getManualSpeed() {
        return this.manualSpeed;
    }

    /**
     * Free flight along this entity's yaw; sprinting when pushing forward hard.
     */
    public void applyCreativeFlightInput(float forward, float strafe, boolean up, boolean down) {
        this.setShiftKeyDown(down);
        this.setSprinting(forward > 0.8F && !down);

        float speed = this.manualSpeed * (this.isSprinting() ? 1.35F : 1.0F);
        float yawRad = this.getYRot() * Mth.DEG_TO_RAD;

        double mx = 0.0;
        double my = 0.0;
        double mz = 0.0;

        if (forward != 0.0F || strafe != 0.0F) {
            // Rotates the input by yaw: at yaw 0, forward 1 gives (0, 1) on x/z, and at yaw 90 it
            // gives (-1, 0). The length is then rescaled to speed, so a diagonal or a half-pressed
            // input moves at the same rate as full forward.
            mx = -Math.sin(yawRad) * forward + Math.cos(yawRad) * strafe;
            mz = Math.cos(yawRad) * forward + Math.sin(yawRad) * strafe;

            double len = Math.sqrt(mx * mx + mz * mz);
            if (len > 1.0E-4) {
                mx = mx / len * speed;
                mz = mz / len * speed;
            }
        }

        // Vertical speed is added outside the normalisation, so climbing while moving gives a
        // total speed above speed, and pressing up and down together cancels out.
        if (up) {
            my += speed;
        }
        if (down) {
            my -= speed;
        }

        Vec3 delta = new Vec3(mx, my, mz);
        this.setDeltaMovement(delta);
        // The entity moves within this call, and resetting fallDistance keeps flight from building
        // up fall damage.
        this.move(MoverType.SELF, delta);
        this.setOnGround(false);
        this.fallDistance = 0.0F;
    }

    /**
     * Applies last-synced remote transform without client-side movement simulation.
     */
    public void applyRemoteState(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        // setOldPosAndRot copies the new transform into the previous-tick values, so rendering
        // does not interpolate from the old spot.
        this.moveTo(x, y, z, yRot, xRot);
        this.setOnGround(false);
        this.setOldPosAndRot();
    }

    public boolean isMindProjectionAvatar() {
        return this.getPersistentData().getBoolean(TAG);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }
}
