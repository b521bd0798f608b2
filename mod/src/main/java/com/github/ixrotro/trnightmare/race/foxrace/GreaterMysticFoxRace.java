/*
 * Defines the middle mystic fox stage, between Lesser Mystic Fox and Ninehead, at EASY difficulty.
 * Settings come from the GreaterMysticFox section of MysticFoxConfig, cached on first use. Its EP
 * threshold sets the requirement to reach this stage. The default, harvest festival and
 * next-evolution paths all lead to Ninehead.
 */
package com.github.ixrotro.trnightmare.race.foxrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.MysticFoxConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class GreaterMysticFoxRace extends FoxRaceBase {

    /**
     * Null until getCfg runs; after that it holds the section chosen on that first call.
     */
    private MysticFoxConfig.GreaterMysticFox cfg;
    /**
     * Does not apply the default attribute modifiers; only the no-argument constructor does.
     */
    public GreaterMysticFoxRace(Difficulty difficulty) {
        super(difficulty);
    }

    public GreaterMysticFoxRace() {
        this(Difficulty.EASY);
        applyDefaultAttributeModifiers();;
    }

    /**
     * If MysticFoxConfig is not registered yet, a new GreaterMysticFox section is cached and kept
     * from then on.
     */
    private MysticFoxConfig.GreaterMysticFox getCfg() {
        if (cfg == null) {
            MysticFoxConfig full = ConfigRegistry.getConfig(MysticFoxConfig.class);
            cfg = full != null ? full.GreaterMysticFox : new MysticFoxConfig.GreaterMysticFox();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance race, LivingEntity entity) {
        return NeoNightmareRaces.NINEHEAD.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance race, LivingEntity entity) {
        // Delegates so that the harvest festival result follows any change to the default
        // evolution.
        return getDefaultEvolution(race, entity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance race, LivingEntity entity) {
        return List.of(NeoNightmareRaces.NINEHEAD.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance race, LivingEntity entity) {
        return List.of(NeoNightmareRaces.LESSER_MYSTIC_FOX.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity entity) {
        // The only requirement is the configured EP threshold, weighted 100.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100f);
    }


    /**
     * Returns a new mutable list with two skills on each call.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance race, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        return skills;
    }
}
