// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public record Entry(EntityType<?> type, net.minecraft.world.entity.SpawnPlacementType placementType, net.minecraft.world.level.levelgen.Heightmap.Types heightmap, net.minecraft.world.entity.SpawnPlacements.SpawnPredicate<?> predicate, Operation operation) {}
    private final List<Entry> entries = new java.util.ArrayList<>();
    public <T extends Entity> void register(EntityType<T> type, net.minecraft.world.entity.SpawnPlacementType placementType, net.minecraft.world.level.levelgen.Heightmap.Types heightmap, net.minecraft.world.entity.SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
    // Appends each call as its own entry, so the same type registered twice stays twice and the
    // operation is only stored; NeoForge's event merges a type's predicates by OR, AND or REPLACE.
    entries.add(new Entry(type, placementType, heightmap, predicate, operation));
    }
    public List<Entry> getEntries() { return entries; }
    public enum Operation { OR, AND, REPLACE }
}
