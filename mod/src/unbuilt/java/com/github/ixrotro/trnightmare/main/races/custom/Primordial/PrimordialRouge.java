/*
 * Defines a playable race as a subclass of Race, with every stat getter returning a fixed
 * constant. getIntrinsicSkills builds this race's skill list, and raceAbility flips two flags on
 * the acting player. The class keeps no state, so each getter gives the same value on every call.
 * Its stats and skills match PrimordialVert except for the unique skill, which is PRIDE here.
 */
package com.github.ixrotro.trnightmare.main.races.custom.Primordial;

import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PrimordialRouge extends Race {
    public PrimordialRouge() {
        // Difficulty EASY is the only argument passed up to Race.
        super(Race.Difficulty.EASY);
    }

    public double getBaseHealth() {
        return 10000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 30.0;
    }

    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        return 30.0;
    }

    public double getBaseAttackSpeed() {
        return 7.0;
    }

    public double getKnockbackResistance() {
        return 70.0;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0);
    }

    public double getMovementSpeed() {
        // 0.11999999731779099 is the float 0.12F widened to double; the sprint speed below is
        // 0.45F widened the same way.
        return 0.11999999731779099;
    }

    public double getSprintSpeed() {
        return 0.44999998807907104;
    }

    public boolean isDivine() {
        return true;
    }

    public boolean isMajin() {
        return true;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        // The pair holds 2,000,000 first and 4,500,000 second; the magicule pair below is
        // 2,000,000 higher at both ends.
        return Pair.of(2000000.0, 4500000.0);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(4000000.0, 6500000.0);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new ArrayList is built on each call, so changing the returned list does not affect
        // later calls. The player argument is never read, so every player gets the same eight
        // skills in this order.
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill)ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill)IntrinsicSkills.POSSESSION.get());
        list.add((TensuraSkill) ExtraSkills.INFINITE_REGENERATION.get());
        list.add((TensuraSkill)UniqueSkills.PRIDE.get());
        // The full package name is needed because the simple name IntrinsicSkills is already
        // imported for the Tensura registry used for POSSESSION.
        list.add((TensuraSkill) com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills.DEATHMAN.get());
        return list;
    }

    public void raceAbility(Player entity) {
        // Nothing happens when either m_5833_ or m_7500_ returns true.
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();
            // The two branches differ only in the value written, so this works as a toggle driven
            // by f_35936_ alone. The old value of f_35935_ is never read, so a state of f_35936_
            // false and f_35935_ true ends with both true.
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                // m_6885_ runs only after both flags are written, and is followed by the sound
                // call at the player's coordinates.
                entity.m_6885_();
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }
}
