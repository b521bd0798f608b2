/*
 * Defines a race on top of DivineSkeletonRace with fixed stats, a spiritual health multiplier of
 * 8, three intrinsic skills and Divine Skeleton as its only predecessor. The constructor calls
 * applyDefaultAttributeModifiers, and getDefaultConfig passes this instance with the parent's
 * defaults to NightmareRaceStats.of. getEvolutionRequirements feeds a config value to
 * NightmareEvolutionHelper.grimReaper.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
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

public class GrimReaperRace extends DivineSkeletonRace {

    public GrimReaperRace() {
        // Getters reached from this call resolve to the overrides here and depend on no instance
        // state, so calling it in the constructor sees their final values.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 8500.0D;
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
        return JumpPowerCompat.defaultPlayer(2f);
    }

    @Override
    public double getMovementSpeed() {
        // Widening 0.12f gives 0.11999999731779099 as a double, and the sprint speed 0.45f widens
        // the same way.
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
        // ExtraSkills here is imported from this mod's own registry package, not Tensura's
        // ExtraSkills class. The cast fails at runtime if the entry is not a TensuraSkill.
        list.add((TensuraSkill) ExtraSkills.FORBIDDEN_KNOWLEDGE.get());
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, final LivingEntity player) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        // Only Divine Skeleton can precede this race, and its id is resolved through the compat
        // registry on each call.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_SKELETON.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        // The requirement ignores both parameters and rereads EPToGrimReaper on each call.
        return NightmareEvolutionHelper.grimReaper(NightmareRacesConfig.INSTANCE.EPToGrimReaper.get());
    }
}
