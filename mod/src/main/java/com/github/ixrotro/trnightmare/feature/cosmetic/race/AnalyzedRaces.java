package com.github.ixrotro.trnightmare.feature.cosmetic.race;

import com.github.ixrotro.trnightmare.ability.skill.extra.UniversalShapeshiftSkill;
import com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorSavedData;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The races a player has learned outright through Universal Shapeshift
 * (progress at the required threshold).
 *
 * Cached per player for REFRESH_TICKS server ticks, since computing it walks
 * the saved data; invalidate() drops a player's entry early.
 */
public final class AnalyzedRaces {

    private AnalyzedRaces() {
    }

    /**
     * One cached result. tick is the server tick it was computed on, races is immutable, and clans
     * is the bit mask returned by clans().
     */
    private record Entry(int tick, List<ManasRaceInstance> races, int clans) {
    }

    private static final int REFRESH_TICKS = 40;
    private static final Map<UUID, Entry> CACHE = new HashMap<>();

    /**
     * The player's learned races, each race once.
     */
    public static List<ManasRaceInstance> races(ServerPlayer player) {
        return entry(player).races();
    }

    /**
     * The natural clans of the learned races as a bit mask
     * (1 << WingCosmetics.naturalClan).
     */
    public static int clans(ServerPlayer player) {
        return entry(player).clans();
    }

    public static void invalidate(UUID player) {
        CACHE.remove(player);
    }

    private static Entry entry(ServerPlayer player) {
        int now = player.server.getTickCount();
        Entry hit = CACHE.get(player.getUUID());
        // Reuse only within REFRESH_TICKS of the stamp: an entry computed on tick 100 serves ticks
        // 100 to 139 and is recomputed on 140. A stamp ahead of the current tick, as after the
        // tick count starts over, counts as stale.
        if (hit != null && now >= hit.tick() && now - hit.tick() < REFRESH_TICKS) {
            return hit;
        }
        // keep the cache bounded
        if (CACHE.size() > 256) {
            // Drops every player's entry, not just the oldest, so each one recomputes on its next
            // call. The check runs before the insert, so the map can hold up to 257 entries.
            CACHE.clear();
        }
        Entry fresh = compute(player, now);
        CACHE.put(player.getUUID(), fresh);
        return fresh;
    }

    private static Entry compute(ServerPlayer player, int now) {
        // only holders of Universal Shapeshift have analyzed races
        if (SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ExtraSkills.UNIVERSAL_SHAPESHIFT.get()).isEmpty()) {
            return new Entry(now, List.of(), 0);
        }
        ImitatorSavedData data = ImitatorSavedData.get(player.server);
        Map<String, ResourceLocation> ids = data.raceId.get(player.getUUID());
        if (ids == null || ids.isEmpty()) {
            return new Entry(now, List.of(), 0);
        }
        Map<String, Integer> prog = data.learnProgress.get(player.getUUID());
        int need = UniversalShapeshiftSkill.cfg().learnRequired;
        Set<ResourceLocation> seen = new HashSet<>(); // each race only once
        List<ManasRaceInstance> races = new ArrayList<>();
        int clans = 0;
        for (Map.Entry<String, ResourceLocation> e : ids.entrySet()) {
            ResourceLocation id = e.getValue();
            Integer p = prog == null ? null : prog.get(e.getKey());
            // seen.add runs last, so an id is marked only once its progress has passed. A
            // low-progress duplicate therefore never blocks a later key for the same race that has
            // enough.
            if (id == null || p == null || p < need || !seen.add(id)) {
                continue;
            }
            ManasRace race = RaceAPI.getRaceRegistry().get(id);
            if (race == null) {
                continue; // race no longer registered
            }
            ManasRaceInstance inst = race.createDefaultInstance();
            races.add(inst);
            int clan = WingCosmetics.naturalClan(inst);
            if (clan != 0) {
                // Clan 0 sets no bit. Java uses only the low five bits of a shift count, so a clan
                // of 32 or more would land on a low bit.
                clans |= 1 << clan;
            }
        }
        // Immutable because the same list is handed out from the cache to every caller until it
        // expires.
        return new Entry(now, List.copyOf(races), clans);
    }
}
