/*
 * The ignorant stage is the first step of the pitch elf line and leads on to the devil stage. It
 * extends PitchElfRace and inherits its darkness resistance, magic sense and darkness spirit
 * chances. It overrides the evolution links so the chain runs pitch elf, ignorant, devil.
 * DevilPitchElfRace and VilePitchElfRace extend this class in turn, so every method here that is
 * not overridden again also applies to them.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf;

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

public class IgnorantPitchElfRace extends PitchElfRace {
    public IgnorantPitchElfRace() {
        super(NightmareAttributeStats.IGNORANT_PITCH_ELF);
    }

    /**
     * Used by DevilPitchElfRace, and through it VilePitchElfRace, to pass a different stat set up
     * the hierarchy.
     */
    protected IgnorantPitchElfRace(NightmareRaceStats nightmareStats){
        super(nightmareStats);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvos = new ArrayList<>();
        nextEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.DEVIL_PITCH_ELF));
        return nextEvos;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> prevEvos = new ArrayList<>();
        prevEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.PITCH_ELF));
        return prevEvos;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEVIL_PITCH_ELF);
    }

    /**
     * Goes through getDefaultEvolution instead of naming a race, so subclasses change this target
     * by overriding only the default. For example, a devil pitch elf gets the vile stage here.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    /**
     * Reaching this stage costs only the configured EP amount, with no boss or soul condition.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance oldInstance, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToIgnorantPitchElf.get());
    }
}
