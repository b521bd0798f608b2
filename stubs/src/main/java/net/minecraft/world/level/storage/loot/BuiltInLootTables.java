// Stand-in for Minecraft's BuiltInLootTables: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only a few of Minecraft's built-in loot table keys exist here.
 */
public class BuiltInLootTables {
    public static final ResourceKey<LootTable> EMPTY = key("empty"), FISHING = key("gameplay/fishing"), SIMPLE_DUNGEON = key("chests/simple_dungeon"), END_CITY_TREASURE = key("chests/end_city_treasure"),
        SPAWNER_TRIAL_ITEMS_TO_DROP_WHEN_OMINOUS = key("spawners/trial_chamber/items_to_drop_when_ominous");
    private static ResourceKey<LootTable> key(String n) { return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(n)); }
}
