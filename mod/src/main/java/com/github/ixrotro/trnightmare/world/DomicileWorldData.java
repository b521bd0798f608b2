/*
 * Stores one level's domicile access settings: a whitelist and a blacklist of player UUID strings,
 * a locked flag, and two safety flags for players and entities. get fetches or creates the
 * instance from the given level's own data storage, so each dimension keeps separate settings.
 * load rebuilds the instance from NBT, and save writes the same five tags back. Every mutator
 * calls setDirty so the game writes the file on its next save.
 */
package com.github.ixrotro.trnightmare.world;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.NotNull;

public final class DomicileWorldData extends SavedData {
    private static final String DATA_NAME = "trnightmare_domicile_data";

    private static final String TAG_WHITELIST = "Whitelist";
    private static final String TAG_BLACKLIST = "Blacklist";
    private static final String TAG_LOCKED = "Locked";
    private static final String TAG_SAFETY_PLAYERS = "SafetyPlayers";
    private static final String TAG_SAFETY_ENTITIES = "SafetyEntities";

    private final Set<String> whitelist = new HashSet<>();
    private final Set<String> blacklist = new HashSet<>();
    private boolean locked = false;
    private boolean safetyPlayers = true;
    private boolean safetyEntities = true;

    /**
     * Uses the storage of the level passed in, not the overworld, so calling this with different
     * dimensions yields independent instances. The null third factory argument means no data-fixer
     * type is applied when the file is read.
     */
    public static DomicileWorldData get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(new Factory<>(
                DomicileWorldData::new,
                DomicileWorldData::load,
                null
        ), DATA_NAME);
    }

    /**
     * The two list tags are read only when present. Each flag falls back to false if its tag is
     * missing, unlike a new instance, whose safety flags start as true.
     */
    public static DomicileWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        DomicileWorldData data = new DomicileWorldData();
        data.whitelist.clear();
        data.blacklist.clear();
        if (tag.contains(TAG_WHITELIST)) {
            ListTag list = tag.getList(TAG_WHITELIST, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                data.whitelist.add(list.getString(i));
            }
        }
        if (tag.contains(TAG_BLACKLIST)) {
            ListTag list = tag.getList(TAG_BLACKLIST, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                data.blacklist.add(list.getString(i));
            }
        }
        data.locked = tag.getBoolean(TAG_LOCKED);
        data.safetyPlayers = tag.getBoolean(TAG_SAFETY_PLAYERS);
        data.safetyEntities = tag.getBoolean(TAG_SAFETY_ENTITIES);
        return data;
    }

    /**
     * Always writes both lists, even when empty, so load's contains checks find them on the next
     * read.
     */
    @NotNull
    @Override
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.Provider provider) {
        ListTag whitelistTag = new ListTag();
        for (String uuid : whitelist) {
            whitelistTag.add(StringTag.valueOf(uuid));
        }
        tag.put(TAG_WHITELIST, whitelistTag);

        ListTag blacklistTag = new ListTag();
        for (String uuid : blacklist) {
            blacklistTag.add(StringTag.valueOf(uuid));
        }
        tag.put(TAG_BLACKLIST, blacklistTag);
        tag.putBoolean(TAG_LOCKED, locked);
        tag.putBoolean(TAG_SAFETY_PLAYERS, safetyPlayers);
        tag.putBoolean(TAG_SAFETY_ENTITIES, safetyEntities);
        return tag;
    }

    /**
     * Returns a read-only view over the live set, so later additions and removals show through it.
     */
    public Set<String> getWhitelist() {
        return Collections.unmodifiableSet(whitelist);
    }

    public boolean isWhitelisted(UUID playerUuid) {
        return whitelist.contains(playerUuid.toString());
    }

    /**
     * Plain string comparison, so the argument must match UUID.toString() exactly (lowercase,
     * hyphenated) to find an entry stored by the UUID overloads.
     */
    public boolean isWhitelisted(String uuidStr) {
        return whitelist.contains(uuidStr);
    }

    /**
     * Marks the data dirty even when the UUID was already present.
     */
    public void addWhitelist(UUID playerUuid) {
        whitelist.add(playerUuid.toString());
        setDirty();
    }

    public void removeWhitelist(UUID playerUuid) {
        whitelist.remove(playerUuid.toString());
        setDirty();
    }

    public Set<String> getBlacklist() {
        return Collections.unmodifiableSet(blacklist);
    }

    public boolean isBlacklisted(UUID playerUuid) {
        return blacklist.contains(playerUuid.toString());
    }

    public boolean isBlacklisted(String uuidStr) {
        return blacklist.contains(uuidStr);
    }

    public void addBlacklist(UUID playerUuid) {
        blacklist.add(playerUuid.toString());
        setDirty();
    }

    public void removeBlacklist(UUID playerUuid) {
        blacklist.remove(playerUuid.toString());
        setDirty();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        setDirty();
    }

    /**
     * Flips the flag and returns its new value, e.g. false becomes true and true is returned.
     */
    public boolean toggleLocked() {
        locked = !locked;
        setDirty();
        return locked;
    }

    public boolean isSafetyPlayers() {
        return safetyPlayers;
    }

    public void setSafetyPlayers(boolean safetyPlayers) {
        this.safetyPlayers = safetyPlayers;
        setDirty();
    }

    public boolean toggleSafetyPlayers() {
        safetyPlayers = !safetyPlayers;
        setDirty();
        return safetyPlayers;
    }

    public boolean isSafetyEntities() {
        return safetyEntities;
    }

    public void setSafetyEntities(boolean safetyEntities) {
        this.safetyEntities = safetyEntities;
        setDirty();
    }

    public boolean toggleSafetyEntities() {
        safetyEntities = !safetyEntities;
        setDirty();
        return safetyEntities;
    }
}
