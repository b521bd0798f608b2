/*
 * Defines the middle goddess-clan race, reached from the lower class and branching to the
 * higher-class goddess, the wingless goddess and the goddess princess. Settings come from the
 * MediumClassGoddess section, read both into a static CONFIG at class initialization and into a
 * lazy per-instance cache. The default and harvest-festival evolutions go to the higher class, and
 * the awakening one goes to the wingless goddess. The static races helper hides the parent's copy,
 * so calls here resolve to this class's version.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Middle goddess stage: base of the soldier, royal and fallen lines. */
public class MediumClassGoddessRace extends LowerClassGoddessRace {

    /** Read when the class initializes; the higher tiers add this section's holy essence count to their own requirements. */
    public static GoddessClanConfig.MediumClassGoddess CONFIG = ConfigRegistry.getConfig(GoddessClanConfig.class).MediumClassGoddess;

    public MediumClassGoddessRace() {
        // LowerClassGoddessRace's constructor has already applied the default modifiers, and this
        // second call runs after this class's fields are initialized.
        this.applyDefaultAttributeModifiers();
    }

    /** Resolved on first use; each race class reads only its own section. */
    private GoddessClanConfig.MediumClassGoddess cfg;

    private GoddessClanConfig.MediumClassGoddess getCfg() {
        // This cache is separate from the parent's private one, so getDefaultConfig and
        // getEvolutionRequirements here read the MediumClassGoddess section, not
        // LowerClassGoddess.
        if (cfg == null) {
            cfg = ConfigRegistry.getConfig(GoddessClanConfig.class).MediumClassGoddess;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        list.add(ExtraSkills.MAGIC_LIGHT_TRANSFORM.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Order is kept as listed, and any id not in the registry is dropped, so the list may hold
        // fewer than three races.
        return races(NightmareRaces.HIGHER_CLASS_GODDESS, NightmareRaces.WINGLESS_GODDESS, NightmareRaces.GODDESS_PRINCESS);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return races(NightmareRaces.LOWER_CLASS_GODDESS);
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_CLASS_GODDESS);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // Awakening is the only route here that leads to the wingless goddess instead of the
        // higher class.
        return ManasRaceRegistryCompat.get(NightmareRaces.WINGLESS_GODDESS);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_CLASS_GODDESS);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Weights sum to 100. The holy essence count here is this section's alone.
        // HigherClassGoddessRace adds it through CONFIG to its own count, so 10 here and 10 there
        // means 20 consumed at the next step.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), getCfg().essenceRequirementHoly), 50.0F);
    }

    /** Registered races for the given ids, skipping ids that are not registered. */
    protected static List<ManasRace> races(net.minecraft.resources.ResourceLocation... ids) {
        // Same rules as the parent's helper: ids stay in order, unregistered ones are skipped, and
        // no ids gives an empty list.
        List<ManasRace> list = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : ids) {
            ManasRace race = ManasRaceRegistryCompat.get(id);
            if (race != null) list.add(race);
        }
        return list;
    }
}
