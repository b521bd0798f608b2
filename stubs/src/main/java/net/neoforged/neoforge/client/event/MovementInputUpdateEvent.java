// Stand-in for NeoForge's MovementInputUpdateEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;

public class MovementInputUpdateEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    private final net.minecraft.client.player.Input input;
    public MovementInputUpdateEvent(Player entity, net.minecraft.client.player.Input input) { super(entity); this.input = input; }
    public net.minecraft.client.player.Input getInput() { return input; }
}
