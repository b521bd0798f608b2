/*
 * A clone-based avatar that moves only through explicit calls: applyCreativeFlightInput steps it
 * from movement input, and applyRemoteState snaps it to a given position and rotation. AI is
 * disabled, gravity is forced off, collisions are skipped and pushing is refused, so none of these
 * moves it.
 */
package com.github.ixrotro.trnightmare.main.entity.projection;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Puppet for Mind Projection. Extends {@link CloneEntity}, but disables clone AI
 * and uses manual movement driven by input.
 */
public class MindProjectionAvatarEntity extends CloneEntity {

    public static final String TAG = "trnightmare_mind_projection_avatar";

    private float manualSpeed = 0.22F;

    public MindProjectionAvatarEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
        this.setNoAi(true);
        this.setStatic(false);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    /**
     * Speed for mind-projection flight, clamped to [0.05, 0.45].
     */
    public void setManualSpeed(float speed) {
        this.manualSpeed = Math.clamp(speed, 0.05F, 0.45F);
    }

    public float getManualSpeed() {
        return manualSpeed;
    }

    /**
     * Free 3D flight: forward/strafe move relative to yaw, up and down move vertically.
     */
    public void applyCreativeFlightInput(float forward, float strafe, boolean up, boolean down) {
        this.setShiftKeyDown(down);
        // Sprinting needs nearly full forward input and no descent, and it scales speed by 1.35,
        // so 0.22 becomes 0.297.
        this.setSprinting(forward > 0.8F && !down);

        float speed = this.manualSpeed * (this.isSprinting() ? 1.35F : 1.0F);
        float yawRad = this.getYRot() * ((float) Math.PI / 180F);

        double mx = 0.0D;
        double my = 0.0D;
        double mz = 0.0D;

        if (forward != 0.0F || strafe != 0.0F) {
            mx = -Math.sin(yawRad) * forward + Math.cos(yawRad) * strafe;
            mz = Math.cos(yawRad) * forward + Math.sin(yawRad) * strafe;
            // Normalising keeps horizontal speed equal to speed for any input size, so diagonal
            // input is not faster. With yaw 0, forward 1 and strafe 0, mz equals speed and mx is
            // 0. The length guard avoids dividing by almost zero.
            double len = Math.sqrt(mx * mx + mz * mz);
            if (len > 1.0e-4) {
                mx = (mx / len) * speed;
                mz = (mz / len) * speed;
            }
        }

        // Vertical speed is added on its own axis, so up and down together cancel, while up
        // combined with horizontal input moves faster than speed overall.
        if (up) {
            my += speed;
        }
        if (down) {
            my -= speed;
        }

        Vec3 delta = new Vec3(mx, my, mz);
        this.setDeltaMovement(delta);
        this.move(MoverType.SELF, delta);
        this.setOnGround(false);
        this.fallDistance = 0.0F;
    }

    public void applyRemoteState(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        this.moveTo(x, y, z, yRot, xRot);
        this.setOnGround(false);
        // Setting the old position and rotation to the new values keeps render interpolation from
        // sweeping across the jump.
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
