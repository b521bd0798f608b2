/*
 * Defines the entry harpy race, a Race at Difficulty.INTERMEDIATE from which HighHarpyRace and,
 * through it, HarpyKnightRace inherit. It supplies the base stats, a jump height through
 * JumpPowerHelper, and aura and magicule ranges as pairs. Every evolution path it declares points
 * to HIGH_HARPY. raceAbility flips two player flags together and plays a sound, and both
 * subclasses repeat this same body.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.harpy;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class LesserHarpyRace extends Race {

    public LesserHarpyRace() {
        // Difficulty is only set here; the subclasses call no other constructor, so they keep
        // INTERMEDIATE.
        super(Difficulty.INTERMEDIATE);
    }

    @Override
    public double getBaseHealth() {
        return 35f;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 1.5F;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1.7F;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4f;
    }

    @Override
    public double getKnockbackResistance() {
        return 5F;
    }

    @Override
    public double getJumpHeight() {
        // Passes 2 to JumpPowerHelper.defaultPlayer, and the subclasses inherit the result
        // unchanged.
        return JumpPowerHelper.defaultPlayer(2f);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        // The first value is lower than the second. Both stages above inherit this pair without
        // change.
        return Pair.of(5500d, 15500d);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        // The same upper bound as the aura pair, with a higher lower bound of 12500.
        return Pair.of(12500d, 15500d);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, so callers may change it without touching later
        // results.
        List<TensuraSkill> list = new ArrayList<>();

        list.add(ExtraSkills.MAGIC_JAMMING.get());
        list.add(IntrinsicSkills.WIND_TRANSFORM.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());

        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // Next, default, awakening and harvest festival all look up the same HIGH_HARPY key.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_HARPY));
        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_HARPY);
    }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_HARPY);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_HARPY);
    }

    @Override
    public void raceAbility(Player entity) {
        // When either m_5833_ or m_7500_ is true, the method returns before reading the level.
        if (entity.m_5833_() || entity.m_7500_()){return;}
        Level world = entity.m_9236_();
        // A true f_35936_ clears both flags; otherwise both are set. This keeps f_35935_ equal to
        // f_35936_ after each call.
        if (entity.m_150110_().f_35936_) {
            entity.m_150110_().f_35936_ = false;
            entity.m_150110_().f_35935_ = false;
            entity.m_6885_();
            // The sound plays at the player's coordinates with a null first argument, the same in
            // both branches.
            world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1f, 1.0F);
        } else {
            entity.m_150110_().f_35936_ = true;
            entity.m_150110_().f_35935_ = true;
            entity.m_6885_();
            world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1f, 1.0F);
        }
    }
}
