/*
 * Gives every player of this race the same constant stats for health, spiritual health, size,
 * attack, knockback resistance, jump and speed, and marks the race divine and spiritual.
 * getIntrinsicSkills and getNextEvolutions each build a fresh list on every call, and the aura and
 * magicule range getters return null.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal;

import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * Standalone race built directly on NightmareDefaultRace. It has its own stats and a fixed set of
 * intrinsic skills, and nothing evolves from it.
 */
public class SupremeBeingRace extends NightmareDefaultRace {
    public SupremeBeingRace() {
        // Passes Difficulty.EASY to the NightmareDefaultRace constructor.
        super(ManasRace.Difficulty.EASY, NightmareAttributeStats.SUPREME_BEING);
    }

    public double getBaseHealth() {
        // None of these getters reads the player or any config, so the values never vary between
        // players or calls.
        return 1000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 10.0;
    }

    public double getAdditionalSpiritualHealth() {
        return 100000.0;
    }

    public float getPlayerSize() {
        return 4.0F;
    }

    public double getBaseAttackDamage() {
        return 100.0;
    }

    public double getBaseAttackSpeed() {
        // 5.300000190734863 is the float 5.3F widened to double, and 0.23F and 0.67F below are
        // widened the same way.
        return 5.300000190734863;
    }

    public double getKnockbackResistance() {
        return 500.0;
    }

    public double getJumpHeight() {
        return 1.0;
    }

    public double getMovementSpeed() {
        return 0.23000000417232513;
    }

    public double getSprintSpeed() {
        return 0.6700000166893005;
    }

    public boolean isDivine() {
        return true;
    }

    public boolean isSpiritual() {
        return true;
    }

    public Pair<Double, Double> getBaseAuraRange() {
            // Both range getters return null rather than a Pair, so a caller that reads a base
            // aura or magicule range from this race gets no bounds to unpack.
            return  null;
    }

    public Pair<Double, Double> getBaseMagiculeRange() {

        return  null;
    }

    /**
     * A new list is built on every call, so a caller that edits it changes no other caller's list.
     * It holds twelve skills: intrinsic, resistance nullifications and extra skills.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList();
        // Each registry entry is resolved with get() at call time and cast to TensuraSkill, and
        // callers receive the skills in the order they are added here.
        list.add((TensuraSkill)IntrinsicSkills.GODDESS_INCARNATION.get());
        list.add((TensuraSkill)IntrinsicSkills.HOLY_MAGIC_RELEASE.get());
        list.add((TensuraSkill) ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add((TensuraSkill) ExtraSkills.INFINITE_REGENERATION.get());
        list.add((TensuraSkill)ExtraSkills.MAGIC_SENSE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // A fresh empty list, so no next evolution is offered, and a caller that adds to it does
        // not affect later calls.
        return new ArrayList<>();
    }
}
