/*
 * Defines the medium zombie dragon race: its cached config section, its evolution into death
 * dragon, an EP-only requirement and its skill set. It has two predecessors: the lesser zombie
 * dragon, and the plain medium dragon, whose cursed branch leads here. The harvest-festival
 * evolution delegates to getDefaultEvolution, while getNextEvolutions repeats the same target by
 * its own lookup.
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
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class MediumZombieDragonRace extends DragonRaceBase {
    /**
     * Cached MediumZombieDragon section, null until getCfg first runs.
     */
    private DragonConfig.MediumZombieDragon cfg;

    public MediumZombieDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Delegates with EASY, then applies the default attribute modifiers that the Difficulty
     * constructor skips.
     */
    public MediumZombieDragonRace() {
        this(Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Loads the section once and keeps it; without a registered DragonConfig, it caches a newly
     * built default section.
     */
    private DragonConfig.MediumZombieDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.MediumZombieDragon : new DragonConfig.MediumZombieDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Fixed target: death dragon, whatever the entity's state.
        return NeoNightmareRaces.DEATH_DRAGON.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return this.getDefaultEvolution(manasRaceInstance, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.DEATH_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Two predecessors are listed, since this race is reached either from the lesser zombie
        // dragon or from a cursed medium dragon.
        return List.of(NeoNightmareRaces.LESSER_ZOMBIE_DRAGON.get(), NeoNightmareRaces.MEDIUM_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // EP alone carries the full weight of 100, with its threshold read from config.
        return Map.of(new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 100F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // A new list on each call, holding only the three base dragon skills plus size condense,
        // with no dragon mode or resistances.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        // Fully qualified because the mod's IntrinsicSkills registry shares a simple name with the
        // imported Tensura class.
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
