/*
 * Defines the entry race of the line, a Majin-aligned HumanRace subclass with HARD difficulty and
 * Lesser Next Generation stats. The default and harvest festival evolutions go to Greater Next
 * Generation, while awakening skips straight to Demonoid. The listed next evolutions are Greater
 * Next Generation and Vampire, and the only predecessor is Human. Intrinsic skills are the human
 * list plus Self-Regeneration and Magic Resistance.
 */
package com.github.ixrotro.trnightmare.race.nextgeneration;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.human.HumanRace;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Lesser Next Generation — Human's counterpart. Gains demonic traits (magic resistance,
 * self-regeneration). Evolves to Greater Next Generation (default and harvest festival),
 * Demonoid (awakening), and can also evolve to Vampire.
 */
public class LesserNextGenerationRace extends HumanRace {
    /**
     * HARD, unlike the EASY used by the three later races of this line.
     */
    public LesserNextGenerationRace() {
        super(ManasRace.Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    @Override public RaceConfig.Default getDefaultConfig() { return NextGenerationStats.LESSER; }
    @Override public Alignment getAlignment() { return Alignment.MAJIN; }

    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return NeoNightmareRaces.GREATER_NEXT_GENERATION.get();
    }
    /**
     * Awakening jumps one stage ahead to Demonoid, even though Demonoid is absent from
     * getNextEvolutions.
     */
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return NeoNightmareRaces.DEMONOID.get();
    }
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return NeoNightmareRaces.GREATER_NEXT_GENERATION.get();
    }
    /**
     * Two entries in this order; Vampire is a Tensura race that is not among NextGeneration.ids.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(NeoNightmareRaces.GREATER_NEXT_GENERATION.get(), TensuraRaces.VAMPIRE.get());
    }
    /**
     * Human is also the race that NextGeneration.counterpart maps to this one.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(TensuraRaces.HUMAN.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity owner) {
        return NextGeneration.withDemonSkills(super.getIntrinsicSkills(instance, owner));
    }
}
