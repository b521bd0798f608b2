/*
 * Defines a beast-line race with fixed high stats, evolving from either of two registry races
 * under a configured requirement. The stat getters return constants, except jump height, which is
 * handed to JumpPowerCompat. getPreviousEvolutions builds a fresh list on each call by looking up
 * registry entries by id. getEvolutionRequirements hands a config value to
 * NightmareEvolutionHelper, which builds the requirement map.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.beastfolk.DivineBeastRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

/**
 * Reachable from either DIVINE_ONI or DIVINE_FIGHTER. getNextEvolutions is not overridden, so its
 * next races come from DivineBeastRace.
 */
public class ElementalBeastRace extends DivineBeastRace {
    @Override
    public double getBaseHealth() {
        return 10000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }

    @Override
    public float getPlayerSize() {
        return 2;
    }

    @Override
    public double getBaseAttackDamage() {
        // A base attack of 505, far above the 15 used by ChaosElfRace and DeathGodRace.
        // ElementalHybridRace uses the same value.
        return 505;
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
        // Jump height comes from the compat helper given 2, not from a constant like the other
        // stats.
        return JumpPowerCompat.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // The float literal widens to double, so the value returned is about 0.1199999973, not
        // exactly 0.12. The sprint speed below behaves the same way.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    //Intrinsic skills
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // This empty list replaces the parent's, so the race returns no intrinsic skills at all.
        return new ArrayList<>();
    }

    //Evolution Requirement
    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        // A new list is built on each call, so a caller that changes it leaves later results
        // unaffected. DIVINE_ONI is added before DIVINE_FIGHTER.
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_ONI.getId()));
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_FIGHTER.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold is read from config on each call, so the requirement always follows the
        // current config value.
        return NightmareEvolutionHelper.soulElementalElderMinThenEp(NightmareRacesConfig.INSTANCE.EPToGodVampire.get());
    }
}
