/*
 * Refreshes catalogued player records from the server's saved world profiles. Each profile key
 * that holds a compound and parses as a UUID is matched to a player record key. If the imitator
 * already has that record below 100 progress, an offline snapshot is merged into it and stored
 * back.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import dev.shadowako.nightmareutils.service.PlayerWorldProfileSavedData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class ImitatorOfflineHelper {
    private ImitatorOfflineHelper() {
    }

    public static void indexOfflineProfiles(ServerPlayer player, ManasSkillInstance instance) {
        ImitatorCatalog.bind(instance, player);
        PlayerWorldProfileSavedData data = PlayerWorldProfileSavedData.get(player.server);
        CompoundTag profiles = data.getRawProfiles();
        for (String key : profiles.getAllKeys()) {
            // Entries that are not compound tags are skipped without parsing.
            if (!profiles.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            try {
                UUID uuid = UUID.fromString(key);
                String recordKey = ImitatorRecord.playerKey(uuid);
                ImitatorRecord existing = ImitatorCatalog.get(player, recordKey);
                // Players with no existing record are not added; only known, incomplete records
                // are refreshed, judged against a fixed threshold of 100.
                if (existing == null || existing.isComplete(100)) {
                    continue;
                }
                ImitatorRecord offline = ImitatorSnapshotHelper.snapshotOfflinePlayer(player.serverLevel(), uuid);
                offline = existing.mergedWith(offline, player.registryAccess());
                ImitatorCatalog.put(instance, offline, player.registryAccess(), player);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

}
