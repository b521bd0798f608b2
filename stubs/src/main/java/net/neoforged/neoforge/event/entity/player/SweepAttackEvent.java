// Stand-in for NeoForge's SweepAttackEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    private final Entity target;
    private boolean sweeping;
    public SweepAttackEvent(Player player, Entity target, boolean sweep) { super(player); this.target = target; this.sweeping = sweep; }
    public Entity getTarget() { return target; }
    public boolean isSweeping() { return sweeping; }
    public void setSweeping(boolean sweeping) { this.sweeping = sweeping; }
}
