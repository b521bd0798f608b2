/*
 * Defines the first royal goddess stage after High Goddess, and every evolution query leads only
 * to Daughter of Light. Its settings are the PrincessOfGoddess section of GoddessClanConfig,
 * fetched on first use and then cached. Unlike the later royal stages, it asks only for an EP
 * amount and no holy essence.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.royal;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrincessOfGoddessRace extends HigherClassGoddessRace {
    public PrincessOfGoddessRace() {
        this.applyDefaultAttributeModifiers();
    }
    private GoddessClanConfig.PrincessOfGoddess cfg;
    /**
     * Looks the section up once and keeps that first non-null value for all later calls.
     */
    private GoddessClanConfig.PrincessOfGoddess getCfg() {
        if (cfg == null) {
            GoddessClanConfig full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            cfg = full.PrincessOfGoddess;
        }
        return cfg;
    }
    public @NotNull RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Builds a new mutable list on each call, holding the single next race.
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.DAUGHTER_OF_LIGHT.get());
        return list;
    }

    /**
     * The race is resolved from the registry on each call rather than stored.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.HIGH_GODDESS.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.DAUGHTER_OF_LIGHT.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.DAUGHTER_OF_LIGHT.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.DAUGHTER_OF_LIGHT.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // A single EP requirement mapped to 100F, the same total that the two-entry maps of the
        // later stages reach with 50F each.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100F);
    }
}
