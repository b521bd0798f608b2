/*
 * Looks up races in the ManasCore race registry by id, and goes from a race back to its id. It
 * holds no state of its own and reads the registry again on every call.
 */
package com.github.ixrotro.trnightmare.compat.manascore;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Centralized ManasCore RaceAPI interactions. */
public final class ManasRaceRegistryCompat {
    private ManasRaceRegistryCompat() {
    }

    @Nullable
    public static ManasRace get(ResourceLocation id) {
        return RaceAPI.getRaceRegistry().get(id);
    }

    /** Add race if registered; otherwise ignore. */
    public static void addIfRegistered(List<ManasRace> list, ResourceLocation id) {
        // An id with no registered race leaves the list unchanged, so callers can build lists from
        // ids that may be absent.
        ManasRace race = get(id);
        if (race != null) {
            list.add(race);
        }
    }

    @Nullable
    public static ResourceLocation getId(@Nullable ManasRace race) {
        // A null race returns null without touching the registry.
        if (race == null) {
            return null;
        }
        return RaceAPI.getRaceRegistry().getId(race);
    }
}
