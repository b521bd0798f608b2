package com.github.ixrotro.trnightmare.registry;

import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Counts how many live subordinates each owner has via an overworld-keyed world-saved registry, so the
 * count survives player logout and server restart. On a rescan the registry reconciles against the
 * loaded entities of every level: alive subordinates of the owner are added, ones found dead or no
 * longer owned are removed.
 *
 * The count is throttled: the rescan only re-runs once every {@link #RESCAN_TICKS} ticks per owner.
 * Between rescans a cached value is returned. This keeps {@link #count} cheap enough to call from
 * per-tick effects instead of re-walking every loaded entity every tick.
 */
public final class SubordinateRegistry extends SavedData {

    /**
     * The key the saved file is stored under. Changing it means earlier saves are no longer read,
     * so every owner starts empty.
     */
    private static final String NAME = "trnightmare_subordinates";

    /** Maximum age of a cached count before {@link #count} performs a full rescan. */
    private static final int RESCAN_TICKS = 20;

    /** Per-owner cached result: {@code [gameTimeOfLastScan, knownSubordinateCount]}. */
    private static final Map<UUID, long[]> CACHE = new HashMap<>();

    /** owner UUID -> set of their known live subordinates (prunable). */
    private final Map<UUID, Set<UUID>> owners = new HashMap<>();

    /**
     * Stored only on the overworld, so one instance serves owners in every dimension.
     */
    private static SubordinateRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SubordinateRegistry::new, SubordinateRegistry::load, null), NAME);
    }

    /**
     * Live count of the owner's subordinates, reading a registry that survives logout and restart.
     * Returns a (possibly up-to-{@link #RESCAN_TICKS}-ticks-stale) count rather than rescanning every
     * loaded entity on every call.
     */
    public static int count(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return 0;
        MinecraftServer server = level.getServer();
        // Overworld time is the single clock for every cache entry, whatever level the owner is
        // in.
        long now = server.overworld().getGameTime();

        long[] cached = CACHE.get(owner.getUUID());
        // Example: after a scan at tick 100, calls at ticks 100 to 119 return the cached count,
        // and tick 120 rescans.
        if (cached != null && now >= cached[0] && now - cached[0] < RESCAN_TICKS) {
            return (int) cached[1];
        }

        SubordinateRegistry registry = get(server);
        // Creates an empty set for an owner with none. Empty sets are left out by save().
        Set<UUID> known = registry.owners.computeIfAbsent(owner.getUUID(), id -> new HashSet<>());
        int before = known.size();
        boolean changed = false;
        // Reconcile only on the rescan cadence: dead subordinates leave, alive bonded ones may join.
        for (ServerLevel world : server.getAllLevels()) {
            // Only loaded entities are visited. A subordinate in unloaded chunks is neither added
            // nor removed, so it stays counted from earlier scans.
            for (Entity entity : world.getAllEntities()) {
                // The owner never counts as its own subordinate.
                if (!(entity instanceof LivingEntity living) || living == owner) continue;
                boolean ownedAndAlive = owner.getUUID().equals(SubordinateHelper.getSubordinateOwnerUUID(living))
                        && living.isAlive();
                if (ownedAndAlive) {
                    changed |= known.add(living.getUUID());
                } else if (known.contains(living.getUUID())) {
                    known.remove(living.getUUID());
                    changed = true;
                }
            }
        }
        // Marks the data dirty only when membership changed, so unchanged rescans do not rewrite
        // the file.
        if (changed || known.size() != before) {
            registry.setDirty();
        }
        // A count of zero is cached too, which also throttles owners with no subordinates.
        CACHE.put(owner.getUUID(), new long[]{now, known.size()});
        return known.size();
    }

    /** Removes a subordinate from its owner's registry. */
    public static void forget(LivingEntity subordinate) {
        if (!(subordinate.level() instanceof ServerLevel level)) return;
        UUID owner = SubordinateHelper.getSubordinateOwnerUUID(subordinate);
        // An entity with no owner has no entry to remove.
        if (owner == null) return;
        SubordinateRegistry registry = get(level.getServer());
        Set<UUID> known = registry.owners.get(owner);
        if (known != null && known.remove(subordinate.getUUID())) {
            registry.setDirty();
            // Only dropped when something was actually removed. Otherwise the cached count stays
            // valid.
            CACHE.remove(owner); // force the owner's next count() to reflect the removal immediately
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> entry : this.owners.entrySet()) {
            // Owners with no subordinates are not written. count() recreates their entry on
            // demand.
            if (entry.getValue().isEmpty()) continue;
            CompoundTag owner = new CompoundTag();
            owner.putUUID("owner", entry.getKey());
            ListTag subs = new ListTag();
            for (UUID sub : entry.getValue()) {
                subs.add(NbtUtils.createUUID(sub));
            }
            owner.put("subordinates", subs);
            list.add(owner);
        }
        tag.put("owners", list);
        return tag;
    }

    public static SubordinateRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        SubordinateRegistry registry = new SubordinateRegistry();
        // NBT type ids: 10 is compound and 11 is int array, the form NbtUtils.createUUID writes.
        for (Tag raw : tag.getList("owners", 10)) {
            CompoundTag owner = (CompoundTag) raw;
            Set<UUID> subs = new HashSet<>();
            for (Tag id : owner.getList("subordinates", 11)) {
                subs.add(NbtUtils.loadUUID(id));
            }
            registry.owners.put(owner.getUUID("owner"), subs);
        }
        return registry;
    }
}
