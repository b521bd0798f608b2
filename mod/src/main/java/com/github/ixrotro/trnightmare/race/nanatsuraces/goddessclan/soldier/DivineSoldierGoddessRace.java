/*
 * Defines the first soldier goddess stage after High Goddess. Its next, awakening, default and
 * harvest-festival evolutions all resolve to Lance Corporal. Settings come from the DivineSoldier
 * section of GoddessClanConfig, cached on first use by a private getter. Unlike the royal line,
 * its holy essence requirement uses only its own configured amount, with no earlier tier added.
 * LanceCorporalGoddessRace extends this class and replaces each of these evolution answers.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.soldier;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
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

public class DivineSoldierGoddessRace extends HigherClassGoddessRace{
    /**
     * Runs before the LanceCorporalGoddessRace constructor, which calls
     * applyDefaultAttributeModifiers again.
     */
    public DivineSoldierGoddessRace() {
        this.applyDefaultAttributeModifiers();
    }
    private GoddessClanConfig.DivineSoldier cfg;

    /**
     * Reads the section on the first call and returns that same object afterwards. The subclass
     * has its own private copy, so this one serves only code in this class.
     */
    private GoddessClanConfig.DivineSoldier getCfg() {
        if (cfg == null) {
            GoddessClanConfig full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            cfg = full.DivineSoldier;
        }
        return cfg;
    }

    public @NotNull RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.LANCE_CORPORAL.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.HIGH_GODDESS.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.LANCE_CORPORAL.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.LANCE_CORPORAL.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.LANCE_CORPORAL.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Two entries at 50F each, and the instance and entity are ignored. Map.of rejects
        // duplicate keys, so the two requirement objects must not compare equal.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50F,
                new EvolutionRequirement.ItemConsumeRequirement(
                        NightmareMobDrops.HOLY_ESSENCE.get(),
                        getCfg().essenceRequirementHoly), 50F);
    }
}
