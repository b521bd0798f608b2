/*
 * Defines a Majin-aligned race built on EnlightenedHumanRace with Greater Next Generation stats,
 * sitting between Lesser Next Generation and Demonoid. The default, awakening and listed
 * evolutions all point to Demonoid. Its intrinsic skills are the parent's list plus
 * Self-Regeneration and Magic Resistance, added via NextGeneration.withDemonSkills.
 */
package com.github.ixrotro.trnightmare.race.nextgeneration;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.human.EnlightenedHumanRace;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Greater Next Generation — Enlightened Human's counterpart. Evolves from Lesser Next Generation
 * and evolves to Demonoid.
 */
public class GreaterNextGenerationRace extends EnlightenedHumanRace {
    public GreaterNextGenerationRace() {
        super(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Max health is Enlightened Human's value plus greaterHealthBonus, or plus 0 when the Next
     * Generation config is null.
     */
    @Override public RaceConfig.Default getDefaultConfig() { return NextGenerationStats.GREATER; }
    @Override public Alignment getAlignment() { return Alignment.MAJIN; }

    /**
     * getHarvestFestivalEvolution is not overridden here, so that path keeps the parent's choice
     * while these overrides steer the others to Demonoid.
     */
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return NeoNightmareRaces.DEMONOID.get();
    }
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return NeoNightmareRaces.DEMONOID.get();
    }
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(NeoNightmareRaces.DEMONOID.get());
    }
    /**
     * Lesser Next Generation is the sole listed predecessor.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(NeoNightmareRaces.LESSER_NEXT_GENERATION.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity owner) {
        return NextGeneration.withDemonSkills(super.getIntrinsicSkills(instance, owner));
    }
}
