/*
 * Defines a race for which every next-step query (default, awakening, harvest festival and the
 * next-evolutions list) returns MYRDDIN, with Trickster, Wanderer and Scholar as its predecessors,
 * and whose evolution needs only an EP threshold. The default config and the intrinsic skills both
 * come from the Enforcer config section. The default config is reached through a lazily cached
 * instance field, and the skills through a static field set when the class loads.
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
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Fourth step of the wanderer line, reached from Trickster or by a Scholar's or Wanderer's awakening. Every evolution path leads to MYRDDIN, the end of the line, which extends this class.
 */
public class EnforcerRace extends TricksterRace {
    /**
     * Fetched once, when the class initialises. getIntrinsicSkills reads this field, while the
     * other methods go through getCfg.
     */
    public static final VScholarConfig.Enforcer CONFIG = ConfigRegistry.getConfig(VScholarConfig.class).Enforcer;
    private VScholarConfig.Enforcer cfg;

    /** Read once and then reused; this class never reads its parent's section. */
    private VScholarConfig.Enforcer getCfg() {
        if (cfg == null) {
            VScholarConfig full = ConfigRegistry.getConfig(VScholarConfig.class);
            cfg = full.Enforcer;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    public EnforcerRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public EnforcerRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        // Only this no-argument path applies the default modifiers. A caller of the difficulty
        // constructor has to apply them itself.
        this.applyDefaultAttributeModifiers();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        // Resolving the registry holder here means these methods work only after races have been
        // registered.
        return NeoNightmareRaces.MYRDDIN.get();
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.MYRDDIN.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.MYRDDIN.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.MYRDDIN.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // This single EP requirement carries the full 100.0F weight, and it is rebuilt from the
        // current config value on each call.
        return Map.of(new EvolutionRequirement.EPRequirement(this.getCfg().epRequirement), 100.0F);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.TRICKSTER.get(), NeoNightmareRaces.WANDERER.get(), NeoNightmareRaces.SCHOLAR.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        // An empty key list yields no skills, and a duplicated key adds the same skill twice. A
        // key without a namespace parses as a minecraft id, so "vacuity" misses
        // trnightmare:vacuity and is skipped silently. A malformed key makes parse throw.
        for (String key : CONFIG.getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(key))) skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(key)));
        }
        return skills;
    }
}
