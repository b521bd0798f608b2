// Stand-in for NeoForge's BabyEntitySpawnEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Mob parentB;
    private final Player causedByPlayer;
    private net.minecraft.world.entity.AgeableMob child;
    /**
     * The causing player is always null in this stub; NeoForge's event takes it from the love
     * cause of whichever parent is an Animal.
     */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, net.minecraft.world.entity.AgeableMob child) { this.parentA = parentA; this.parentB = parentB; this.child = child; this.causedByPlayer = null; }
    public Mob getParentA() { return parentA; }
    public Mob getParentB() { return parentB; }
    public Player getCausedByPlayer() { return causedByPlayer; }
    public net.minecraft.world.entity.AgeableMob getChild() { return child; }
}
