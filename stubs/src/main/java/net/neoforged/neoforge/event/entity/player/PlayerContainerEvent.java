// Stand-in for NeoForge's PlayerContainerEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerContainerEvent extends PlayerEvent {
    private final net.minecraft.world.inventory.AbstractContainerMenu container;
    public PlayerContainerEvent(Player entity, net.minecraft.world.inventory.AbstractContainerMenu container) { super(entity); this.container = container; }
    public net.minecraft.world.inventory.AbstractContainerMenu getContainer() { return container; }

    public static class Open extends PlayerContainerEvent {
        public Open(Player entity, net.minecraft.world.inventory.AbstractContainerMenu container) { super(entity, container); }
    }

    public static class Close extends PlayerContainerEvent {
        public Close(Player entity, net.minecraft.world.inventory.AbstractContainerMenu container) { super(entity, container); }
    }
}
