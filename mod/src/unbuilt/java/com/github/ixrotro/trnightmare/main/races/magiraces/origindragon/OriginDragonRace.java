/*
 * Defines an endgame dragon race with very large health, spiritual health, attack, aura and
 * magicule values, flagged as divine and spiritual and able to fly. Its intrinsic list grants 26
 * skills: paired nullification and resistance skills for six attack kinds, three regeneration
 * tiers, four dragon skills, six unique skills and light transform. raceAbility is the one method
 * with behaviour rather than a fixed value: it flips the player's flight state and plays a sound.
 */
package com.github.ixrotro.trnightmare.main.races.magiraces.origindragon;

import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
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

import org.jetbrains.annotations.NotNull;

public class OriginDragonRace extends Race {
    public OriginDragonRace() {
        super(Difficulty.EASY);
    }

    @Override
    public double getBaseHealth() {
        return 10000.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 10;
    }

    /**
     * A flat amount of spiritual health, kept separate from the multiplier above.
     */
    @Override
    public double getAdditionalSpiritualHealth() {
        return 10000;
    }

    @Override
    public float getPlayerSize() {
        return 3.0F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 100;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 20;
    }

    @Override
    public double getKnockbackResistance() {
        return 500;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // 0.4000000059604645 is the exact double value of the float 0.4F, so this acts as a 0.4
        // speed; the sprint value below is likewise 1.7F widened to double.
        return 0.4000000059604645;
    }

    @Override
    public double getSprintSpeed() {
        return 1.7000000476837158;
    }

    @Override
    public boolean isDivine() {
        return true;
    }

    @Override
    public boolean isSpiritual() {
        return true;
    }

    @NotNull
    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(30000000.0, 35000000.0);
    }

    @NotNull
    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(40000000.0, 45000000.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Each nullification skill is listed together with its matching resistance, so removing
        // one line of a pair still leaves the other skill granted.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(UniqueSkills.ANTI_SKILL.get());
        list.add(UniqueSkills.CREATOR.get());
        list.add(UniqueSkills.ABSOLUTE_SEVERANCE.get());
        list.add(UniqueSkills.UNYIELDING.get());
        list.add(UniqueSkills.INFINITY_PRISON.get());
        list.add(UniqueSkills.GREAT_SAGE.get());
        list.add(IntrinsicSkills.LIGHT_TRANSFORM.get());
        return list;
    }

    /**
     * Returns true unconditionally, which fits the flight toggle in raceAbility.
     */
    public boolean canFly() {
        return true;
    }

    // Toggles flight for players that are neither spectating nor in creative mode.
    public void raceAbility(Player entity) {
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();
            // The first ability flag decides the direction of the toggle. Both flags are then set
            // to the same new value, so if they ever differ, the first one wins.
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                // The same update call follows each change. The same sound, at the player's
                // position, is played for switching on and for switching off.
                entity.m_6885_();
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_144159_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_144159_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

        }
    }
}
