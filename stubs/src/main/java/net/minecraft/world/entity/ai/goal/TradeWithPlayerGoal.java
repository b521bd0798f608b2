// Stand-in for Minecraft's TradeWithPlayerGoal: keeps a trading villager still.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.npc.AbstractVillager;

public class TradeWithPlayerGoal extends Goal {
    private final AbstractVillager mob;
    public TradeWithPlayerGoal(AbstractVillager mob) { this.mob = mob; setFlags(EnumSet.of(Flag.JUMP, Flag.MOVE)); }
    /**
     * Lacks Minecraft's checks for a just-hurt villager and an open trading menu.
     */
    @Override public boolean canUse() { return mob.isAlive() && !mob.isInWater() && mob.onGround() && mob.getTradingPlayer() != null && mob.distanceToSqr(mob.getTradingPlayer()) <= 16; }
    @Override public void start() { mob.getNavigation().stop(); }
    @Override public void stop() { mob.setTradingPlayer(null); }
}
