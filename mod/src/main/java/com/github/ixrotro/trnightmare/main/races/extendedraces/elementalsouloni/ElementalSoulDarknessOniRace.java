/*
 * Defines a darkness oni race on top of DivineOniRace with fixed body stats and darkness attack
 * nullification as its only intrinsic skill. The getters and getDefaultConfig supply its stats.
 * getPreviousEvolutions and getEvolutionRequirements let a Divine Oni or Divine Fighter evolve
 * into it, using the config entry that the other elemental soul oni races share.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni;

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
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulDarknessOniRace extends DivineOniRace {

    public ElementalSoulDarknessOniRace() {
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // NightmareRaceStats.of receives both this race and the parent's default config, and its
        // result replaces the inherited default.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() { return 8000.0; }

    @Override
    public double getSpiritualHealthMultiplier() { return 8.5; }

    @Override
    public float getPlayerSize() { return 2.0f; }

    @Override
    public double getBaseAttackDamage() { return 15.0; }

    @Override
    public double getBaseAttackSpeed() { return 4.0; }

    @Override
    public double getKnockbackResistance() { return 500.0; }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2.0f);
    }

    /**
     * The float literal widens to double, giving about 0.1199999973 instead of exactly 0.12; the
     * sprint speed widens the same way.
     */
    @Override
    public double getMovementSpeed() { return 0.12f; }

    @Override
    public double getSprintSpeed() { return 0.45f; }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // Starts from an empty list rather than the parent's, so the parent's intrinsic skills are
        // not part of this race's set.
        List<ManasSkill> intrinsicSkills = new ArrayList<>();
        intrinsicSkills.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return intrinsicSkills;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> races = new ArrayList<>();
        // Each id is looked up with ManasRaceRegistryCompat.get and the result is added as
        // returned; the list is rebuilt on every call, Divine Oni first.
        races.add(ManasRaceRegistryCompat.get((TensuraRaces.DIVINE_ONI).getId()));
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_FIGHTER.getId()));
        return races;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity player) {
        // The arguments are unused and the config value is fetched on each call, so all previous
        // races share one requirement map built from the current setting.
        return NightmareEvolutionHelper.elementalSoulOniEpAndItems(NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get());
    }
}
