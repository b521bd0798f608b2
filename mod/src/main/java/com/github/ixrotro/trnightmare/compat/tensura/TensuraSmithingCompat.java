/*
 * Grants a player every smithing schematic item in the item registry through Tensura's per-player
 * storage.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public final class TensuraSmithingCompat {
    private TensuraSmithingCompat() {}

    public static void unlockAllSchematics(Player player) {
        ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
        for (Item item : BuiltInRegistries.ITEM) {
            // Skipping schematics the player already holds avoids unlocking the same one twice.
            if (item instanceof SmithingSchematicItem && !data.hasSchematic(item)) {
                data.unlockSchematic(item);
            }
        }
        // Marks the storage dirty once after the loop, even when no schematic was new.
        data.markDirty();
    }
}
