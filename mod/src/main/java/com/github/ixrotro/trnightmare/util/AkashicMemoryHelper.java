/*
 * Ties Akashic memory items to the world's registered memory. A memory stack carries a UUID string
 * in its custom-data tag, and the world data records whether a memory is forged and which UUID
 * matches. stampUuid and readUuid write and read that tag, and isValidServerMemory checks one
 * stack against the world data. The two inventory scans either look for a valid copy or delete
 * stale ones. Tag access works on a copy that is written back whole.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.world.AkashicMemoryWorldData;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class AkashicMemoryHelper {
    public static final String TAG_MEMORY_UUID = "trnightmare_memory_uuid";

    private AkashicMemoryHelper() {}

    public static String readUuid(ItemStack stack) {
        // Returns the empty string when the stack has no custom data or no UUID key, since
        // CompoundTag.getString defaults to empty.
        return tag(stack).getString(TAG_MEMORY_UUID);
    }

    public static void stampUuid(ItemStack stack, String uuid) {
        // The copied tag is edited and set back as a new component, so any other custom-data keys
        // on the stack are kept.
        CompoundTag t = tag(stack);
        t.putString(TAG_MEMORY_UUID, uuid);
        writeTag(stack, t);
    }

    public static boolean isMemoryItem(ItemStack stack) {
        return !stack.isEmpty() && stack.is(NightmareTools.MEMORY.get());
    }

    /** Server Akashic rules: the memory must be forged, and the item stamped with the world's registered UUID. */
    public static boolean isValidServerMemory(ItemStack stack, ServerLevel level) {
        if (!isMemoryItem(stack)) return false;
        AkashicMemoryWorldData data = AkashicMemoryWorldData.get(level);
        if (!data.isForged()) return false;
        String uuid = readUuid(stack);
        return !uuid.isEmpty() && data.matchesUuid(uuid);
    }

    public static boolean playerHasValidMemory(ServerPlayer player) {
        // Scans only the main items list, not the armor or offhand slots, and stops at the first
        // valid stack.
        for (ItemStack stack : player.getInventory().items) {
            if (isValidServerMemory(stack, player.serverLevel())) return true;
        }
        return false;
    }

    public static void purgeInvalidMemoryItems(ServerPlayer player) {
        AkashicMemoryWorldData data = AkashicMemoryWorldData.get(player.serverLevel());
        // Nothing is purged before a memory is forged, so stamped items stay in inventories until
        // the world has a forged memory to compare against.
        if (!data.isForged()) return;
        // Walks the whole container size, which unlike the items list above also covers the armor
        // and offhand slots.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!isMemoryItem(stack)) continue;
            if (!data.matchesUuid(readUuid(stack))) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
    }

    public static String newMemoryUuid() {
        return UUID.randomUUID().toString();
    }

    private static CompoundTag tag(ItemStack stack) {
        CustomData cd = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // copyTag returns a detached copy, so edits reach the stack only through writeTag.
        return cd.copyTag();
    }

    private static void writeTag(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
