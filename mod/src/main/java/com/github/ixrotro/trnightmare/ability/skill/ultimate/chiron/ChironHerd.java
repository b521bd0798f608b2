package com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent herd rosters: for each owner UUID, the UUIDs of beast-like
 * subordinates. Beasts are recognised by matching path parts of the entity
 * type id or race id against the configured beast words. The roster is
 * stored in the overworld's saved data and reconciled with the live
 * subordinates on each (cached) count.
 */
public final class ChironHerd extends SavedData {

    /**
     * Stored once, in the overworld's data storage, and shared by every dimension.
     */
    private static final String NAME = "trnightmare_chiron_herd";

    /**
     * Owner UUID maps to member UUIDs. Owners with an empty set are not saved.
     */
    private final Map<UUID, Set<UUID>> herds = new HashMap<>();

    private static ChironHerd get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(ChironHerd::new, ChironHerd::load, null), NAME);
    }

    // ── pure classification (config vocabulary only) ──

    /** Does any '_' or '/' separated part of the id's path match a configured word? */
    private static boolean word(ResourceLocation id, List<String> words) {
        // The path is split on '_' and '/', so "dire_wolf" is tested as "dire" and "wolf". A whole
        // path matches only if it has no separator.
        for (String part : id.getPath().split("[_/]")) {
            if (words.contains(part)) return true;
        }
        return false;
    }

    /** Is this entity a beast, by its entity type (non-players only) or its race? */
    public static boolean beast(LivingEntity entity) {
        List<String> words = ChironCore.cfg().beastWords;
        // players are judged by race only
        if (!(entity instanceof Player)
                && word(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), words)) return true;
        // An entity with no race, or a race without an id, is not a beast by race.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(r -> r.getRaceId() != null && word(r.getRaceId(), words))
                .orElse(false);
    }

    // ── the herd roll ──

    /** Per-owner memo of {game time, herd size}, so the world-wide scan runs at most every few ticks. */
    private static final Map<UUID, long[]> CACHE = new HashMap<>();

    private static final int RESCAN_TICKS = 40;

    /** The size of the owner's herd. Live beast subordinates of the owner are
     *  added; live entities that no longer qualify are removed; entities that
     *  are not loaded stay on the roster. */
    public static int count(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel sl)) return 0;
        MinecraftServer server = sl.getServer();
        long now = server.overworld().getGameTime();
        long[] cached = CACHE.get(owner.getUUID());
        // A cached time later than now forces a rescan. With 40 ticks, each owner is scanned at
        // most once every 2 seconds.
        if (cached != null && now >= cached[0] && now - cached[0] < RESCAN_TICKS) {
            return (int) cached[1];
        }
        ChironHerd data = get(server);
        Set<UUID> herd = data.herds.computeIfAbsent(owner.getUUID(),
                k -> new HashSet<>());
        boolean dirty = false;
        for (ServerLevel world : server.getAllLevels()) {
            // Each rescan walks every loaded entity in every level.
            for (Entity raw : world.getAllEntities()) {
                if (!(raw instanceof LivingEntity l) || l == owner) continue;
                boolean stands = l.isAlive() && owner.getUUID().equals(
                        SubordinateHelper.getSubordinateOwnerUUID(l))
                        && beast(l);
                // Dead entities are not removed here; fallen() removes them. Unloaded members stay
                // on the roster until seen alive and no longer qualifying.
                if (stands) dirty |= herd.add(l.getUUID());
                else if (l.isAlive()) dirty |= herd.remove(l.getUUID());
            }
        }
        if (dirty) data.setDirty();
        CACHE.put(owner.getUUID(), new long[]{now, herd.size()});
        return herd.size();
    }

    /** A dead non-player entity leaves every herd roster. */
    public static void fallen(LivingEntity entity) {
        // Players are never taken off rosters by dying.
        if (entity instanceof Player || !(entity.level() instanceof ServerLevel sl)) return;
        ChironHerd data = get(sl.getServer());
        for (Set<UUID> herd : data.herds.values()) {
            if (herd.remove(entity.getUUID())) {
                data.setDirty();
                // A change to any roster invalidates every owner's cached count.
                CACHE.clear();
            }
        }
    }

    // ── persistence ──

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        herds.forEach((owner, herd) -> {
            if (herd.isEmpty()) return;
            CompoundTag e = new CompoundTag();
            e.putUUID("owner", owner);
            ListTag members = new ListTag();
            herd.forEach(id -> members.add(NbtUtils.createUUID(id)));
            e.put("members", members);
            list.add(e);
        });
        tag.put("herds", list);
        return tag;
    }

    private static ChironHerd load(CompoundTag tag, HolderLookup.Provider provider) {
        ChironHerd d = new ChironHerd();
        // 10 is the compound tag type and 11 the int-array type, which is how UUIDs are stored.
        for (Tag t : tag.getList("herds", 10)) {
            CompoundTag e = (CompoundTag) t;
            Set<UUID> herd = new HashSet<>();
            for (Tag m : e.getList("members", 11)) {
                herd.add(NbtUtils.loadUUID(m));
            }
            d.herds.put(e.getUUID("owner"), herd);
        }
        return d;
    }

}
