/*
 * Defines the Trickster race, a subclass of Contractor that sits between Contractor and Enforcer
 * in the scholar line. Every evolution route it exposes leads to Enforcer: the default, the
 * harvest festival and the next-evolution list. Its settings come from the Trickster section of
 * VScholarConfig. Evolving needs both the configured EP and the Avalon intrinsic skill, each
 * weighted equally.
 */
package com.github.ixrotro.trnightmare.race.scholar_line.wanderer;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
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

public class TricksterRace extends ContractorRace {

    public static final VScholarConfig.Trickster CONFIG = ConfigRegistry.getConfig(VScholarConfig.class).Trickster;


    public TricksterRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Applies default attribute modifiers only here, after this(difficulty) returns; the chained
     * Contractor and Wanderer difficulty constructors do not apply them, so they are applied once.
     */
    public TricksterRace() {
        this(Difficulty.INTERMEDIATE);
        applyDefaultAttributeModifiers();
    }

    private VScholarConfig.Trickster cfg;

    /**
     * Being private, this shadows nothing: Contractor keeps its own cfg and getCfg, while this one
     * caches the Trickster section on first call.
     */
    private VScholarConfig.Trickster getCfg() {
        if (this.cfg == null) {
            VScholarConfig full = ConfigRegistry.getConfig(VScholarConfig.class);

            this.cfg = full.Trickster;
        }
        return cfg;
    }

    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.ENFORCER.get();
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // The harvest festival route lands on Enforcer, the same race as the default route.
        return NeoNightmareRaces.ENFORCER.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> races = new ArrayList<>();
        races.add(NeoNightmareRaces.ENFORCER.get());
        return races;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.CONTRACTOR.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // Two requirements weighted 50 each: for example, meeting the EP threshold without Avalon
        // yields 50 of 100, so both are needed to reach 100.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50.00F,
                new EvolutionRequirement.AbilityRequirement(IntrinsicSkills.AVALON.get(),true),50.00F);
    }



    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasSkill> skills = new ArrayList<>();
        // Only ids present in the skill registry are kept, in configured order; each id is parsed
        // twice, once for the check and once for the lookup.
        for(String skill : CONFIG.getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(skill))) {
                skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skill)));
            }
        }
        return skills;
    }
}
