/*
 * Defines a playable race for the Tensura race system. Every stat getter returns a fixed value,
 * the intrinsic skill list holds three skills, and the evolution getters resolve registry entries
 * from three NightmareRaces keys. The default, awakening and harvest-festival getters each return
 * one of the three races listed by getNextEvolutions.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * The stats are constants. The evolution targets are looked up in the race registry on every call
 * and are never cached.
 */
public class SageBeastRace extends Race {
    public SageBeastRace() {
        // Registers the race with EASY difficulty through the Race constructor.
        super(Race.Difficulty.EASY);
    }

    public double getBaseHealth() {
        return 25.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 2.0;
    }

    public float getPlayerSize() {
        return 1.8F;
    }

    public double getBaseAttackDamage() {
        return 2.0;
    }

    public double getBaseAttackSpeed() {
        return 4.0;
    }

    public double getKnockbackResistance() {
        return 5.0;
    }

    public double getJumpHeight() {
        // The jump value is computed by JumpPowerHelper.defaultPlayer from 2.0 rather than given
        // as a literal.
        return JumpPowerHelper.defaultPlayer(2.0);
    }

    public double getMovementSpeed() {
        // This literal is the float 0.12F widened to double, so it is not exactly 0.12.
        return 0.11999999731779099;
    }

    public double getSprintSpeed() {
        // Likewise the float 0.45F widened to double.
        return 0.44999998807907104;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        // The lower and upper bounds are equal, so the aura range has no spread.
        return Pair.of(500.0, 500.0);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        // The upper bound is 15500 - 4500 = 11000 above the lower bound.
        return Pair.of(4500.0, 15500.0);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list is built on each call, so a caller that edits the result does not change
        // what later calls return.
        List<TensuraSkill> list = new ArrayList<>();
        // Each registry object is cast to TensuraSkill before it is added, and the list keeps the
        // order in which the skills are added.
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill)IntrinsicSkills.BEAST_TRANSFORMATION.get());
        list.add((TensuraSkill)CommonSkills.SELF_REGENERATION.get());
        return list;
    }

    public List<Race> getNextEvolutions(Player player) {
        // The three listed evolutions appear in a fixed order.
        List<Race> list = new ArrayList<>();
        list.add((Race)((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.SAINT_SAGE_BEAST));
        list.add((Race)((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DARK_SAGE_BEAST));
        list.add((Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.CALAMITY_SAGE_BEAST));
        return list;
    }

    @Nullable
    public Race getDefaultEvolution(Player player) {
        // Returns the same saint race that getNextEvolutions lists first; the result is marked
        // @Nullable, so callers must handle null.
        return (Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.SAINT_SAGE_BEAST);
    }

    @Nullable
    public Race getAwakeningEvolution(Player player) {
        // Awakening leads to the calamity race, the third entry of getNextEvolutions.
        return (Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.CALAMITY_SAGE_BEAST);
    }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player) {
        // The harvest festival leads to the dark race, the middle entry of getNextEvolutions.
        return (Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DARK_SAGE_BEAST);
    }
}
