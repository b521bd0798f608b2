/*
 * Stores one territory per owner UUID, made of a center block, a dimension and a radius, in saved
 * data kept under the overworld. claim replaces an owner's territory and marks the data dirty.
 * isInsideTerritory checks the dimension first, then the straight-line distance from the center of
 * the block. Saved entries without a radius load with DEFAULT_RADIUS.
 */
package com.github.ixrotro.trnightmare.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class GilgameshTerritoryWorldData extends SavedData {
    public static final String FILE_ID = "trnightmare_gilgamesh_territories";
    /**
     * Radius in blocks, used when a saved entry has no "radius" value.
     */
    public static final double DEFAULT_RADIUS = 125.0D;

    /**
     * A HashMap, so the order of entries in the saved list is unspecified.
     */
    private final Map<UUID, TerritoryRecord> territories = new HashMap<>();

    /**
     * The dimension is held as a ResourceLocation so it can be saved as a string; dimensionKey
     * rebuilds the level key for comparisons.
     */
    public record TerritoryRecord(int x, int y, int z, ResourceLocation dimension, double radius) {
        public BlockPos center() {
            return new BlockPos(x, y, z);
        }

        public ResourceKey<Level> dimensionKey() {
            return ResourceKey.create(Registries.DIMENSION, dimension);
        }
    }

    public static GilgameshTerritoryWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(GilgameshTerritoryWorldData::new, GilgameshTerritoryWorldData::load),
                FILE_ID
        );
    }

    public static GilgameshTerritoryWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        GilgameshTerritoryWorldData data = new GilgameshTerritoryWorldData();
        ListTag list = tag.getList("territories", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            UUID owner = entry.getUUID("owner");
            // ResourceLocation.parse throws on an invalid string, which aborts the load.
            ResourceLocation dim = ResourceLocation.parse(entry.getString("dimension"));
            // A repeated owner UUID overwrites the earlier entry.
            data.territories.put(owner, new TerritoryRecord(
                    entry.getInt("x"),
                    entry.getInt("y"),
                    entry.getInt("z"),
                    dim,
                    entry.contains("radius") ? entry.getDouble("radius") : DEFAULT_RADIUS
            ));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, TerritoryRecord> entry : territories.entrySet()) {
            CompoundTag nbt = new CompoundTag();
            nbt.putUUID("owner", entry.getKey());
            TerritoryRecord record = entry.getValue();
            nbt.putInt("x", record.x());
            nbt.putInt("y", record.y());
            nbt.putInt("z", record.z());
            nbt.putString("dimension", record.dimension().toString());
            nbt.putDouble("radius", record.radius());
            list.add(nbt);
        }
        tag.put("territories", list);
        return tag;
    }

    public boolean hasTerritory(UUID owner) {
        return territories.containsKey(owner);
    }

    public Optional<TerritoryRecord> get(UUID owner) {
        return Optional.ofNullable(territories.get(owner));
    }

    /**
     * Overwrites any territory the owner already had; an owner never holds more than one.
     */
    public void claim(UUID owner, BlockPos center, ResourceKey<Level> dimension, double radius) {
        territories.put(owner, new TerritoryRecord(center.getX(), center.getY(), center.getZ(), dimension.location(), radius));
        setDirty();
    }

    /**
     * A view backed by the map rather than a snapshot.
     */
    public Iterable<Map.Entry<UUID, TerritoryRecord>> all() {
        return territories.entrySet();
    }

    public boolean isInsideTerritory(UUID owner, Vec3 pos, ResourceKey<Level> dimension) {
        TerritoryRecord record = territories.get(owner);
        if (record == null) return false;
        if (!record.dimensionKey().equals(dimension)) return false;
        // closerThan is a strict check on squared distance. For center (10, 64, 10) the reference
        // point is (10.5, 64.5, 10.5), and a position exactly 125 blocks away counts as outside
        // the default radius.
        return pos.closerThan(Vec3.atCenterOf(record.center()), record.radius());
    }
}
