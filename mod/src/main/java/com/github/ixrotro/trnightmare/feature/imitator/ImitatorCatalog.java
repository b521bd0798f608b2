/*
 * Stores and reads imitator records. Current records live in ImitatorSavedData, keyed by player
 * UUID. put reads that player's tag, merges any record with the same key, and writes the tag back
 * through loadInto. all(Player) and listLearned read the records back in the order of the store's
 * key list. A catalog can also sit under TAG_ROOT in a skill instance's tag: the instance forms of
 * get and all read it, stripLegacySnapshots trims it, and bind deletes it; listLearned and put
 * both call bind. Saved data is only used on a server level.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.github.ixrotro.trnightmare.feature.cosmetic.race.AnalyzedRaces;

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

/** Imitator records, stored per player in world saved data. */
public final class ImitatorCatalog {
    public static final String TAG_ROOT = "trnightmare_imitator_catalog";

    private ImitatorCatalog() {
    }

    /**
     * Returns records that are complete for the required count, excluding a player record that
     * points at the viewer, sorted by plain display name; a null viewer gives an empty list.
     */
    public static List<ImitatorRecord> listLearned(ManasSkillInstance instance,
                                                   int required,
                                                   ServerPlayer viewer,
                                                   HolderLookup.Provider registries) {
        if (viewer == null) return List.of();
        // Deletes the catalog stored on the instance; the list is built only from saved data.
        bind(instance, viewer);
        UUID excludeSelf = viewer == null ? null : viewer.getUUID();
        List<ImitatorRecord> out = new ArrayList<>();
        for (ImitatorRecord record : all(viewer, registries).values()) {
            if (!record.isComplete(required)) {
                continue;
            }
            if (excludeSelf != null && "player".equals(record.kind) && excludeSelf.equals(record.targetUuid)) {
                continue;
            }
            out.add(record);
        }
        out.sort(Comparator.comparing(r -> r.displayNamePlain));
        return out;
    }

    /**
     * Looks the key up in saved data using the viewer's own registry access; a null or blank key
     * gives null.
     */
    public static ImitatorRecord get(ServerPlayer viewer, String key) {
        if (viewer == null || key == null || key.isBlank()) {
            return null;
        }
        return all(viewer, viewer.registryAccess()).get(key);
    }

    /**
     * Reads the catalog stored on the instance; rootTag adds an empty TAG_ROOT compound to the
     * instance tag when none exists.
     */
    public static ImitatorRecord get(ManasSkillInstance instance, String key, HolderLookup.Provider registries) {
        if (instance == null || key == null || key.isBlank()) {
            return null;
        }
        CompoundTag all = rootTag(instance);
        if (!all.contains(key, Tag.TAG_COMPOUND)) {
            return null;
        }
        return ImitatorRecord.fromNbt(all.getCompound(key), registries);
    }

    /** Removes legacy skill snapshots from records stored on the instance. */
    public static void stripLegacySnapshots(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_ROOT, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag all = tag.getCompound(TAG_ROOT);
        boolean dirty = false;
        // Each record holding skillSnapshots is replaced by a copy without it; the instance is
        // marked dirty only if at least one record changed.
        for (String key : all.getAllKeys()) {
            if (!all.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag rec = all.getCompound(key);
            if (rec.contains("skillSnapshots")) {
                CompoundTag next = rec.copy();
                next.remove("skillSnapshots");
                all.put(key, next);
                dirty = true;
            }
        }
        if (dirty) {
            tag.put(TAG_ROOT, all);
            instance.markDirty();
        }
    }

    public static void put(ManasSkillInstance instance,
                           ImitatorRecord record,
                           HolderLookup.Provider registries,
                           Player player) {
        if (instance == null || record == null) {
            return;
        }
        // Only a server player on a server level can store records; any other player makes this a
        // no-op.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (serverPlayer.level().isClientSide()) {
            return;
        }
        ImitatorSavedData store = ImitatorSavedData.get(serverPlayer.server);
        store.addPlayer(serverPlayer.getUUID());
        CompoundTag playerTag = store.saveToPlayer(new CompoundTag(), serverPlayer.getUUID());
        // A stored record with the same key is merged with the new one rather than overwritten;
        // otherwise the new record is stored as is.
        ImitatorRecord merged = playerTag.contains(record.key, Tag.TAG_COMPOUND)
            ? ImitatorRecord.fromNbt(playerTag.getCompound(record.key), registries).mergedWith(record, registries)
            : record;
        playerTag.put(merged.key, merged.toNbt(registries));
        CompoundTag wrapper = new CompoundTag();
        // loadInto expects the player's tag wrapped under the UUID string.
        wrapper.put(serverPlayer.getStringUUID(), playerTag);
        ImitatorSavedData.loadInto(wrapper, store);
        // Marks the store for saving, then invalidates AnalyzedRaces for this player because the
        // record set changed.
        store.setDirty();
        AnalyzedRaces.invalidate(serverPlayer.getUUID());
        // Drop any legacy catalog still stored on the instance.
        bind(instance, serverPlayer);
    }

    public static Map<String, ImitatorRecord> all(ManasSkillInstance instance, HolderLookup.Provider registries) {
        if (instance == null) {
            return Map.of();
        }
        CompoundTag all = rootTag(instance);
        Map<String, ImitatorRecord> out = new LinkedHashMap<>();
        for (String key : all.getAllKeys()) {
            if (all.contains(key, Tag.TAG_COMPOUND)) {
                out.put(key, ImitatorRecord.fromNbt(all.getCompound(key), registries));
            }
        }
        return out;
    }

    /**
     * Empty for a null player or a non-server level; otherwise keys follow keysLists order, and a
     * listed key with no compound in the player's tag is skipped.
     */
    public static Map<String, ImitatorRecord> all(Player player, HolderLookup.Provider registries) {
        Map<String, ImitatorRecord> out = new LinkedHashMap<>();
        if (player == null) {
            return out;
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return out;
        }
        if (serverLevel.isClientSide()) {
            return out;
        }
        ImitatorSavedData store = ImitatorSavedData.get(serverLevel.getServer());
        CompoundTag playerTag = store.saveToPlayer(new CompoundTag(), player.getUUID());
        for (String key : store.keysLists.getOrDefault(player.getUUID(), List.of())) {
            if (playerTag.contains(key, Tag.TAG_COMPOUND)) {
                out.put(key, ImitatorRecord.fromNbt(playerTag.getCompound(key), registries));
            }
        }
        return out;
    }

    /**
     * Removes TAG_ROOT from the instance tag if present and marks the instance dirty; the viewer
     * is only checked for null.
     */
    public static void bind(ManasSkillInstance instance, ServerPlayer viewer) {
        if (instance == null || viewer == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(TAG_ROOT)) {
            tag.remove(TAG_ROOT);
            instance.markDirty();
        }
    }

    /**
     * Creates an empty root compound on first access, so callers always get a tag to read.
     */
    private static CompoundTag rootTag(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_ROOT, Tag.TAG_COMPOUND)) {
            tag.put(TAG_ROOT, new CompoundTag());
        }
        return tag.getCompound(TAG_ROOT);
    }
}
