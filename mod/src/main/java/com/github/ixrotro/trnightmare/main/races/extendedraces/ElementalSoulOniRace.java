/*
 * Defines a race on top of DivineOniRace with fixed stats, no intrinsic skills and two possible
 * predecessors. The constructor calls the inherited applyDefaultAttributeModifiers.
 * getDefaultConfig hands this instance and the parent's defaults to NightmareRaceStats.of. The
 * evolution requirement is rebuilt from NightmareRacesConfig on each call.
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
import io.github.manasmods.tensura.race.ogre.DivineOniRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulOniRace extends DivineOniRace {

    public ElementalSoulOniRace() {
        // Any overridden getter reached from here already dispatches to this class. They read no
        // fields, so running during construction cannot change the values they return.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 10000.0D;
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
        return 505.0D;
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
        // The float literal widens to double, which gives 0.11999999731779099 rather than exactly
        // 0.12.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, final LivingEntity player) {
        // A fresh empty list replaces DivineOniRace's own intrinsic skills entirely.
        return new ArrayList<ManasSkill>();
    }

    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        // Either Divine Oni or Divine Fighter may precede this race, in this order, and both are
        // looked up by id on every call.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_ONI.getId()));
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_FIGHTER.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        // Both parameters are unused, so every entity gets the same requirement map, built by
        // epOnly from the current config value.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get());
    }
}
