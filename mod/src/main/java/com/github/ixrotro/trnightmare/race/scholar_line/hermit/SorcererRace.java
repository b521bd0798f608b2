/*
 * Defines the Sorcerer race, Hermit's default evolution, whose own default and only listed next
 * evolution is Apostle. It keeps Hermit's holy alignment and Hermit's awakening and
 * harvest-festival choices, Disciple and Apostle, because it does not override them. Settings come
 * from the Sorcerer section of VScholarConfig, a single EP requirement weighted 100 gates it, and
 * intrinsic skills are read from its static CONFIG.
 */
package com.github.ixrotro.trnightmare.race.scholar_line.hermit;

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

public class SorcererRace extends HermitRace {
    /**
     * Hides HermitRace.CONFIG; ApostleRace hides this one in turn.
     */
    public static final VScholarConfig.Sorcerer CONFIG = ConfigRegistry.getConfig(VScholarConfig.class).Sorcerer;
    private VScholarConfig.Sorcerer cfg;

    /**
     * Caches the Sorcerer section on first call; being private, it is never called from HermitRace
     * or ApostleRace, which have their own.
     */
    private VScholarConfig.Sorcerer getCfg() {
        if (cfg == null) {
            var base = ConfigRegistry.getConfig(VScholarConfig.class);
            cfg = base.Sorcerer;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    public SorcererRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * INTERMEDIATE difficulty; as in the other races, modifiers are applied only by the no-arg
     * constructor of the class being built.
     */
    public SorcererRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }


    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.APOSTLE.get();}

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.APOSTLE.get());

        return list;
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The threshold comes from the Sorcerer section via getCfg, so ApostleRace, overriding
        // this method, does not inherit this requirement.
        return Map.of((EvolutionRequirement) new EvolutionRequirement.EPRequirement(this.getCfg().epRequirement), 100.0F
        );
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        // Hermit is the only race listed as leading here.
        return List.of(NeoNightmareRaces.HERMIT.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        // Uses SorcererRace.CONFIG; registry misses are skipped, and ApostleRace, overriding this
        // method, reads its own list instead.
        for (String key : CONFIG.getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(key))) skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(key)));
        }

        return skills;
    }
}
