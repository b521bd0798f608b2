/*
 * The saint stage is the middle stage of the vivid elf line, between the enlightened and divine
 * stages. It extends EnlightenedVividElfRace and changes only its stats, its neighbours in the
 * chain and its entry cost. The inherited harvest festival and awakening methods both call
 * getDefaultEvolution, so they resolve to the divine stage without being overridden here.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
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
     * Used by DivineVividElfRace to pass its own stats up the hierarchy.
     */
    protected SaintVividElfRace(NightmareRaceStats nightmareStats){
        super(nightmareStats);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // A single option means the divine stage is the only way forward from this race.
        List<ManasRace> nextEvos = new ArrayList<>();
        nextEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_VIVID_ELF));
        return nextEvos;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> prevEvos = new ArrayList<>();
        prevEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_VIVID_ELF));
        return prevEvos;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_VIVID_ELF);
    }

    /**
     * Entry needs the configured EP and boss counts, combined by the helper with equal weight, as
     * for the devil pitch elf stage.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance oldInstance, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epAndBossEqualWeight(NightmareRacesConfig.INSTANCE.EPToSaintVividElf.get(), NightmareRacesConfig.INSTANCE.BossessToSaintVividElf.get());
    }
}
