/*
 * Defines a race that follows Divine Human, with fixed stat getters, a new intrinsic skill list
 * per call, Divine Human as sole predecessor and an evolution cost built by
 * NightmareEvolutionHelper from a config EP value. getNextEvolutions is not overridden, so onward
 * evolutions come from DivineHumanRace.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.human.DivineHumanRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

/**
 * Shares DivineHumanRace as both parent and predecessor with ImitationSlimeRace. The two differ in
 * health, spiritual multiplier and intrinsic skills.
 */
public class MirrorDemonoidRace extends DivineHumanRace {

    /**
     * The size, attack, attack speed, knockback, jump and speed values below are the same as those
     * of GrimReaperRace and ImitationSlimeRace.
     */
    @Override public double getBaseHealth() { return 8000; }
    /**
     * 10 is the highest spiritual multiplier in this group, set against 8000 base health.
     */
    @Override public double getSpiritualHealthMultiplier() { return 10; }
    @Override public float getPlayerSize() { return 2; }
    @Override public double getBaseAttackDamage() { return 15; }
    @Override public double getBaseAttackSpeed() { return 4; }
    @Override public double getKnockbackResistance() { return 500; }
    /**
     * Jump height is produced by JumpPowerCompat from 2.0 rather than returned as a raw number, so
     * its final value depends on that helper.
     */
    @Override public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2.0F); }
    @Override public double getMovementSpeed() { return 0.12f; }
    @Override public double getSprintSpeed() { return 0.45f; }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // A new ArrayList is built on each call, so callers may add to or change it without
        // affecting the race.
        List<ManasSkill> tensuraSkills = new ArrayList<>();
        tensuraSkills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        tensuraSkills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());

        // Charm and Possession come after the shared nullifications, and callers receive the list
        // in this order.
        tensuraSkills.add(IntrinsicSkills.CHARM.get());
        tensuraSkills.add(IntrinsicSkills.POSSESSION.get());
        return tensuraSkills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> races = new ArrayList<>();

        // The predecessor is looked up through ManasRaceRegistryCompat from Tensura's DIVINE_HUMAN
        // id at call time, and it is the only entry.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId()));

        return races;
    }

    /**
     * The map's entries and weights, and how the EP value is used, are decided by
     * NightmareEvolutionHelper.mirrorDemonoid.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance race, LivingEntity entity) {
        // Read from config on each call, not stored at construction.
        return NightmareEvolutionHelper.mirrorDemonoid(NightmareRacesConfig.INSTANCE.EPToMirrorDemonoid.get());
    }

}
