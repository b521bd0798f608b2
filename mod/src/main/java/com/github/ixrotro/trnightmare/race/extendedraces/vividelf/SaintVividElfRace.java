/*
 * Defines the third Vivid Elf stage, between Enlightened and Divine. It overrides the evolution
 * list and the default evolution, both pointing to Divine. Through the inherited delegation to
 * getDefaultEvolution, the awakening and harvest festival paths also lead to Divine. Reaching this
 * stage needs both EP and a boss count from config.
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

public class SaintVividElfRace extends EnlightenedVividElfRace {
    public SaintVividElfRace() {
        super(NightmareAttributeStats.SAINT_VIVID_ELF);
    }

    /**
     * Used by DivineVividElfRace so it can pass its own stats through this class to the root.
     */
    protected SaintVividElfRace(NightmareRaceStats attributeStats) {
        super(attributeStats);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_VIVID_ELF));
        return races;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_VIVID_ELF));
        return races;
    }

    /**
     * The inherited harvest festival and awakening getters both call this method, so changing it
     * changes all three results.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_VIVID_ELF);
    }


    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity living) {
        // Reads two config values, the EP threshold and the boss count, and passes them to the
        // helper with equal weight.
        return NightmareEvolutionHelper.epAndBossEqualWeight(NightmareRacesConfig.INSTANCE.EPToSaintVividElf.get(), NightmareRacesConfig.INSTANCE.BossessToSaintVividElf.get());
    }

}
