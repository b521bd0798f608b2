/*
 * Declares a race with fixed stats on the Tensura Race base, constructed with Difficulty.EASY and
 * reporting itself as spiritual and divine. The stat, aura and magicule getters return constants.
 * The skill getter assembles seven entries from registries on each call. raceAbility inverts a
 * pair of flags on the object from m_150110_ in one step, calls m_6885_ and plays a sound. No
 * fields are kept, so no call order is required.
 */
package com.github.ixrotro.trnightmare.main.races.custom.Origin;

import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AngelDomination extends Race {
    public AngelDomination() {
        super(Difficulty.EASY);
    }

    public double getBaseHealth() {
        return (double)10000.0F;
    }

    public double getSpiritualHealthMultiplier() {
        return (double)30.0F;
    }

    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        return (double)30.0F;
    }

    public double getBaseAttackSpeed() {
        return (double)7.0F;
    }

    public double getKnockbackResistance() {
        return (double)70.0F;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer((double)2.0F);
    }

    public double getMovementSpeed() {
        return (double)0.12F;
    }

    public double getSprintSpeed() {
        return (double)0.45F;
    }

    public boolean isSpiritual() {
        return true;
    }

    public boolean isDivine() { return true; }

    /**
     * Pair.of keeps argument order, so the first element is 2,000,000 and the second 4,500,000;
     * the magicule pair below holds 4,000,000 then 6,500,000.
     */
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of((double)2000000.0F, (double)4500000.0F);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of((double)4000000.0F, (double)6500000.0F);
    }

    /**
     * The list is built anew on every call, and its order follows the add calls. The fully
     * qualified APOTHEOSIS comes from this mod's own IntrinsicSkills, because the imported short
     * name points at Tensura's registry.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList();
        list.add((TensuraSkill)ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add((TensuraSkill)ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill)IntrinsicSkills.POSSESSION.get());
        list.add((TensuraSkill)ExtraSkills.INFINITE_REGENERATION.get());
        list.add((TensuraSkill) com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills.APOTHEOSIS.get());
        return list;
    }

    // Toggles flight for players that are neither spectators nor in creative mode.
    public void raceAbility(Player entity) {
        // When either check at the top is true, nothing runs: no flag changes and no sound.
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();
            // The branch depends only on f_35936_; both branches set f_35936_ and f_35935_ to one
            // shared value, so a true flag makes both false and a false flag makes both true.
            // m_6885_ follows the writes so it reads the updated state, and both branches end with
            // the same sound call.
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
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
