/*
 * Defines Myrddin, a subclass of Enforcer that names Enforcer as its only predecessor and offers
 * no further evolution. Settings come from the Myrddin section of VScholarConfig, through both a
 * static field and a lazily cached instance field. It answers yes to the divine race tag and
 * grants the configured intrinsic skills that exist in the skill registry.
 */
package com.github.ixrotro.trnightmare.race.scholar_line.wanderer;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class MyrddinRace extends EnforcerRace {

    public static final VScholarConfig.Myrddin CONFIG = ConfigRegistry.getConfig(VScholarConfig.class).Myrddin;


    public MyrddinRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Fixes INTERMEDIATE difficulty and applies default attribute modifiers once the chain of
     * constructors has finished; the difficulty constructor skips this step.
     */
    public MyrddinRace() {
        this(Difficulty.INTERMEDIATE);
        applyDefaultAttributeModifiers();
    }

    private VScholarConfig.Myrddin cfg;

    private VScholarConfig.Myrddin getCfg() {
        if (this.cfg == null) {
            VScholarConfig full = ConfigRegistry.getConfig(VScholarConfig.class);

            this.cfg = full.Myrddin;
        }
        return cfg;
    }

    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // No default evolution, and the next-evolution list below is empty, so this race has
        // nowhere further to evolve.
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return List.of();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // Reads the EP threshold through the cached instance config; with all 100 weight on one
        // requirement, EP alone sets progress.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement),100.00F);
    }

    /**
     * Only the divine race tag gives true; a null tag and every other tag give false.
     */
    public boolean is(final @org.jetbrains.annotations.Nullable TagKey<ManasRace> tag) {
        return tag != null && tag.equals(TensuraRaceTags.DIVINE);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.ENFORCER.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasSkill> skills = new ArrayList<>();
        // Ids not in the skill registry are skipped silently, while a malformed id makes
        // ResourceLocation.parse throw.
        for(String skill : CONFIG.getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(skill))) {
                skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skill)));
            }
        }
        return skills;
    }
}
