/*
 * Defines the second stage of the Vivid Elf chain, between Vivid Elf and Saint Vivid Elf. It
 * narrows VividElfRace's three next options to Saint alone and needs only EP from config to reach.
 * It keeps the parent's intrinsic skills and spirit chances. Because its evolution getters go
 * through getDefaultEvolution, subclasses steer several paths by overriding that one method.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.vividelf;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EnlightenedVividElfRace extends VividElfRace {
    public EnlightenedVividElfRace() {
        // Public constructor used when this stage itself is registered; it supplies this stage's
        // stats.
        super(NightmareAttributeStats.ENLIGHTENED_VIVID_ELF);
    }


    /**
     * Lets SaintVividElfRace and, through it, DivineVividElfRace pass their own stats while
     * reusing this class's overrides.
     */
    protected EnlightenedVividElfRace(NightmareRaceStats attributeStats) {
        super(attributeStats);
    }

    /**
     * Replaces the parent's list of three options with a single Saint entry.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_VIVID_ELF));
        return races;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.VIVID_ELF));
        return races;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SAINT_VIVID_ELF);
    }

    /**
     * Calls getDefaultEvolution rather than naming Saint, so in SaintVividElfRace this resolves to
     * the Divine stage.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity living) {
        // Only an EP threshold is read from config for reaching this stage.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToEnlightenedVividElf.get());
    }
}
