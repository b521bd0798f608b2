/*
 * Defines the royal goddess stage between Princess of Goddess and Accursed Goddess. Every
 * evolution query, of whatever kind, yields Accursed Goddess, and the only predecessor is Princess
 * of Goddess. Settings come from the DaughterOfLight section of GoddessClanConfig in two ways: a
 * public static CONFIG read when the class is initialised, and a per-instance copy cached on first
 * use. Its holy essence requirement adds its own amount to the Medium and Higher class amounts,
 * and AccursedGoddessRace reads CONFIG to add one tier further.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.royal;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.MediumClassGoddessRace;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DaughterOfLightGodddessRace extends PrincessOfGoddessRace {
    public DaughterOfLightGodddessRace() {
        this.applyDefaultAttributeModifiers();
    }
    /**
     * Loaded at class initialisation, before any instance exists. AccursedGoddessRace reads its
     * essenceRequirementHoly from here rather than through getCfg.
     */
    public static GoddessClanConfig.DaughterOfLight CONFIG = ConfigRegistry.getConfig(GoddessClanConfig.class).DaughterOfLight;
    private GoddessClanConfig.DaughterOfLight cfg;
    /**
     * Fetches the section on the first call and returns it unchanged afterwards. Because it is
     * private, each subclass keeps its own cached section.
     */
    private GoddessClanConfig.DaughterOfLight getCfg() {
        if (cfg == null) {
            GoddessClanConfig full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            cfg = full.DaughterOfLight;
        }
        return cfg;
    }
    /**
     * AccursedGoddessRace does not override this, so it also reports MAJIN.
     */
    public Alignment getAlignment() {
        return Alignment.MAJIN;
    }

    public @NotNull RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.ACCURSED_GODDESS.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.PRINCESS_OF_GODDESS.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.ACCURSED_GODDESS.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.ACCURSED_GODDESS.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.ACCURSED_GODDESS.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Both entries map to 50F, and the instance and entity are not consulted. With 8, 4 and 2
        // configured, the item requirement is 14 holy essence.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50F,
                new EvolutionRequirement.ItemConsumeRequirement(
                        NightmareMobDrops.HOLY_ESSENCE.get(),
                        getCfg().essenceRequirementHoly + MediumClassGoddessRace.CONFIG.essenceRequirementHoly + HigherClassGoddessRace.CONFIG.essenceRequirementHoly), 50F);
    }
}
