// Stand-in for NeoForge's AdvancementEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class AdvancementEvent extends PlayerEvent {
    private final net.minecraft.advancements.AdvancementHolder advancement;
    public AdvancementEvent(Player entity, net.minecraft.advancements.AdvancementHolder advancement) { super(entity); this.advancement = advancement; }
    public net.minecraft.advancements.AdvancementHolder getAdvancement() { return advancement; }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player entity, net.minecraft.advancements.AdvancementHolder advancement) { super(entity, advancement); }
    }
}
