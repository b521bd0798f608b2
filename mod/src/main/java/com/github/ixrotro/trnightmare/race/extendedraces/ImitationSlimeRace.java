/*
 * Defines a race that evolves from the divine human race and extends that race's class. It uses
 * constant stats, with a spiritual health multiplier of 7 against 8 in most of its siblings. Its
 * intrinsic skills are two nullifications plus absorb-dissolve. It links back to the divine human
 * race and takes its evolution requirements from a config-driven helper. It does not override
 * getNextEvolutions, so the forward links come from DivineHumanRace.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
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

    @Override public double getBaseHealth() { return 9500; }
    @Override public double getSpiritualHealthMultiplier() { return 7; }
    @Override public float getPlayerSize() { return 2; }
    @Override public double getBaseAttackDamage() { return 15; }
    @Override public double getBaseAttackSpeed() { return 4; }
    @Override public double getKnockbackResistance() { return 500; }
    /**
     * Jump height is obtained from JumpPowerCompat.defaultPlayer(2.0F) rather than returned as a
     * literal.
     */
    @Override public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2.0F); }
    @Override public double getMovementSpeed() { return 0.12f; }
    @Override public double getSprintSpeed() { return 0.45f; }
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        List<ManasSkill> tensuraSkills = new ArrayList<>();
        tensuraSkills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        tensuraSkills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());

        // ABSORB_DISSOLVE comes from Tensura's IntrinsicSkills registry. It is the one skill here
        // outside the resistance registry.
        tensuraSkills.add(IntrinsicSkills.ABSORB_DISSOLVE.get());
        return tensuraSkills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> races = new ArrayList<>();

        // The predecessor is looked up from the divine human id through the compat registry. The
        // list has one entry.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId()));

        return races;
    }


    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance race, LivingEntity entity) {
        // The EPToImitationSlime config value is read at call time and passed to
        // soulSlimeElderMinThenEp, which builds the returned map.
        return NightmareEvolutionHelper.soulSlimeElderMinThenEp(NightmareRacesConfig.INSTANCE.EPToImitationSlime.get());
    }

}
