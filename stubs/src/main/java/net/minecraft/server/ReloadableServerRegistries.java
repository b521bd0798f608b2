// Stand-in for Minecraft's ReloadableServerRegistries: data-driven registries such as loot tables.
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        /** The registered loot table, or the empty one. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable t = BuiltInRegistries.<LootTable>find(Registries.LOOT_TABLE).orElseThrow().get(key);
            return t != null ? t : LootTable.EMPTY;
        }
    }
}
