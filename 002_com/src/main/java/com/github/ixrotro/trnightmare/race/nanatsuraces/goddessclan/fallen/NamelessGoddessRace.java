package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.fallen;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Middle race of the fallen branch, reached from WinglessGoddessRace, with BROTHER_OF_CHAOS as its
 * only next race. Its config section declares only an EP threshold, so that is its one requirement.
 */
public class NamelessGoddessRace extends WinglessGoddessRace {

    public static GoddessClanConfig.NamelessGoddess CONFIG = ConfigRegistry.getConfig(GoddessClanConfig.class).NamelessGoddess;

    public NamelessGoddessRace() {
        applyDefaultAttributeModifiers();
    }

    private GoddessClanConfig.NamelessGoddess cfg; // Lazily loaded section of the goddess clan config

    private GoddessClanConfig.NamelessGoddess getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            this.cfg = full.NamelessGoddess;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.BROTHER_OF_CHAOS.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.WINGLESS_GODDESS.get());
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.BROTHER_OF_CHAOS.get();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.BROTHER_OF_CHAOS.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.BROTHER_OF_CHAOS.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }
}
