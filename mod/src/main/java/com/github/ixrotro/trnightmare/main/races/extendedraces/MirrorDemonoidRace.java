/*
 * Defines a race on DivineHumanRace with fixed stats, a spiritual health multiplier of 10, four
 * intrinsic skills including Charm and Possession, and Divine Human as its sole predecessor. The
 * constructor calls applyDefaultAttributeModifiers, and getDefaultConfig passes this instance and
 * the parent's defaults to NightmareRaceStats.of. getEvolutionRequirements hands a config EP value
 * to mirrorDemonoid.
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
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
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

public class MirrorDemonoidRace extends DivineHumanRace {

    public MirrorDemonoidRace() {
        // Getters reached from this call dispatch to the overrides below even mid-construction.
        // They read no fields, so their values are already final.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The parent's defaults are evaluated first and passed along with this instance.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 8000.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 10D;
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
        // 0.12f widens to 0.11999999731779099 as a double, and 0.45f below widens likewise.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasSkill> list = new ArrayList<ManasSkill>();
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        // Charm and Possession follow the two nullification resistances. The list holds four
        // entries in this order and is rebuilt per call, and a cast throws ClassCastException if
        // an entry is not a TensuraSkill.
        list.add((TensuraSkill) IntrinsicSkills.CHARM.get());
        list.add((TensuraSkill) IntrinsicSkills.POSSESSION.get());
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        // Only Divine Human precedes this race, resolved by id on every call.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        // Both parameters are ignored, so the requirement is the same for every entity.
        // EPToMirrorDemonoid is reread on each call.
        return NightmareEvolutionHelper.mirrorDemonoid(NightmareRacesConfig.INSTANCE.EPToMirrorDemonoid.get());
    }
}
