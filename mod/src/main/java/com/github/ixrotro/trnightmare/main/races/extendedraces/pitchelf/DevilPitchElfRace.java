/*
 * The devil stage of the pitch elf line sits between the ignorant stage and the vile stage. It
 * extends IgnorantPitchElfRace, so it keeps the intrinsic skills, darkness spirit chances and
 * awakening and harvest festival routing defined further up. It overrides only its stats, its
 * neighbours in the chain and the cost of reaching it. The inherited awakening and harvest
 * festival methods delegate to getDefaultEvolution, so both resolve to the vile stage here without
 * being overridden.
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

public class DevilPitchElfRace extends IgnorantPitchElfRace {

    public DevilPitchElfRace() {
        super(NightmareAttributeStats.DEVIL_PITCH_ELF);
    }
    /**
     * Lets VilePitchElfRace extend this class while passing its own stat set instead of the devil
     * one.
     */
    protected DevilPitchElfRace(NightmareRaceStats nightmareStats){
        super(nightmareStats);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // A new list is built on each call, so a caller that changes it does not affect later
        // calls.
        List<ManasRace> nextEvos = new ArrayList<>();
        nextEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.VILE_PITCH_ELF));
        return nextEvos;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> prevEvos = new ArrayList<>();
        prevEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.IGNORANT_PITCH_ELF));
        return prevEvos;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.VILE_PITCH_ELF);
    }

    /**
     * The cost of evolving into this race is the configured EP and boss counts, which the helper
     * combines with equal weight.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance oldInstance, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epAndBossEqualWeight(NightmareRacesConfig.INSTANCE.EPToDevilPitchElf.get(), NightmareRacesConfig.INSTANCE.BossessToDevilPitchElf.get());
    }
}
