// Stand-in for NeoForge's PlayerWakeUpEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    private final boolean wakeImmediately;
    private final boolean updateLevel;
    public PlayerWakeUpEvent(Player entity, boolean wakeImmediately, boolean updateLevel) { super(entity); this.wakeImmediately = wakeImmediately; this.updateLevel = updateLevel; }
    public boolean wakeImmediately() { return wakeImmediately; }
    public boolean updateLevel() { return updateLevel; }
}
