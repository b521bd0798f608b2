/*
 * Defines a race with two possible predecessors, DEATH_DRAGON and DRAGON_LORD, and one successor,
 * DIVINE_GEHENNA_DRAGON. That successor serves as the default, the Harvest Festival and the listed
 * evolution alike. Its GehennaDragon config section is loaded once by getCfg and supplies both
 * getDefaultConfig and the EP threshold that is the only evolution requirement.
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

public class GehennaDragonRace extends DragonRaceBase {
    /**
     * Holds the section once getCfg has resolved it.
     */
    private DragonConfig.GehennaDragon cfg;

    public GehennaDragonRace(Difficulty difficulty) { super(difficulty); }
    /**
     * Defaults to HARD difficulty and, unlike the other constructor, applies default attribute
     * modifiers.
     */
    public GehennaDragonRace() { this(Difficulty.HARD); applyDefaultAttributeModifiers(); }

    private DragonConfig.GehennaDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // Falls back to a new GehennaDragon default when the registry returns null. That
            // default is then reused on every later call.
            cfg = full != null ? full.GehennaDragon : new DragonConfig.GehennaDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return NeoNightmareRaces.DIVINE_GEHENNA_DRAGON.get(); }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return getDefaultEvolution(instance, entity); }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.DIVINE_GEHENNA_DRAGON.get()); }

    /**
     * Both predecessors are returned as an immutable two-element list, so callers cannot add to
     * it.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.DEATH_DRAGON.get(), NeoNightmareRaces.DRAGON_LORD.get()); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // A single EP requirement with weight 100; no item has to be consumed for this race.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100.0F);
    }

    /**
     * Gives only five skills in a fresh mutable list: the four shared dragon skills and
     * SIZE_CONDENSE.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add((ManasSkill) IntrinsicSkills.DRAGON_MODE.get());
        list.add((ManasSkill) com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
