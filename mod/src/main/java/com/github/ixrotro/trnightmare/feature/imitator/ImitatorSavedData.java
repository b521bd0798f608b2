/*
 * Stores every player's imitator records in world save data using a column layout. Each record
 * field has its own map from the owning player's UUID to a map from record key to value, and
 * keysLists holds each player's record keys. save walks keysLists and writes, under each player's
 * UUID string, one compound per record using the same tag names as ImitatorRecord.toNbt. load and
 * loadInto read that layout back through loadFromPlayer, and get fetches the single shared
 * instance from overworld storage. Code that fills the field maps must also list the key in
 * keysLists, because only listed keys are saved.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public class ImitatorSavedData extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-player record keys in save order. This map, not the field maps, decides which players
     * and records save writes.
     */
    public Map<UUID, List<String>> keysLists = new HashMap<>();
    /**
     * Maps each record key to the name its tag is written under. loadFromPlayer maps each key to
     * itself.
     */
    public Map<UUID, Map<String, String>> key = new HashMap<>();
    public Map<UUID, Map<String, String>> kind = new HashMap<>();
    public Map<UUID, Map<String, Integer>> learnProgress = new HashMap<>();
    public Map<UUID, Map<String, String>> displayNameJson = new HashMap<>();
    public Map<UUID, Map<String, String>> displayNamePlain = new HashMap<>();
    public Map<UUID, Map<String, UUID>> targetUuid = new HashMap<>();
    public Map<UUID, Map<String, String>> playerName = new HashMap<>();
    public Map<UUID, Map<String, ResourceLocation>> entityTypeId = new HashMap<>();
    public Map<UUID, Map<String, Integer>> variant = new HashMap<>();
    public Map<UUID, Map<String, CompoundTag>> entityNbt = new HashMap<>();
    public Map<UUID, Map<String, CompoundTag>> playerSkinTextures = new HashMap<>();
    public Map<UUID, Map<String, Float>> targetMaxHealth = new HashMap<>();
    public Map<UUID, Map<String, Double>> targetMaxEp = new HashMap<>();
    public Map<UUID, Map<String, ResourceLocation>> raceId = new HashMap<>();
    public Map<UUID, Map<String, String>> existenceName = new HashMap<>();
    public Map<UUID, Map<String, List<ResourceLocation>>> skillIds = new HashMap<>();
    public Map<UUID, Map<String, ListTag>> skillSnapshots = new HashMap<>();

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        // Each player becomes a child compound named by the UUID string, which loadFromPlayer
        // parses back with UUID.fromString. A player added but holding no keys still writes an
        // empty compound.
        for (UUID player : this.keysLists.keySet()) {
            CompoundTag playerTag = new CompoundTag();
            this.saveToPlayer(playerTag, player);
            root.put(player.toString(), playerTag);
        }
        return root;
    }

    /**
     * Creates an empty key list only when none exists, so repeated calls keep existing keys.
     */
    public void addPlayer(UUID player) {
        if (!this.keysLists.containsKey(player)) {
            this.keysLists.put(player, new ArrayList<>());
        }
    }

    public CompoundTag saveToPlayer(CompoundTag root, UUID player) {

        LOGGER.debug("{} the uuid of saveToPlayer should be here beforehand", player);

        // A player without a key list writes nothing; getOrDefault avoids iterating a null list.
        for (String keys: this.keysLists.getOrDefault(player, Collections.emptyList())) {
            LOGGER.debug("first step for savetoplayer");

            CompoundTag tag = new CompoundTag();

            // Any of these maps may be absent for the player, so every lookup below checks for a
            // null map before reading the key.
            Map<String, String> playerKeyMap = this.key.get(player);
            Map<String, String> playerKindMap = this.kind.get(player);
            Map<String, Integer> playerLearnProgressMap = this.learnProgress.get(player);
            Map<String, String> playerDisplayNameJsonMap = this.displayNameJson.get(player);
            Map<String, String> playerDisplayNamePlainMap = this.displayNamePlain.get(player);
            Map<String, UUID> playerTargetUuidMap = this.targetUuid.get(player);
            Map<String, String> playerNameMap = this.playerName.get(player);
            Map<String, ResourceLocation> playerEntityTypeIdMap = this.entityTypeId.get(player);
            Map<String, Integer> playerVariantMap = this.variant.get(player);
            Map<String, CompoundTag> playerEntityNbtMap = this.entityNbt.get(player);
            Map<String, CompoundTag> playerSkinTexturesMap = this.playerSkinTextures.get(player);
            Map<String, Float> playerTargetMaxHealthMap = this.targetMaxHealth.get(player);
            Map<String, Double> playerTargetMaxEpMap = this.targetMaxEp.get(player);
            Map<String, ResourceLocation> playerRaceIdMap = this.raceId.get(player);
            Map<String, String> playerExistenceNameMap = this.existenceName.get(player);
            Map<String, List<ResourceLocation>> playerSkillIdsMap = this.skillIds.get(player);

            // When the stored key is missing or blank, the list key is used instead. The record
            // tag is named by this value, so a differing stored key renames the tag on save.
            String savedKey = playerKeyMap != null ? playerKeyMap.get(keys) : null;
            if (savedKey == null || savedKey.isBlank()) {
                savedKey = keys;
            }
            tag.putString("key", savedKey);

            // Null values are left out rather than written as defaults. This matches the nulls
            // loadFromPlayer stores for absent tags, so a save-load cycle keeps those fields
            // absent.
            String kind = playerKindMap != null ? playerKindMap.get(keys) : null;
            if (kind != null) {
                tag.putString("kind", kind);
            }

            Integer learnProgress = playerLearnProgressMap != null ? playerLearnProgressMap.get(keys) : null;
            if (learnProgress != null) {
                tag.putInt("learnProgress", learnProgress);
            }

            String displayNameJson = playerDisplayNameJsonMap != null ? playerDisplayNameJsonMap.get(keys) : null;
            if (displayNameJson != null && !displayNameJson.isBlank()) {
                tag.putString("displayNameJson", displayNameJson);
            }

            String displayNamePlain = playerDisplayNamePlainMap != null ? playerDisplayNamePlainMap.get(keys) : null;
            if (displayNamePlain != null && !displayNamePlain.isBlank()) {
                tag.putString("displayNamePlain", displayNamePlain);
            }

            UUID targetUuid = playerTargetUuidMap != null ? playerTargetUuidMap.get(keys) : null;
            if (targetUuid != null) {
                tag.putUUID("targetUuid", targetUuid);
            }

            String name = playerNameMap != null ? playerNameMap.get(keys) : null;
            if (name != null) {
                tag.putString("playerName", name);
            }

            ResourceLocation entityTypeId = playerEntityTypeIdMap != null ? playerEntityTypeIdMap.get(keys) : null;
            if (entityTypeId != null) {
                tag.putString("entityTypeId", entityTypeId.toString());
            }

            Integer variant = playerVariantMap != null ? playerVariantMap.get(keys) : null;
            if (variant != null) {
                tag.putInt("variant", variant);
            }

            CompoundTag entityNbt = playerEntityNbtMap != null ? playerEntityNbtMap.get(keys) : null;
            // Empty compounds count as absent. The stored tag is copied, so later edits to the map
            // entry do not alter the tree already written.
            if (entityNbt != null && !entityNbt.isEmpty()) {
                tag.put("entityNbt", entityNbt.copy());
            }

            CompoundTag skinTextures = playerSkinTexturesMap != null ? playerSkinTexturesMap.get(keys) : null;
            if (skinTextures != null && !skinTextures.isEmpty()) {
                tag.put("playerSkinTextures", skinTextures.copy());
            }

            Float targetMaxHealth = playerTargetMaxHealthMap != null ? playerTargetMaxHealthMap.get(keys) : null;
            if (targetMaxHealth != null) {
                tag.putFloat("targetMaxHealth", targetMaxHealth);
            }

            Double targetMaxEp = playerTargetMaxEpMap != null ? playerTargetMaxEpMap.get(keys) : null;
            if (targetMaxEp != null) {
                tag.putDouble("targetMaxEp", targetMaxEp);
            }

            ResourceLocation raceId = playerRaceIdMap != null ? playerRaceIdMap.get(keys) : null;
            if (raceId != null) {
                tag.putString("raceId", raceId.toString());
            }

            String existenceName = playerExistenceNameMap != null ? playerExistenceNameMap.get(keys) : null;
            if (existenceName != null && !existenceName.isBlank()) {
                tag.putString("existenceName", existenceName);
            }

            // skillIds is always written, as an empty list when there is no entry, so readIdList
            // always finds a list on load.
            List<ResourceLocation> skillIds = playerSkillIdsMap != null ? playerSkillIdsMap.get(keys) : null;
            tag.put("skillIds", writeIdList(skillIds != null ? skillIds : Collections.emptyList()));

            // put replaces an existing entry, so two list keys that resolve to the same savedKey
            // leave only the later record under that name.
            root.put(savedKey, tag);

            LOGGER.debug("final check of SavetoPlayer passed");
        }

        return root;
    }

    private static ListTag writeIdList(List<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) {
            if (id != null) {
                list.add(StringTag.valueOf(id.toString()));
            }
        }
        return list;
    }

    private static List<ResourceLocation> readIdList(ListTag list) {
        List<ResourceLocation> out = new ArrayList<>();
        for (Tag tag : list) {
            if (tag instanceof StringTag stringTag) {
                ResourceLocation id = ResourceLocation.tryParse(stringTag.getAsString());
                if (id != null) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /**
     * Blank input, a string tryParse rejects, and an id with a blank path all give null, so such
     * values load as absent.
     */
    private static ResourceLocation parseOptionalId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        return parsed != null && !parsed.getPath().isBlank() ? parsed : null;
    }

    /**
     * Prefers a UUID stored as an int array, the form putUUID writes. Tags without one fall back
     * to parsing the record key.
     */
    private static UUID resolveTargetUuid(String key, CompoundTag tag) {
        if (tag.contains("targetUuid", Tag.TAG_INT_ARRAY)) {
            return tag.getUUID("targetUuid");
        }

        return targetUuidFromKey(key);
    }

    /**
     * Only keys with the player: prefix are parsed. player:<uuid> gives that UUID; entity keys and
     * a malformed suffix give null.
     */
    private static UUID targetUuidFromKey(String key) {
        if (key == null || !key.startsWith("player:")) {
            return null;
        }

        try {
            return UUID.fromString(key.substring("player:".length()));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static void set() {

    }

    /**
     * Serves as the factory's loader. Every top-level key must be a UUID string, because
     * loadFromPlayer passes it to UUID.fromString, which throws IllegalArgumentException
     * otherwise. The result is marked dirty so it is written back at the next save.
     */
    public static ImitatorSavedData load(CompoundTag root, HolderLookup.Provider provider) {

        ImitatorSavedData data = new ImitatorSavedData();

        for (String players: root.getAllKeys()) {

            loadFromPlayer(root,players,data);

        }

        LOGGER.debug("before the set dirty absolute true");

        data.setDirty(true);

        return data;
    }

    /**
     * Loads into an existing instance. Each player present in root has all their maps replaced,
     * while players absent from root keep what they had.
     */
    public static ImitatorSavedData loadInto(CompoundTag root,ImitatorSavedData data) {

        for (String players: root.getAllKeys()) {

            loadFromPlayer(root,players,data);

        }

        LOGGER.debug("before the set dirty absolute true two point orange juice simpson");

        data.setDirty(true);

        return data;
    }

    public static void loadFromPlayer(CompoundTag root, String uuid,ImitatorSavedData data) {
        // Throws IllegalArgumentException when the tag name is not a UUID string.
        UUID player = UUID.fromString(uuid);
        CompoundTag playerTag = root.getCompound(uuid);

        // Every child tag name of the player compound becomes a record key, in the iteration order
        // of getAllKeys.
        data.keysLists.put(player, playerTag.getAllKeys().stream().toList());
        // Fresh maps replace any earlier ones for this player, so records already held for the
        // same UUID are dropped, not merged.
        data.key.put(player, new HashMap<>());
        data.kind.put(player, new HashMap<>());
        data.learnProgress.put(player, new HashMap<>());
        data.displayNameJson.put(player, new HashMap<>());
        data.displayNamePlain.put(player, new HashMap<>());
        data.targetUuid.put(player, new HashMap<>());
        data.playerName.put(player, new HashMap<>());
        data.entityTypeId.put(player, new HashMap<>());
        data.variant.put(player, new HashMap<>());
        data.entityNbt.put(player, new HashMap<>());
        data.playerSkinTextures.put(player, new HashMap<>());
        data.targetMaxHealth.put(player, new HashMap<>());
        data.targetMaxEp.put(player, new HashMap<>());
        data.raceId.put(player, new HashMap<>());
        data.existenceName.put(player, new HashMap<>());
        data.skillIds.put(player, new HashMap<>());

        for (String keys :data.keysLists.get(player)) {

            CompoundTag tag = playerTag.getCompound(keys);

            LOGGER.debug("{} is the uuid for loadfromplayer", uuid);
            LOGGER.debug("{} is the tag", tag.toString());

            data.key.get(player).put(keys, keys);
            // An absent or wrongly typed tag is stored as a null value. saveToPlayer skips nulls,
            // so the field stays absent on the next save.
            data.kind.get(player).put(keys, tag.contains("kind", Tag.TAG_STRING) ? tag.getString("kind") : null);
            data.learnProgress.get(player).put(keys, tag.contains("learnProgress", Tag.TAG_INT) ? tag.getInt("learnProgress") : null);
            data.displayNameJson.get(player).put(keys, tag.contains("displayNameJson", Tag.TAG_STRING) ? tag.getString("displayNameJson") : null);
            data.displayNamePlain.get(player).put(keys, tag.contains("displayNamePlain", Tag.TAG_STRING) ? tag.getString("displayNamePlain") : null);
            // Player records without a UUID tag regain their UUID from a player: key.
            data.targetUuid.get(player).put(keys, resolveTargetUuid(keys, tag));
            data.playerName.get(player).put(keys, tag.contains("playerName", Tag.TAG_STRING) ? tag.getString("playerName") : null);

            String entityTypeId = tag.contains("entityTypeId", Tag.TAG_STRING) ? tag.getString("entityTypeId") : null;
            data.entityTypeId.get(player).put(keys, parseOptionalId(entityTypeId));
            data.variant.get(player).put(keys, tag.contains("variant", Tag.TAG_INT) ? tag.getInt("variant") : null);
            // tag.get returns the child compound itself, so the map holds that tag rather than a
            // copy. saveToPlayer copies it when writing.
            data.entityNbt.get(player).put(keys, tag.contains("entityNbt", Tag.TAG_COMPOUND) ? (CompoundTag) tag.get("entityNbt") : null);
            data.playerSkinTextures.get(player).put(keys, tag.contains("playerSkinTextures", Tag.TAG_COMPOUND) ? (CompoundTag) tag.get("playerSkinTextures") : null);
            data.targetMaxHealth.get(player).put(keys, tag.contains("targetMaxHealth", Tag.TAG_FLOAT) ? tag.getFloat("targetMaxHealth") : null);
            data.targetMaxEp.get(player).put(keys, tag.contains("targetMaxEp", Tag.TAG_DOUBLE) ? tag.getDouble("targetMaxEp") : null);

            String raceId = tag.contains("raceId", Tag.TAG_STRING) ? tag.getString("raceId") : null;
            data.raceId.get(player).put(keys, parseOptionalId(raceId));
            data.existenceName.get(player).put(keys, tag.contains("existenceName", Tag.TAG_STRING) ? tag.getString("existenceName") : null);

            // getList with TAG_STRING returns an empty list when the entry is missing or holds
            // another type, which gives an empty skill list.
            List<ResourceLocation> skills = readIdList(tag.getList("skillIds", Tag.TAG_STRING));
            data.skillIds.get(player).put(keys, skills);

            LOGGER.debug("{} key has been saved to applied specific player file", keys);

        }

        // Marks the data dirty so records loaded through loadInto are persisted.
        data.setDirty();

    }
    
    /**
     * One instance serves the whole server, kept in the overworld's data storage under a fixed
     * name. computeIfAbsent returns the cached instance, reads it through load when saved data
     * exists, or creates an empty one through the constructor. The factory passes no data-fix
     * type.
     */
    public static ImitatorSavedData get(MinecraftServer server) {
        ServerLevel level = server.overworld();
        String location = "imitator_global_data";
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(ImitatorSavedData::new, ImitatorSavedData::load, null), location);
    }


}
