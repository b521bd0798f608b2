/*
 * Defines one dragon stage whose evolution getters all name a single next race. Its requirements
 * and default config come from the DeathDragon section of DragonConfig, which getCfg caches
 * lazily. getDefaultConfig and getEvolutionRequirements both read through getCfg, so whichever
 * section the first call picks is used for the object's lifetime. Intrinsic skills are a fixed
 * five-entry list that ignores config. Every method here ignores the owner entity.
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

/**
 * Intermediate-difficulty stage reached from three races: MEDIUM_ZOMBIE_DRAGON, ARCH_DRAGON when
 * cursed, and ELEMENT_DRAGON. Its only path leads to GEHENNA_DRAGON.
 */
public class DeathDragonRace extends DragonRaceBase {

    /**
     * Null until getCfg first runs. If ConfigRegistry later returns a different DragonConfig
     * object, this field still holds the earlier section.
     */
    private DragonConfig.DeathDragon cfg;

    public DeathDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Only the no-arg constructor applies the default attribute modifiers.
     */
    public DeathDragonRace() {
        this(Difficulty.INTERMEDIATE);
        // Runs after the difficulty constructor, so DragonRaceBase is already set up with
        // INTERMEDIATE when the modifiers are applied.
        applyDefaultAttributeModifiers();
    }

    /**
     * Loaded once and cached. If ConfigRegistry has no DragonConfig, a default DeathDragon section
     * is cached instead.
     */
    private DragonConfig.DeathDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.DeathDragon : new DragonConfig.DeathDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity ignored) {
        return NeoNightmareRaces.GEHENNA_DRAGON.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity ignored) {
        // Harvest festival reuses the default path, so GEHENNA_DRAGON is the only outcome.
        return this.getDefaultEvolution(instance, ignored);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity ignored) {
        // Holds only GEHENNA_DRAGON, the same race getDefaultEvolution returns, so the default is
        // always among the listed options; List.of makes it unmodifiable.
        return List.of(NeoNightmareRaces.GEHENNA_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity ignored) {
        // Callers receive the three races in this order, in a list that cannot be modified.
        return List.of(NeoNightmareRaces.MEDIUM_ZOMBIE_DRAGON.get(),
                NeoNightmareRaces.ARCH_DRAGON.get(),
                NeoNightmareRaces.ELEMENT_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity ignored) {
        // EP alone carries the full weight of 100. No item is needed.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 100.0f
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity ignored) {
        // Unlike the arch daemonic stages, this list has no MAGIC_RESISTANCE or DRAGON_POSSESSION.
        // SIZE_CONDENSE alone comes from this mod's registry.
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

}
