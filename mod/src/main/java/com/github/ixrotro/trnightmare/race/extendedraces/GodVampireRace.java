/*
 * Defines a race above the divine vampire race that also leads further to a lord-of-darkness race.
 * It returns fixed stats and marks itself spiritual, divine and majin by returning true from all
 * three flags. Its intrinsic skills mix two shared nullifications with a Tensura extra skill. It
 * links back to the divine vampire race and forward to NightmareRaces.LORD_OF_DARKNESS. Each call
 * to the evolution methods looks the races up again through the registry compat layer and returns
 * them in a new list.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.race.vampire.DivineVampireRace;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class GodVampireRace extends DivineVampireRace {

    @Override public double getBaseHealth() { return 4500; }
    @Override public double getSpiritualHealthMultiplier() { return 5; }
    @Override public float getPlayerSize() { return 2; }
    @Override public double getBaseAttackDamage() { return 15; }
    @Override public double getBaseAttackSpeed() { return 4; }
    @Override public double getKnockbackResistance() { return 500; }
    /**
     * Jump height is not a literal; it is derived from JumpPowerCompat.defaultPlayer(2.0F).
     */
    @Override public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2.0F); }
    @Override public double getMovementSpeed() { return 0.12f; }
    @Override public double getSprintSpeed() { return 0.45f; }
    /**
     * These three flags are hard-coded to true, so this race reports itself as spiritual, divine
     * and majin whatever its parent class would report.
     */
    @Override public boolean isSpiritual() { return true; }
    @Override public boolean isDivine() { return true; }
    @Override public boolean isMajin() { return true; }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity p) {
        var skills = new ArrayList<ManasSkill>();

        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        // BLACK_LIGHTNING comes from Tensura's own ExtraSkills registry. GrimReaperRace imports a
        // different ExtraSkills class with the same name.
        skills.add(ExtraSkills.BLACK_LIGHTNING.get());
        return skills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        var list = new ArrayList<ManasRace>();
        // The predecessor is resolved from the divine vampire id via getId(), the same pattern the
        // other races here use for Tensura races.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_VAMPIRE.getId()));
        return list;
    }

    @Override
    public @NotNull List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity player) {
        var list = new ArrayList<ManasRace>();
        // The constant from the mod's own NightmareRaces is passed straight to the lookup, without
        // the .getId() call used for Tensura races. This list contains exactly one entry.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.LORD_OF_DARKNESS));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance race, LivingEntity entity) {
        // The EPToGodVampire config value is read on every call and handed to godVampire, which
        // builds the requirement map.
        return NightmareEvolutionHelper.godVampire(NightmareRacesConfig.INSTANCE.EPToGodVampire.get());
    }
}
