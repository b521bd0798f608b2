/*
 * Defines the last Majin-aligned step of the line, built on DivineHumanRace with Divine Demonoid
 * stats. Only the previous evolution is overridden, so forward evolutions come from the parent
 * class. Intrinsic skills are the parent's list plus the two demon skills.
 */
package com.github.ixrotro.trnightmare.race.nextgeneration;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.human.DivineHumanRace;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Divine Demonoid — Divine Human's counterpart. Evolves from Demonoid.
 */
public class DivineDemonoidRace extends DivineHumanRace {
    public DivineDemonoidRace() {
        super(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    @Override public RaceConfig.Default getDefaultConfig() { return NextGenerationStats.DIVINE_DEMONOID; }
    @Override public Alignment getAlignment() { return Alignment.MAJIN; }

    /**
     * Demonoid is the only listed predecessor, replacing whatever the parent reports.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(NeoNightmareRaces.DEMONOID.get());
    }

    /**
     * Uses the same skill merge as the other three races of this line.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity owner) {
        return NextGeneration.withDemonSkills(super.getIntrinsicSkills(instance, owner));
    }
}
