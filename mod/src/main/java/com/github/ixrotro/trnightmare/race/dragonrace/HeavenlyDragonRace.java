/*
 * Defines the race following SAINT_DRAGON whose only successor, default or listed, is
 * DIVINE_HEAVENLY_DRAGON. Evolving needs both enough EP and consumed holy essence. Both amounts
 * are read from the HeavenlyDragon section of DragonConfig via getCfg, which also serves
 * getDefaultConfig. Its intrinsic skills add magic resistance, light resistance and a holy magic
 * to the shared dragon set.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.magic.HolyMagics;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class HeavenlyDragonRace extends DragonRaceBase {
    /**
     * Set lazily by getCfg and never cleared.
     */
    private DragonConfig.HeavenlyDragon cfg;

    public HeavenlyDragonRace(Difficulty difficulty) { super(difficulty); }
    /**
     * The no-argument form picks HARD difficulty and then applies default attribute modifiers,
     * which the Difficulty constructor does not do.
     */
    public HeavenlyDragonRace() { this(Difficulty.HARD); applyDefaultAttributeModifiers(); }

    private DragonConfig.HeavenlyDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // If the registry returns null, a default HeavenlyDragon is created here and kept for
            // all later calls.
            cfg = full != null ? full.HeavenlyDragon : new DragonConfig.HeavenlyDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return NeoNightmareRaces.DIVINE_HEAVENLY_DRAGON.get(); }

    /**
     * Delegates to getDefaultEvolution, so the festival evolution is also DIVINE_HEAVENLY_DRAGON.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return getDefaultEvolution(instance, entity); }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.DIVINE_HEAVENLY_DRAGON.get()); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.SAINT_DRAGON.get()); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Weights of 50 and 50 split the total of 100 evenly between EP and holy essence. Both
        // values come from getCfg, which returns the same cached section on each call.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), getCfg().getHolyEssenceRequirement()), 50.0F
        );
    }

    /**
     * Each call builds a new list of eight skills: the four shared dragon skills,
     * MAGIC_RESISTANCE, LIGHT_ATTACK_RESISTANCE, HOLY_LIGHTNING and SIZE_CONDENSE.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add((ManasSkill) IntrinsicSkills.DRAGON_MODE.get());
        list.add((ManasSkill) ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add((ManasSkill) ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        list.add((ManasSkill) HolyMagics.HOLY_LIGHTNING.get());
        list.add((ManasSkill) com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
