/*
 * Defines a race that follows Tensura's divine skeleton as an end stage with fixed stats. Each
 * stat getter returns a constant, and getDefaultConfig wraps the parent's default config through
 * NightmareRaceStats. On the evolution side it lists DIVINE_SKELETON as the only predecessor and
 * has no successors. Its requirement is built from the EPToDeathGod config entry.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.race.wight.DivineSkeletonRace;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class DeathGodRace extends DivineSkeletonRace {
    public DeathGodRace() {
        // The stat getters below return constants and use no fields, so they give the same values
        // whether read during construction or later.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Starts from DivineSkeletonRace's default config and passes it, with this race, to
        // NightmareRaceStats.of, whose result is returned.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 9000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8;
    }

    @Override
    public float getPlayerSize() {
        return 2;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 500;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // The float literal is widened to double, so the value returned is the nearest float to
        // 0.12; the sprint speed below works the same way.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    //Intrinsic skills
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // Three nullification skills; the parent race's intrinsic skills are not added, since
        // super is not called.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        return list;
    }

    //Evolution Requirement
    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_SKELETON.getId()));
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity player) {
        // An empty list makes this race an end point with no further evolution.
        return new ArrayList<>();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // This overrides the public requirement method directly, unlike the sage beast stages. The
        // map is built by soulDragonElderMinThenEp from the EPToDeathGod value, read on each call.
        return NightmareEvolutionHelper.soulDragonElderMinThenEp(NightmareRacesConfig.INSTANCE.EPToDeathGod.get());
    }
}
