/*
 * Defines a race that extends DivineHumanRace rather than a slime race, with fixed stats, a
 * spiritual health multiplier of 7 and Absorb Dissolve among its three intrinsic skills. Divine
 * Human is its only listed predecessor. The constructor calls applyDefaultAttributeModifiers, and
 * getDefaultConfig defers to NightmareRaceStats.of with the parent's defaults. The evolution
 * requirement is built from a config EP value.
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

public class ImitationSlimeRace extends DivineHumanRace {

    public ImitationSlimeRace() {
        // The overrides called from this inherited method return constants, so running it before
        // the constructor body ends still sees this race's values.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The parent's defaults are computed first and passed in together with this instance.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 9500.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 7D;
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
        // 0.12f widens to 0.11999999731779099 when returned as a double.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasSkill> list = new ArrayList<ManasSkill>();
        // The list is new on each call, and each cast throws ClassCastException if a registry
        // entry is not a TensuraSkill.
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) IntrinsicSkills.ABSORB_DISSOLVE.get());
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        // Only Divine Human is listed as a predecessor, looked up by id through the compat
        // registry.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        // Both parameters go unused. The configured EP value is read fresh and passed to
        // soulSlimeElderMinThenEp, which builds the whole map.
        return NightmareEvolutionHelper.soulSlimeElderMinThenEp(NightmareRacesConfig.INSTANCE.EPToImitationSlime.get());
    }
}
