package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.TRNightmare;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the registry of exterior doors leading into domiciles.
 *
 * Each domicile (store/base) stores a map of registered exterior doors.
 * The most recently registered one is remembered as the current door.
 */
public final class DomicileDoorSavedData extends SavedData {
    /**
     * File name under the overworld's data storage. Renaming it leaves previously saved doors
     * unread.
     */
    public static final String FILE_ID = "trnightmare_domicile_doors";

    /**
     * Represents a door in the exterior world that leads into a domicile.
     */
    public record DoorEntry(
            UUID ownerId,
            boolean isStore,
            BlockPos pos,           // Position of the door in the exterior dimension
            ResourceKey<Level> dimension, // Dimension the door is in
            long version,           // Higher = more recent, used to find the "current" door
            boolean isDoor          // true = door block
    ) {}

    /**
     * State for the exterior doors registered for one domicile.
     */
    public static final class DomicileDoorData {
        private final Map<BlockPos, DoorEntry> doors = new HashMap<>();
        private long nextVersion = 1L;
        private BlockPos currentPos = null;

        public Map<BlockPos, DoorEntry> doors() { return doors; }
        public long nextVersion() { return nextVersion; }
        public void setNextVersion(long v) { nextVersion = v; }
        public BlockPos currentPos() { return currentPos; }
        public void setCurrentPos(BlockPos pos) { currentPos = pos; }
    }

    /**
     * Domicile dimension key -> door data.
     * The dimension key identifies whose domicile (store or base) the doors lead into.
     */
    private final Map<String, DomicileDoorData> dimensionDoors = new HashMap<>();

    /**
     * Always resolves through the overworld, whatever level is passed, so every dimension shares
     * one registry instance.
     */
    public static DomicileDoorSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(DomicileDoorSavedData::new, DomicileDoorSavedData::load), FILE_ID);
    }

    /**
     * A missing "nextVersion" reads as 0, so version numbering in old or hand-edited data restarts
     * at 0 rather than 1.
     */
    public static DomicileDoorSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        DomicileDoorSavedData data = new DomicileDoorSavedData();
        CompoundTag dimensions = tag.getCompound("dimensions");
        for (String dimKey : dimensions.getAllKeys()) {
            CompoundTag dimData = dimensions.getCompound(dimKey);
            DomicileDoorData doorData = new DomicileDoorData();
            doorData.setNextVersion(dimData.getLong("nextVersion"));
            if (dimData.contains("currentPos")) {
                doorData.setCurrentPos(BlockPos.of(dimData.getLong("currentPos")));
            }
            // 10 is the NBT compound type id; list elements of any other type are skipped by
            // getList.
            ListTag doorsList = dimData.getList("doors", 10);
            for (int i = 0; i < doorsList.size(); i++) {
                CompoundTag entry = doorsList.getCompound(i);
                BlockPos pos = BlockPos.of(entry.getLong("pos"));
                UUID ownerId = entry.getUUID("ownerId");
                boolean isStore = entry.getBoolean("isStore");
                // ResourceLocation.parse throws on a malformed string, so one bad entry fails the
                // whole load.
                ResourceKey<Level> dimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                        ResourceLocation.parse(entry.getString("dimension")));
                long version = entry.getLong("version");
                boolean isDoor = entry.getBoolean("isDoor");
                // Entries are keyed by position. If two saved entries share a position, the later
                // one in the list wins.
                doorData.doors().put(pos, new DoorEntry(ownerId, isStore, pos, dimension, version, isDoor));
            }
            // The outer key is the domicile's dimension id string, not the exterior dimension the
            // door sits in.
            data.dimensionDoors.put(dimKey, doorData);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag dimensions = new CompoundTag();
        for (Map.Entry<String, DomicileDoorData> entry : dimensionDoors.entrySet()) {
            String dimKey = entry.getKey();
            DomicileDoorData doorData = entry.getValue();
            CompoundTag dimData = new CompoundTag();
            dimData.putLong("nextVersion", doorData.nextVersion());
            if (doorData.currentPos() != null) {
                dimData.putLong("currentPos", doorData.currentPos().asLong());
            }
            ListTag doorsList = new ListTag();
            // HashMap order is arbitrary, so list order means nothing on reload; recency comes
            // only from each entry's version.
            for (DoorEntry de : doorData.doors().values()) {
                CompoundTag deTag = new CompoundTag();
                deTag.putLong("pos", de.pos().asLong());
                deTag.putUUID("ownerId", de.ownerId());
                deTag.putBoolean("isStore", de.isStore());
                deTag.putString("dimension", de.dimension().location().toString());
                deTag.putLong("version", de.version());
                deTag.putBoolean("isDoor", de.isDoor());
                doorsList.add(deTag);
            }
            dimData.put("doors", doorsList);
            dimensions.put(dimKey, dimData);
        }
        tag.put("dimensions", dimensions);
        return tag;
    }

    /**
     * Only registerDoor creates domicile data. The read paths use get, so lookups never add empty
     * entries.
     */
    private DomicileDoorData getOrCreateData(String domicileDimKey) {
        return dimensionDoors.computeIfAbsent(domicileDimKey, k -> new DomicileDoorData());
    }

    /**
     * Register a new exterior door entering a domicile. Returns the registered entry.
     * Automatically becomes the current door.
     */
    public DoorEntry registerDoor(java.util.UUID ownerId, boolean isStore, BlockPos pos,
                                  ResourceKey<Level> exteriorDimension, boolean isDoor) {
        // All four lookups must derive this key the same way, or they will address different
        // domiciles.
        String domicileDimKey = isStore
                ? DomicileDimensions.domicileStore(ownerId).location().toString()
                : DomicileDimensions.domicileBase(ownerId).location().toString();

        DomicileDoorData data = getOrCreateData(domicileDimKey);

        // Assign next version
        long version = data.nextVersion();
        // Versions only grow and are never reused, even after removal. Example: register versions
        // 1, 2, 3, then remove 3; current falls back to 2 and the next registration gets 4.
        data.setNextVersion(version + 1);

        DoorEntry entry = new DoorEntry(ownerId, isStore, pos, exteriorDimension, version, isDoor);
        // The key is the position only. Registering the same coordinates again, even in another
        // exterior dimension, replaces the old entry with a newer version.
        data.doors().put(pos, entry);
        data.setCurrentPos(pos);
        setDirty();

        TRNightmare.LOGGER.info("Registered new exterior door at {} in {} for domicile {} (version {})",
                pos, exteriorDimension.location(), domicileDimKey, version);
        return entry;
    }

    /**
     * Remove a specific door from the registry.
     */
    public void removeDoor(java.util.UUID ownerId, boolean isStore, BlockPos pos) {
        String domicileDimKey = isStore
                ? DomicileDimensions.domicileStore(ownerId).location().toString()
                : DomicileDimensions.domicileBase(ownerId).location().toString();

        // An unknown domicile is a no-op and is not marked dirty.
        DomicileDoorData data = dimensionDoors.get(domicileDimKey);
        if (data != null) {
            data.doors().remove(pos);
            // If this was the current door, find the most recent one remaining
            if (pos.equals(data.currentPos())) {
                DoorEntry mostRecent = findMostRecent(data);
                data.setCurrentPos(mostRecent != null ? mostRecent.pos() : null);
            }
            // Marked dirty even when pos was not registered.
            setDirty();
            TRNightmare.LOGGER.info("Removed exterior door at {} from domicile {}", pos, domicileDimKey);
        }
    }

    /**
     * Get the current (most recently registered) door for a domicile.
     * Returns null if no doors are registered.
     */
    public DoorEntry getCurrentDoor(java.util.UUID ownerId, boolean isStore) {
        String domicileDimKey = isStore
                ? DomicileDimensions.domicileStore(ownerId).location().toString()
                : DomicileDimensions.domicileBase(ownerId).location().toString();

        DomicileDoorData data = dimensionDoors.get(domicileDimKey);
        if (data == null) return null;

        BlockPos current = data.currentPos();
        // currentPos can point at a door no longer in the map, for example in loaded data, so it
        // is checked before use.
        if (current != null && data.doors().containsKey(current)) {
            return data.doors().get(current);
        }

        // Current door is missing, find the most recent remaining
        DoorEntry mostRecent = findMostRecent(data);
        if (mostRecent != null) {
            data.setCurrentPos(mostRecent.pos());
            // Despite being a getter, this can repair currentPos and mark the data dirty.
            setDirty();
        }
        return mostRecent;
    }

    /**
     * Get all registered doors for a domicile.
     */
    public Map<BlockPos, DoorEntry> getAllDoors(java.util.UUID ownerId, boolean isStore) {
        String domicileDimKey = isStore
                ? DomicileDimensions.domicileStore(ownerId).location().toString()
                : DomicileDimensions.domicileBase(ownerId).location().toString();

        DomicileDoorData data = dimensionDoors.get(domicileDimKey);
        // Unknown domiciles get an immutable empty map. Otherwise the live internal map is
        // returned, and changes made through it are not marked dirty.
        if (data == null) return Map.of();
        return data.doors();
    }

    /**
     * Check if a specific position is the current door for a domicile.
     */
    public boolean isCurrentDoor(java.util.UUID ownerId, boolean isStore, BlockPos pos) {
        // Goes through getCurrentDoor, so it can also repair currentPos as a side effect.
        DoorEntry current = getCurrentDoor(ownerId, isStore);
        return current != null && current.pos().equals(pos);
    }

    private DoorEntry findMostRecent(DomicileDoorData data) {
        DoorEntry mostRecent = null;
        for (DoorEntry entry : data.doors().values()) {
            // Strict comparison: on equal versions the first entry met in iteration stays. Empty
            // maps yield null.
            if (mostRecent == null || entry.version() > mostRecent.version()) {
                mostRecent = entry;
            }
        }
        return mostRecent;
    }
}
