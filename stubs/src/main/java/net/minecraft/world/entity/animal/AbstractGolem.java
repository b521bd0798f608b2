// Stand-in for Minecraft's AbstractGolem: a golem mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Minecraft's golem also spaces ambient sounds further apart; this stub does not.
 */
public abstract class AbstractGolem extends PathfinderMob {
    protected AbstractGolem(EntityType<? extends AbstractGolem> type, Level level) { super(type, level); }
    @Override public boolean removeWhenFarAway(double d) { return false; }
}
