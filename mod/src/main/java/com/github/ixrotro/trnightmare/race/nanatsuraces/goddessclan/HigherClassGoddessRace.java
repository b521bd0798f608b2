/*
 * Defines the higher goddess stage of the goddess clan evolution chain. It follows the medium
 * stage and branches to three next races, with the divine soldier as the fixed target for
 * awakening, default and harvest festival evolution. Settings come from the higher section of the
 * goddess clan config, which is read once into a static field when the class loads and again
 * lazily through a cached instance field. Evolving needs an EP threshold and a holy essence count
 * that adds the medium stage's requirement to this stage's own.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class HigherClassGoddessRace extends MediumClassGoddessRace {

    /**
     * Read when the class is initialised. The fallen subclasses add its holy essence requirement
     * to their own totals.
     */
    public static GoddessClanConfig.HigherClassGoddess CONFIG = ConfigRegistry.getConfig(GoddessClanConfig.class).HigherClassGoddess;

    public HigherClassGoddessRace() {
        applyDefaultAttributeModifiers();
    }

    private GoddessClanConfig.HigherClassGoddess cfg; // Lazily loaded section of the goddess clan config

    /**
     * The first call fetches the higher section and caches it in cfg, so later calls skip the
     * registry lookup.
     */
    private GoddessClanConfig.HigherClassGoddess getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            this.cfg = full.HigherClassGoddess;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // A new mutable list is built on every call, in the order divine soldier, princess,
        // wingless.
        List<ManasRace> races = new ArrayList();
        races.add(NeoNightmareRaces.DIVINE_SOLDIER.get());
        races.add(NeoNightmareRaces.PRINCESS_OF_GODDESS.get());
        races.add(NeoNightmareRaces.WINGLESS_GODDESS.get());
        return races;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> races = new ArrayList();
        races.add(NeoNightmareRaces.MEDIUM_GODDESS.get());
        return races;
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasSkill> skills = new ArrayList();
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return skills;
    }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.DIVINE_SOLDIER.get();
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.DIVINE_SOLDIER.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.DIVINE_SOLDIER.get();
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // Both weights are 50, summing to 100. The holy essence count is cumulative: with
        // hypothetical values of 10 here and 5 in the medium config, 15 essences are consumed.
        // Map.of rejects null keys or values and duplicate keys.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), getCfg().essenceRequirementHoly + MediumClassGoddessRace.CONFIG.essenceRequirementHoly), 50.0F);
    }
}
