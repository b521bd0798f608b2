/*
 * Defines the medium ender dragon race: its lazily loaded config section, a fixed evolution path,
 * an EP requirement for evolving, and its skill set. Unlike the plain medium dragon, the target
 * never depends on the entity's state. ENDER_DRAGON_PRINCE is named in both getDefaultEvolution
 * and getNextEvolutions, so changing the target means editing both. The harvest-festival evolution
 * delegates to the default evolution.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class MediumEnderDragonRace extends DragonRaceBase {
    /**
     * Cached MediumEnderDragon section, filled on the first getCfg call.
     */
    private DragonConfig.MediumEnderDragon cfg;

    public MediumEnderDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * The no-argument form starts at EASY and is the only constructor here that applies the
     * default attribute modifiers.
     */
    public MediumEnderDragonRace() {
        this(Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Caches the section on first use; without a registered DragonConfig it falls back to a
     * freshly built default section and keeps that one.
     */
    private DragonConfig.MediumEnderDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.MediumEnderDragon : new DragonConfig.MediumEnderDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Always the ender dragon prince, whatever the instance or entity.
        return NeoNightmareRaces.ENDER_DRAGON_PRINCE.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity livingEntity) {
        return this.getDefaultEvolution(previous, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Repeats the target from getDefaultEvolution rather than calling it, so the two must be
        // kept in step by hand.
        return List.of(NeoNightmareRaces.ENDER_DRAGON_PRINCE.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Lesser ender dragon is the only predecessor.
        return List.of(NeoNightmareRaces.LESSER_ENDER_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Only EP is checked, weighted 100, with the threshold read through getCfg.
        return Map.of(new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 100F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance previous, LivingEntity livingEntity) {
        // A fresh list each call. Beyond the shared dragon ear, eye and skin, it adds dragon mode,
        // two resistances and self regeneration.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        skills.add(ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        // Fully qualified to tell the mod's IntrinsicSkills registry apart from Tensura's imported
        // class of the same name.
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
