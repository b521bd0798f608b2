/*
 * Defines a vampire race on top of DivineVampireRace that is always spiritual, divine and majin
 * and grants three intrinsic skills. In the evolution chain it sits between Divine Vampire and
 * Lord of Darkness. The constructor calls applyDefaultAttributeModifiers, and getDefaultConfig
 * passes this instance with the parent's defaults to NightmareRaceStats.of.
 * getEvolutionRequirements turns a config EP value into the requirement map.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.race.vampire.DivineVampireRace;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class GodVampireRace extends DivineVampireRace {

    public GodVampireRace() {
        // Any getter reached from this inherited call already resolves to the overrides below.
        // They return constants, so being called before construction finishes does not alter them.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // super.getDefaultConfig() is evaluated first, so the parent's defaults exist before
        // NightmareRaceStats.of receives them alongside this instance.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 4500.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 5D;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15.0D;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.0D;
    }

    @Override
    public double getKnockbackResistance() {
        return 500.0D;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2f);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        // 0.45f widens to 0.44999998807907104 as a double, and the movement speed above likewise
        // widens from 0.12f.
        return 0.45f;
    }

    @Override
    public boolean isSpiritual() {
        // This flag and the two below return true for every instance and entity, whatever
        // DivineVampireRace would answer.
        return true;
    }

    @Override
    public boolean isDivine() {
        return true;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasSkill> list = new ArrayList<ManasSkill>();
        // Each cast throws ClassCastException if the registry entry is not a TensuraSkill. A new
        // list is built per call, so callers can change it without affecting later calls.
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) ExtraSkills.BLACK_LIGHTNING.get());
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_VAMPIRE.getId()));
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        // Unlike the Tensura lookups, the Nightmare entry is passed to the registry as it stands,
        // without getId().
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.LORD_OF_DARKNESS));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        // Both parameters are unused. EPToGodVampire is read on each call, so a changed config
        // value takes effect on the next evaluation.
        return NightmareEvolutionHelper.godVampire(NightmareRacesConfig.INSTANCE.EPToGodVampire.get());
    }
}
