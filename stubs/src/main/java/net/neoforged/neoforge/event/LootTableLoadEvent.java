// Stand-in for NeoForge's LootTableLoadEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LootTableLoadEvent extends Event implements ICancellableEvent {
    private final ResourceLocation name;
    private net.minecraft.world.level.storage.loot.LootTable table;
    public LootTableLoadEvent(ResourceLocation name, net.minecraft.world.level.storage.loot.LootTable table) { this.name = name; this.table = table; }
    public ResourceLocation getName() { return name; }
    public net.minecraft.world.level.storage.loot.LootTable getTable() { return table; }
}
