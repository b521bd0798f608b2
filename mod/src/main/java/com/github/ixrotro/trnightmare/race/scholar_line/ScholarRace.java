/*
 * Defines the first race of the scholar line, a Tensura DefaultRace with default alignment whose
 * settings and intrinsic skills come from the Scholar section of VScholarConfig. Each evolution
 * getter resolves its target through NeoNightmareRaces with get() on every call. The races in the
 * hermit package build on this class and replace its config, alignment and evolution choices.
 */
package com.github.ixrotro.trnightmare.race.scholar_line;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class ScholarRace extends DefaultRace {
    /**
     * Read once, when the class is initialised; getDefaultConfig and getIntrinsicSkills both read
     * this field.
     */
    public static final VScholarConfig.Scholar CONFIG = ConfigRegistry.getConfig(VScholarConfig.class).Scholar;
    private VScholarConfig.Scholar cfg;

    /**
     * Looks the section up on first call and caches it; if the registry returns no VScholarConfig
     * it builds a default Scholar section, so the result is never null.
     */
    private VScholarConfig.Scholar getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(VScholarConfig.class);
            cfg = (full != null) ? full.Scholar : new VScholarConfig.Scholar();
        }
        return cfg;
    }

    public ScholarRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * The one-argument constructor applies no modifiers, so subclasses chaining through
     * super(difficulty) skip this call and apply them once, from their own no-arg constructor.
     */
    public ScholarRace() {
        this(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public Alignment getAlignment() {
        return Alignment.DEFAULT;
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.HERMIT.get();}

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.ENFORCER.get();}

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.CONTRACTOR.get();}

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        // Returns a fresh mutable list holding Hermit and Wanderer; Enforcer and Contractor,
        // returned by the awakening and harvest-festival getters, are not in it.
        List<ManasRace> list = new ArrayList();
        list.add(NeoNightmareRaces.HERMIT.get());
        list.add(NeoNightmareRaces.WANDERER.get());
        return list;
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        // Ids missing from the skill registry are skipped without error, so two keys with one
        // unknown yield one skill; order follows the config, and a repeated key adds the skill
        // twice.
        for (String key : CONFIG.getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(key))) skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(key)));
        }

        return skills;
    }
}
