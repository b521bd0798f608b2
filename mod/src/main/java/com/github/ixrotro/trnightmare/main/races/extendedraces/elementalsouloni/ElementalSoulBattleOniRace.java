/*
 * Defines an oni race on top of DivineOniRace with fixed body stats and physical attack
 * nullification added to the parent's intrinsic skills. The stat getters and getDefaultConfig
 * supply its configured values. getPreviousEvolutions and getEvolutionRequirements say when a
 * Divine Oni or Divine Fighter may evolve into it, using the shared config entry that its sibling
 * elemental races read.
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
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.ogre.DivineOniRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulBattleOniRace extends DivineOniRace {

    public ElementalSoulBattleOniRace() {
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The parent's default config goes in together with this race, so NightmareRaceStats.of
        // builds the result from both and not from the constants below alone.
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
     * The float literal widens to double, so callers receive about 0.1199999973 rather than
     * exactly 0.12; the sprint speed below widens the same way.
     */
    @Override
    public double getMovementSpeed() { return 0.12f; }

    @Override
    public double getSprintSpeed() { return 0.45f; }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Builds a fresh list holding only physical attack nullification; unlike the two-argument
        // overload it does not start from the parent's skills.
        List<TensuraSkill> intrinsicSkills = new ArrayList<>();
        intrinsicSkills.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        return intrinsicSkills;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Copies the parent's list before adding, so DivineOniRace's intrinsic skills are kept and
        // the list that super returned is left untouched.
        List<ManasSkill> intrinsicSkills = new ArrayList<>(super.getIntrinsicSkills(manasRaceInstance, livingEntity));
        intrinsicSkills.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        return intrinsicSkills;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> races = new ArrayList<>();
        // Entries go through addIfRegistered instead of being added directly, with Divine Oni
        // first and Divine Fighter second.
        ManasRaceRegistryCompat.addIfRegistered(races, TensuraRaces.DIVINE_ONI.getId());
        ManasRaceRegistryCompat.addIfRegistered(races, TensuraRaces.DIVINE_FIGHTER.getId());
        return races;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity player) {
        // Both arguments are ignored and the config value is read on every call, so each previous
        // race gets the same requirements and a changed setting applies at the next check.
        return NightmareEvolutionHelper.elementalSoulOniEpAndItems(NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get());
    }
}
