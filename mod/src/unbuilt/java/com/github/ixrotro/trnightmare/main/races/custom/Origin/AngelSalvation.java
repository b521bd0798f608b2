/*
 * Defines a player race on top of Race, built from getters that return constant stats and ranges,
 * a freshly built skill list, and a toggle in raceAbility. The getters hold no state. raceAbility
 * reads the current f_35936_ on the object returned by the player's m_150110_() and writes both it
 * and f_35935_ from that reading.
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

public class AngelSalvation extends Race {
    public AngelSalvation() {
        // Hands Difficulty.EASY to Race's constructor. No fields are kept here, so nothing differs
        // between players of this race.
        super(Difficulty.EASY);
    }

    public double getBaseHealth() {
        return 10000.0D;
    }

    public double getSpiritualHealthMultiplier() {
        return 30.0D;
    }

    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        return 30.0D;
    }

    public double getBaseAttackSpeed() {
        return 7.0D;
    }

    public double getKnockbackResistance() {
        return 70.0D;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0D);

    }

    public double getMovementSpeed() {
        // This equals 0.12F widened to double, and the sprint speed below is 0.45F widened to
        // double.
        return 0.11999999731779099D;
    }

    public double getSprintSpeed() {
        return 0.44999998807907104D;
    }

    public boolean isSpiritual() {
        return super.isSpiritual();
    }

    public boolean isDivine() {
        // Returns Race's default unchanged, as isSpiritual above does.
        return super.isDivine();
    }

    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(2000000.0D, 4500000.0D);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(4000000.0D, 6500000.0D);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Each call returns a new seven-entry list, so edits by one caller don't leak into later
        // calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill) ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) IntrinsicSkills.POSSESSION.get());
        list.add((TensuraSkill) ExtraSkills.INFINITE_REGENERATION.get());
        // Written fully qualified since the imported IntrinsicSkills is Tensura's registry.
        // APOTHEOSIS comes from the mod's registry class with the same simple name.
        list.add((TensuraSkill) com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills.APOTHEOSIS.get());
        return list;
    }

    public void raceAbility(Player entity) {
        // Skips the whole toggle, including the sound, whenever m_5833_() or m_7500_() returns
        // true.
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();
            // Both branches write the same new value to f_35936_ and f_35935_, the negation of
            // f_35936_'s old value. For example, false before makes both true. m_6885_() follows
            // the writes, then the same sound call plays.
            if ((entity.m_150110_()).f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                entity.m_6885_();
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }
}
