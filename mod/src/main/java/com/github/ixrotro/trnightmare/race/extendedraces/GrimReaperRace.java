/*
 * Defines a race above the divine skeleton race, which is the same predecessor DeathGodRace uses.
 * It returns constant stats and three intrinsic skills, and its evolution requirements come from a
 * config EP value. It does not override getNextEvolutions, so the forward links are inherited from
 * DivineSkeletonRace. Jump height is left out of the block comment's stat list and is computed
 * through JumpPowerCompat.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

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

public class GrimReaperRace extends DivineSkeletonRace {
    /*
    - 8500 HP
    - Max spiritual HP x8
    - +15 Base Attack Damage
    - +4 Base Attack Speed
    - +500 knockback resistance
    - 0.12f Player Movespeed
    - 0.45f Player Sprintspeed
    - Size 2
     */
    @Override public double getBaseHealth() { return 8500; }
    @Override public double getSpiritualHealthMultiplier() { return 8; }
    @Override public float getPlayerSize() { return 2; }
    @Override public double getBaseAttackDamage() { return 15; }
    @Override public double getBaseAttackSpeed() { return 4; }
    @Override public double getKnockbackResistance() { return 500; }
    /**
     * This value is computed from JumpPowerCompat.defaultPlayer(2.0F) rather than being a literal.
     */
    @Override public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2.0F); }
    @Override public double getMovementSpeed() { return 0.12f; }
    @Override public double getSprintSpeed() { return 0.45f; }
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity p) {
        var skills = new ArrayList<ManasSkill>();

        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        // FORBIDDEN_KNOWLEDGE is taken from the mod's own
        // com.github.ixrotro.trnightmare.registry.ExtraSkills, not from Tensura's ExtraSkills.
        skills.add(ExtraSkills.FORBIDDEN_KNOWLEDGE.get());
        return skills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> races = new ArrayList<>();
        // The single predecessor is the divine skeleton id resolved through
        // ManasRaceRegistryCompat. A new list is built on each call.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_SKELETON.getId()));
        return races;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance race, LivingEntity entity) {
        // EPToGrimReaper is read from the config on each call and passed to grimReaper. Changing
        // the config therefore changes the requirements without a restart of this object.
        return NightmareEvolutionHelper.grimReaper(NightmareRacesConfig.INSTANCE.EPToGrimReaper.get());
    }
}
