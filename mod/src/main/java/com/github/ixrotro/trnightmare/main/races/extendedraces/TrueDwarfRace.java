/*
 * Defines a race that evolves only from Divine Dwarf and overrides the Divine Dwarf stats with
 * fixed values. Each stat getter returns a constant, and getDefaultConfig hands this race together
 * with the parent's default config to NightmareRaceStats to build the config. Intrinsic skills and
 * previous evolutions are rebuilt as new lists on each call. The EP needed to evolve comes from
 * the mod's race config.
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
import io.github.manasmods.tensura.race.dwarf.DivineDwarfRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

/**
 * Evolves only from Divine Dwarf. Health, multiplier and the other stats match SlimeDrakeRace
 * exactly.
 */
public class TrueDwarfRace extends DivineDwarfRace {

    public TrueDwarfRace() {
        // The getters return literals and the class has no fields, so they already give their
        // final values when called here, before construction ends.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The parent's default config is built first and passed in as the base; NightmareRaceStats
        // decides which values come from it and which come from this race.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 8000.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8D;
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
        // The value 2f passed here matches the player size returned above.
        return JumpPowerCompat.defaultPlayer(2f);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        // The float literal widens to about 0.449999988 rather than exactly 0.45.
        return 0.45f;
    }

    /**
     * Only the two shared nullification resistances are listed. Unlike the other races here that
     * list skills, no race-specific skill is added.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, final LivingEntity player) {
        // A fresh mutable list each time, so a caller that edits it does not change what later
        // calls return.
        final List<ManasSkill> list = new ArrayList<ManasSkill>();
        // Each cast assumes the registered entry is a TensuraSkill; any other type throws
        // ClassCastException.
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        // The race is looked up in the registry by the Divine Dwarf id on each call, so this is
        // the only source race.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_DWARF.getId()));
        return list;
    }

    /**
     * The extendedEpAndItems helper builds the map from the configured EP value, which is read on
     * every call.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.extendedEpAndItems(NightmareRacesConfig.INSTANCE.EPToTrueDwarf.get());
    }
}
