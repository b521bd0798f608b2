/*
 * Defines a single race tag key in the trnightmare namespace over the ManaSCore race registry;
 * membership is set by race tag data, and the key is only a lookup handle.
 */
package com.github.ixrotro.trnightmare.data;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class NightmareRaceTags {
    /**
     * Races whose bodies are "digitally natured".
     */
    public static final TagKey<ManasRace> DIGITALLY_NATURED = TagKey.create(
            RaceAPI.getRaceRegistryKey(),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "digitally_natured"));

    private NightmareRaceTags() {
    }
}
