// Stand-in for Minecraft's PanicGoal: makes a hurt mob run away.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX, posY, posZ;
    public PanicGoal(PathfinderMob mob, double speed) { this.mob = mob; speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE)); }
    @Override public boolean canUse() {
        // Freezing does not cause panic and a burning mob does not look for water, unlike the
        // game.
        if (mob.getLastHurtByMob() == null && !mob.isOnFire()) return false;
        Vec3 p = DefaultRandomPos.getPos(mob, 5, 4);
        if (p == null) return false;
        posX = p.x; posY = p.y; posZ = p.z; return true;
    }
    @Override public void start() { mob.getNavigation().moveTo(posX, posY, posZ, speedModifier); }
    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
}
