/*
 * Defines a race above the divine skeleton race, and this race ends its evolution line. The stats
 * are constants, apart from jump height, which is passed through JumpPowerCompat. The intrinsic
 * skills are three nullifications, and the only predecessor is the divine skeleton race.
 * getNextEvolutions is overridden to return an empty list, so no further race is offered after
 * this one. Evolution requirements are built by a helper from a config EP value read on each call.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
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
    @Override public double getBaseHealth() { return 9000; }
    @Override public double getSpiritualHealthMultiplier() { return 8; }
    @Override public float getPlayerSize() { return 2; }
    @Override public double getBaseAttackDamage() { return 15; }
    @Override public double getBaseAttackSpeed() { return 4; }
    @Override public double getKnockbackResistance() { return 500; }
    /**
     * Jump height uses JumpPowerCompat.defaultPlayer(2.0F) instead of a literal, so its final
     * value depends on that helper.
     */
    @Override public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2.0F); }
    @Override public double getMovementSpeed() { return 0.12f; }
    @Override public double getSprintSpeed() { return 0.45f; }
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // This race gets physical attack nullification in addition to the spiritual and
        // abnormal-condition nullifications that all the races in this package share.
        List<ManasSkill> tensuraSkills = new ArrayList<>();
        tensuraSkills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        tensuraSkills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        tensuraSkills.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        return tensuraSkills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> races = new ArrayList<>();
        // This race has the same predecessor as GrimReaperRace, the divine skeleton id looked up
        // through ManasRaceRegistryCompat. A divine skeleton can therefore reach either race.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_SKELETON.getId()));
        return races;
    }

    @Override
    public @NotNull List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity player) {
        // A fresh empty list replaces whatever the parent would return, which makes this race a
        // terminal point in the evolution tree.
        return new ArrayList<>();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance race, LivingEntity entity) {
        // The EPToDeathGod config value is passed to soulDragonElderMinThenEp at call time. The
        // map it returns is used unchanged as the requirement set.
        return NightmareEvolutionHelper.soulDragonElderMinThenEp(NightmareRacesConfig.INSTANCE.EPToDeathGod.get());
    }

}
