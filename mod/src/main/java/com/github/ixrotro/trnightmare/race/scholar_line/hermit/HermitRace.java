/*
 * Defines the Hermit race, the Scholar's default evolution, with holy alignment in place of the
 * Scholar's default one. Settings come from the Hermit section of VScholarConfig, and one EP
 * requirement carries the full weight of 100. It branches three ways: Sorcerer by default,
 * Disciple on awakening and Apostle at the harvest festival. SorcererRace and ApostleRace inherit
 * the alignment and whichever of these evolution choices they do not override.
 */
package com.github.ixrotro.trnightmare.race.scholar_line.hermit;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.race.scholar_line.ScholarRace;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class HermitRace extends ScholarRace {
    /**
     * Hides ScholarRace.CONFIG; getIntrinsicSkills below reads this field, while getDefaultConfig
     * goes through getCfg.
     */
    public static final VScholarConfig.Hermit CONFIG = ConfigRegistry.getConfig(VScholarConfig.class).Hermit;
    private VScholarConfig.Hermit cfg;

    /**
     * Caches the Hermit section on first call, so later getDefaultConfig and requirement lookups
     * skip the registry.
     */
    private VScholarConfig.Hermit getCfg() {
        if (cfg == null) {
            VScholarConfig full = ConfigRegistry.getConfig(VScholarConfig.class);
            cfg = full.Hermit;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    public HermitRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * EASY difficulty, the same as the Scholar; modifiers are applied here and not by ScholarRace,
     * because the chain passes through super(difficulty).
     */
    public HermitRace() {
        this(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }


    /**
     * Replaces Scholar's DEFAULT and passes down to SorcererRace and ApostleRace, neither of which
     * overrides it.
     */
    public Alignment getAlignment() {
        return Alignment.HOLY;
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.SORCERER.get();
    }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.DISCIPLE.get();}

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.APOSTLE.get();}

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        // Only Sorcerer is listed; Disciple and Apostle, returned by the awakening and
        // harvest-festival getters, are not in this list.
        List<ManasRace> list = new ArrayList();
        list.add(NeoNightmareRaces.SORCERER.get());
        return list;
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The threshold is read through getCfg on each call, so the single entry always reflects
        // the cached Hermit section.
        return Map.of((EvolutionRequirement) new EvolutionRequirement.EPRequirement(this.getCfg().epRequirement), 100.0F
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        // Uses HermitRace.CONFIG, the hiding field, not the Scholar's list; ids missing from the
        // registry are dropped, and config order is kept.
        for (String key : CONFIG.getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(key))) skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(key)));
        }

        return skills;
    }
}
