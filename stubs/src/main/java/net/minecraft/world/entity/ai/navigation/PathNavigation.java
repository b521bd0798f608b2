// Stand-in for Minecraft's PathNavigation: walks a mob straight towards a target position or entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    protected Vec3 target;
    protected Entity targetEntity;
    protected boolean canFloat, canOpenDoors, canPassDoors = true;
    private int stuckTicks;
    private Vec3 lastPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }
    /**
     * Always true, where Minecraft returns false when no path is found; no path is built, so the
     * mob is steered straight at the point.
     */
    public boolean moveTo(double x, double y, double z, double speed) { target = new Vec3(x, y, z); targetEntity = null; speedModifier = speed; stuckTicks = 0; return true; }
    /**
     * The accuracy argument is ignored.
     */
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(x, y, z, speed); }
    public boolean moveTo(Entity e, double speed) { targetEntity = e; target = e.position(); speedModifier = speed; stuckTicks = 0; return true; }
    public void setSpeedModifier(double s) { speedModifier = s; }
    public void stop() { target = null; targetEntity = null; }
    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public boolean isStuck() { return stuckTicks > 60; }
    public BlockPos getTargetPos() { return target == null ? null : BlockPos.containing(target.x, target.y, target.z); }
    public void setCanFloat(boolean b) { canFloat = b; }
    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public void setCanPassDoors(boolean b) { canPassDoors = b; }
    public void tick() {
        if (target == null) return;
        if (targetEntity != null) { if (!targetEntity.isAlive()) { stop(); return; } target = targetEntity.position(); }
        if (mob.position().distanceToSqr(target) < 1.0) { stop(); return; }
        stuckTicks = mob.position().distanceToSqr(lastPos) < 1.0E-4 ? stuckTicks + 1 : 0;
        lastPos = mob.position();
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }
}
