/*
 * Defines a Majin-aligned race that reuses HumanSaintRace behavior but uses Demonoid stats and its
 * own evolution links. It comes from Greater Next Generation and leads only to Divine Demonoid.
 * Its intrinsic skills are the parent's list passed through NextGeneration.withDemonSkills. That
 * keeps the human-saint skills and appends Self-Regeneration and Magic Resistance when they are
 * absent.
 */
package com.github.ixrotro.trnightmare.race.nextgeneration;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.human.HumanSaintRace;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Demonoid — Human Saint's counterpart. Evolves from Greater Next Generation and evolves to
 * Divine Demonoid.
 */
public class DemonoidRace extends HumanSaintRace {
    /**
     * The difficulty is set to EASY through the parent constructor, and
     * applyDefaultAttributeModifiers then runs on the finished instance.
     */
    public DemonoidRace() {
        super(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * NextGenerationStats.DEMONOID reads Human Saint's config on each call and adds
     * demonoidHealthBonus to max health.
     */
    @Override public RaceConfig.Default getDefaultConfig() { return NextGenerationStats.DEMONOID; }
    @Override public Alignment getAlignment() { return Alignment.MAJIN; }

    /**
     * The default and awakening paths both give Divine Demonoid, the single entry in the
     * next-evolutions list.
     */
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return NeoNightmareRaces.DIVINE_DEMONOID.get();
    }
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return NeoNightmareRaces.DIVINE_DEMONOID.get();
    }
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(NeoNightmareRaces.DIVINE_DEMONOID.get());
    }
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(NeoNightmareRaces.GREATER_NEXT_GENERATION.get());
    }

    /**
     * withDemonSkills works on a new list, so the parent's list is left unchanged, and each demon
     * skill is added only if missing.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity owner) {
        return NextGeneration.withDemonSkills(super.getIntrinsicSkills(instance, owner));
    }
}
