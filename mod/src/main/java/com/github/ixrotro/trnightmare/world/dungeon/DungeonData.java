package com.github.ixrotro.trnightmare.world.dungeon;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world-scoped registry of every dungeon instance plus the set of towers that have been sealed.
 * Instance records are kept once created; collapsed ones are only unbound from their tower.
 */
public final class DungeonData extends SavedData {
    /**
     * This is the saved-data file name; changing it orphans existing saves.
     */
    private static final String NAME = "trnightmare_dungeons";

    /** instance id → metadata (collapsed entries included). */
    private final Map<Integer, DungeonInstance> instances = new LinkedHashMap<>();
    /** tower id → the instance currently bound to it. */
    private final Map<String, Integer> byTower = new HashMap<>();
    /** Ids of sealed towers. */
    private final Set<String> inert = new HashSet<>();
    private int nextId = 1;

    public static DungeonData get(MinecraftServer server) {
        // This is always kept in overworld storage, so there is one registry per server whatever
        // level the caller is in.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DungeonData::new, DungeonData::load, null), NAME);
    }

    private static DungeonData load(CompoundTag tag, HolderLookup.Provider levels) {
        DungeonData data = new DungeonData();
        // A missing tag reads as 0, so ids start at 1, matching the command's id argument minimum.
        data.nextId = Math.max(1, tag.getInt("NextId"));

        ListTag list = tag.getList("Instances", Tag.TAG_COMPOUND);
        for (Tag entry : list) {
            DungeonInstance instance = DungeonInstance.load((CompoundTag) entry);
            data.instances.put(instance.id, instance);
            // This raises nextId past every loaded id so ids are never reused, even if the stored
            // NextId lags.
            data.nextId = Math.max(data.nextId, instance.id + 1);
            // The tower bindings are not saved; they are rebuilt here from open instances only.
            if (instance.open()) data.byTower.put(instance.towerId(), instance.id);
        }

        ListTag inert = tag.getList("Inert", Tag.TAG_STRING);
        for (Tag entry : inert) data.inert.add(entry.getAsString());
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider levels) {
        tag.putInt("NextId", nextId);

        ListTag list = new ListTag();
        // The LinkedHashMap keeps insertion order, so saving and /dungeon list follow creation
        // order.
        for (DungeonInstance instance : instances.values()) list.add(instance.save());
        tag.put("Instances", list);

        ListTag inert = new ListTag();
        for (String id : this.inert) inert.add(StringTag.valueOf(id));
        tag.put("Inert", inert);

        return tag;
    }

    public Collection<DungeonInstance> all() { return instances.values(); }

    public DungeonInstance get(int id) { return instances.get(id); }

    public DungeonInstance byTower(String towerId) {
        Integer id = byTower.get(towerId);
        return id == null ? null : instances.get(id);
    }

    /** The first instance of {@code variant} whose region contains {@code pos}, or null. */
    public DungeonInstance at(DungeonVariant variant, BlockPos pos) {
        // Closed records are searched too, and the variant is compared by identity.
        for (DungeonInstance instance : instances.values()) {
            if (instance.variant == variant && instance.inRegion(pos)) return instance;
        }
        return null;
    }

    public boolean inert(String towerId) { return inert.contains(towerId); }

    /** Register a fresh instance. */
    DungeonInstance create() {
        DungeonInstance instance = new DungeonInstance();
        instance.id = nextId++;
        instances.put(instance.id, instance);
        setDirty();
        return instance;
    }

    /** Bind an instance to its tower. */
    void bind(DungeonInstance instance) {
        byTower.put(instance.towerId(), instance.id);
        setDirty();
    }

    /** Unbind an instance from its tower; its record stays. */
    void unbind(DungeonInstance instance) {
        // The two-argument remove drops the binding only if it still points at this instance, so a
        // newer instance on the same tower stays bound.
        byTower.remove(instance.towerId(), instance.id);
        setDirty();
    }

    /** Mark a tower as sealed. */
    void markInert(String towerId) {
        inert.add(towerId);
        setDirty();
    }
}
