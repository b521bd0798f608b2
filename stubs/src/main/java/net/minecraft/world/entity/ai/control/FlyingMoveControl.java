// Stand-in for Minecraft's FlyingMoveControl: steers a flying mob in three dimensions.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) { super(mob); this.maxTurn = maxTurn; this.hoversInPlace = hoversInPlace; }
    @Override public void tick() {
        if (operation != Operation.MOVE_TO) { if (!hoversInPlace) mob.setNoGravity(false); return; }
        operation = Operation.WAIT;
        mob.setNoGravity(true);
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ(), d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1.0E-5) return;
        mob.setYRot(rotlerp(mob.getYRot(), (float) (Mth.atan2(dz, dx) * 180 / Math.PI) - 90f, 90f));
        double base = mob.getAttributes().hasAttribute(Attributes.FLYING_SPEED) ? mob.getAttributeValue(Attributes.FLYING_SPEED) : 0.4, s = Math.min(speedModifier * base, d);
        mob.setSpeed((float) s);
        // Velocity is set directly here, unlike the game, which sets the speed and forward and
        // vertical input and lets normal movement carry the mob.
        mob.setDeltaMovement(dx / d * s, dy / d * s, dz / d * s);
    }
}
