/*
 * Keeps each player's imitation records in ImitatorSavedData on the server and mirrors them into a
 * skill instance's tag under TAG_ROOT. put merges an incoming record with any stored record of the
 * same key, writes it back into saved data, then calls bind to rewrite the mirror. listLearned and
 * all(Player) read saved data directly, while get and all(instance) read only the mirror, so they
 * see records as of the last bind. Saved data is read by saving it whole to NBT and taking the
 * player's compound by string UUID.
 */
package com.github.ixrotro.trnightmare.imitator;

import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorSavedData;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ImitatorCatalog {
    /**
     * Child keys are record keys, each mapping to a serialized record.
     */
    public static final String TAG_ROOT = "trnightmare_imitator_catalog";

    private ImitatorCatalog() {}

    public static List<ImitatorRecord> listLearned(
            ManasSkillInstance instance,
            int requiredSkills,
            ServerPlayer player,
            HolderLookup.Provider registries) {
        if (player == null) {
            return List.of();
        }
        // Refreshes the mirror as a side effect; the list itself is built from saved data.
        bind(instance, player); // sync the instance's catalog tag from world data
        UUID selfUuid = player == null ? null : player.getUUID();
        List<ImitatorRecord> out = new ArrayList<>();
        for (ImitatorRecord record : all(player, registries).values()) {
            // Drops records not complete for requiredSkills, and any player record whose target is
            // this player.
            if (!record.isComplete(requiredSkills)) {
                continue;
            }
            if (selfUuid != null && "player".equals(record.kind) && selfUuid.equals(record.targetUuid)) {
                continue;
            }
            out.add(record);
        }
        // Records are sorted by plain display name, ascending.
        out.sort(Comparator.comparing(record -> record.displayNamePlain));
        return out;
    }

    public static ImitatorRecord get(
            ManasSkillInstance instance,
            String key,
            HolderLookup.Provider registries) {
        // Null or blank keys and keys absent from the mirror return null. rootTag adds an empty
        // root to the instance tag if none exists.
        if (instance == null || key == null || key.isBlank()) {
            return null;
        }
        CompoundTag root = rootTag(instance);
        if (!root.contains(key, Tag.TAG_COMPOUND)) {
            return null;
        }
        return ImitatorRecord.fromNbt(root.getCompound(key), registries);
    }

    /**
     * Removes the "skillSnapshots" field from every compound entry in the mirror; the instance is
     * marked dirty only when at least one entry changed.
     */
    public static void stripLegacySnapshots(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_ROOT, Tag.TAG_COMPOUND)) {
            return;
        }

        CompoundTag root = tag.getCompound(TAG_ROOT);
        boolean dirty = false;
        for (String key : root.getAllKeys()) {
            if (!root.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag entry = root.getCompound(key);
            if (entry.contains("skillSnapshots")) {
                // The entry is edited as a copy and put back under the same key, which leaves the
                // key set being iterated unchanged.
                CompoundTag updated = entry.copy();
                updated.remove("skillSnapshots");
                root.put(key, updated);
                dirty = true;
            }
        }

        if (dirty) {
            tag.put(TAG_ROOT, root);
            instance.markDirty();
        }
    }

    public static void put(
            ManasSkillInstance instance,
            ImitatorRecord record,
            HolderLookup.Provider registries,
            Player player) {
        if (instance == null || record == null) {
            return;
        }
        // Only a server player on the server side writes; in every other case nothing is stored.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (serverPlayer.level().isClientSide()) {
            return;
        }

        ImitatorSavedData data = ImitatorSavedData.get(serverPlayer.server);
        data.addPlayer(serverPlayer.getUUID());
        // Saved data is serialized whole, this player's compound is edited, and loadInto reads it
        // back in.
        CompoundTag fullCatalog = data.save(new CompoundTag(), registries);
        CompoundTag playerTag = fullCatalog.getCompound(serverPlayer.getStringUUID());
        ImitatorRecord existing = playerTag.contains(record.key, Tag.TAG_COMPOUND)
                ? ImitatorRecord.fromNbt(playerTag.getCompound(record.key), registries)
                : null;
        // With no stored record under the key, the incoming record is stored as is; otherwise the
        // stored record is merged with the incoming one.
        ImitatorRecord finalRecord = existing == null ? record : existing.mergedWith(record, registries);
        playerTag.put(finalRecord.key, finalRecord.toNbt(registries));
        CompoundTag wrapper = new CompoundTag();
        wrapper.put(serverPlayer.getStringUUID(), playerTag);
        // The wrapper holds only this player's compound, so only this player's entry is read back
        // into the data.
        ImitatorSavedData.loadInto(wrapper, data);
        data.setDirty();
        // Rebinding afterwards updates the mirror with the merged record.
        bind(instance, serverPlayer);
    }

    public static Map<String, ImitatorRecord> all(
            ManasSkillInstance instance,
            HolderLookup.Provider registries) {
        if (instance == null) {
            return Map.of();
        }

        CompoundTag root = rootTag(instance);
        Map<String, ImitatorRecord> out = new LinkedHashMap<>();
        for (String key : root.getAllKeys()) {
            if (root.contains(key, Tag.TAG_COMPOUND)) {
                out.put(key, ImitatorRecord.fromNbt(root.getCompound(key), registries));
            }
        }
        return out;
    }

    public static Map<String, ImitatorRecord> all(
            Player player,
            HolderLookup.Provider registries) {
        Map<String, ImitatorRecord> out = new LinkedHashMap<>();
        if (player == null) {
            return out;
        }
        // On the client, or off a ServerLevel, an empty map is returned.
        if (!(player.level() instanceof ServerLevel level) || level.isClientSide()) {
            return out;
        }
        ImitatorSavedData data = ImitatorSavedData.get(level.getServer());
        CompoundTag fullCatalog = data.save(new CompoundTag(), registries);
        CompoundTag playerTag = fullCatalog.getCompound(player.getStringUUID());
        // Order follows the player's key list in the saved data; listed keys with no stored
        // compound are skipped.
        for (String key : data.keysLists.getOrDefault(player.getUUID(), List.of())) {
            if (playerTag.contains(key, Tag.TAG_COMPOUND)) {
                out.put(key, ImitatorRecord.fromNbt(playerTag.getCompound(key), registries));
            }
        }
        return out;
    }

    public static void bind(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return;
        }
        // Null records are left out of the rebuilt mirror.
        Map<String, ImitatorRecord> allRecords = all(player, player.registryAccess());
        CompoundTag synced = new CompoundTag();
        for (var entry : allRecords.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            synced.put(entry.getKey(), entry.getValue().toNbt(player.registryAccess()));
        }
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag before = tag.contains(TAG_ROOT, Tag.TAG_COMPOUND)
                ? tag.getCompound(TAG_ROOT)
                : new CompoundTag();
        // The tag is replaced and marked dirty only when the rebuilt mirror differs, so unchanged
        // data does not mark the instance dirty.
        if (!before.equals(synced)) {
            tag.put(TAG_ROOT, synced);
            instance.markDirty();
        }
    }

    /**
     * Creates and stores an empty root when none exists, so even read calls can add TAG_ROOT to
     * the instance tag.
     */
    private static CompoundTag rootTag(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_ROOT, Tag.TAG_COMPOUND)) {
            tag.put(TAG_ROOT, new CompoundTag());
        }
        return tag.getCompound(TAG_ROOT);
    }
}
