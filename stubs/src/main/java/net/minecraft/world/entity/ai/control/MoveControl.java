// Stand-in for Minecraft's MoveControl: steers a mob towards a wanted position each tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }
    public double getSpeedModifier() { return speedModifier; }
    public void setWantedPosition(double x, double y, double z, double speed) { wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed; if (operation != Operation.JUMPING) operation = Operation.MOVE_TO; }
    /**
     * Both amounts are ignored and tick treats a strafe like waiting, unlike the game, which walks
     * the mob in the given direction.
     */
    public void strafe(float forward, float right) { operation = Operation.STRAFE; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
    protected float rotlerp(float from, float to, float max) { float d = Mth.clamp(Mth.wrapDegrees(to - from), -max, max); return from + d; }
    protected double moveSpeed() { return speedModifier * (mob.getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED) ? mob.getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.25); }

    public void tick() {
        if (operation != Operation.MOVE_TO) { mob.setZza(0); return; }
        operation = Operation.WAIT;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ(), distSq = dx * dx + dy * dy + dz * dz;
        if (distSq < 2.5E-7) { mob.setZza(0); return; }
        double h = Math.sqrt(dx * dx + dz * dz), s = Math.min(moveSpeed(), h);
        mob.setSpeed((float) s);
        if (h > 1.0E-4) { mob.setYRot(rotlerp(mob.getYRot(), (float) (Mth.atan2(dz, dx) * 180 / Math.PI) - 90f, 90f)); mob.setDeltaMovement(dx / h * s, mob.getDeltaMovement().y, dz / h * s); }
        if (dy > 0.6 && h < 1 && mob.onGround()) mob.getJumpControl().jump();
    }
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
