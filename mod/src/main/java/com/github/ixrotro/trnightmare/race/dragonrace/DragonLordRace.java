/*
 * Defines a mid-tier dragon race that is reached from two predecessors and evolves into one of
 * three successors. The successor is chosen from the entity's active effects each time it is
 * asked, and the next-evolution and harvest-festival paths both go through that same choice. The
 * EP requirement comes from the DragonLord section of the shared dragon config, cached on first
 * use.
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

/** Dragon Lord — evolves into Vampiric Dragon Lord, Gehenna Dragon or Divine Dragon Lord depending on the entity's effects. */
public class DragonLordRace extends DragonRaceBase {

    private DragonConfig.DragonLord cfg;

    public DragonLordRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public DragonLordRace() {
        this(ManasRace.Difficulty.HARD);
        // Default attribute modifiers are applied here only, not in the difficulty constructor.
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.DragonLord getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // With no registry config, a default section is built and cached, so the registry is
            // not consulted again.
            cfg = full != null ? full.DragonLord : new DragonConfig.DragonLord();
        }
        return cfg;
    }

    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance ins, LivingEntity entity) {
        // Vampiric is checked before Curse, so an entity with Wither, Poison, Regeneration and
        // Curse all active goes to Vampiric Dragon Lord.
        if (hasVampiricInfliction(entity)) return NeoNightmareRaces.VAMPIRIC_DRAGON_LORD.get();
        if (hasCurse(entity)) return NeoNightmareRaces.GEHENNA_DRAGON.get();
        // Reached when neither check holds, including an entity with only two of the three
        // vampiric effects.
        return NeoNightmareRaces.DIVINE_DRAGON_LORD.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance ins, LivingEntity entity) {
        // Harvest festival gives no separate path; it yields the same effect-based choice.
        return getDefaultEvolution(ins, entity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance ins, LivingEntity entity) {
        // The single entry follows the entity's effects at call time, so it can differ between
        // calls.
        return List.of(getDefaultEvolution(ins, entity));
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance ins, LivingEntity entity) {
        return List.of(NeoNightmareRaces.ARCH_DRAGON.get(), NeoNightmareRaces.ELEMENT_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ins, LivingEntity e) {
        // EP alone carries the full weight of 100.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100.0f
        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance ins, LivingEntity e) {
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
