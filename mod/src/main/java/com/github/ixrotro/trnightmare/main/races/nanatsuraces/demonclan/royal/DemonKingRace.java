/*
 * Supplies a race whose getters return fixed health, spiritual health, size, attack, knockback,
 * jump and speed values, sets the majin, divine and spiritual flags, and hands back a fixed skill
 * set. The stat block goes to the NightmareDefaultRace constructor, while these getters return
 * constants directly. No state is shared between calls, and no call order is needed.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * This class overrides only stats, flags and intrinsic skills. It is the last demon stage: nothing
 * evolves from it.
 */
public class DemonKingRace extends NightmareDefaultRace {

    public DemonKingRace() {
        // The difficulty is fixed here through the NightmareDefaultRace constructor.
        super(ManasRace.Difficulty.EASY, NightmareAttributeStats.DEMON_KING);
    }

    public double getBaseHealth() {
        return 10000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 10.0;
    }

    public double getAdditionalSpiritualHealth() {
        return 100000.0;
    }

    public float getPlayerSize() {
        return 4.0F;
    }

    public double getBaseAttackDamage() {
        return 100.0;
    }

    public double getBaseAttackSpeed() {
        // The float literal widens to double, giving about 5.3000002 rather than exactly 5.3.
        return 5.3F;
    }

    public double getKnockbackResistance() {
        return 500.0;
    }

    public double getJumpHeight() {
        return 1.0;
    }

    public double getMovementSpeed() {
        // Like the attack speed, these float literals widen on return, so movement and sprint
        // speed come back as the nearest float values rather than exactly 0.23 and 0.67.
        return 0.23F;
    }

    public double getSprintSpeed() {
        return 0.67F;
    }

    public boolean isMajin() {
        return true;
    }

    public boolean isDivine() {
        return true;
    }

    public boolean isSpiritual() {
        return true;
    }

    /**
     * Both range getters return null instead of a Pair, so this race gives no aura or magicule
     * range.
     */
    public Pair<Double, Double> getBaseAuraRange() {
        return null;
    }

    public Pair<Double, Double> getBaseMagiculeRange() { return null; }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new ArrayList is built on every call, so each caller gets its own mutable list. Its
        // fourteen entries keep the order in which they are added.
        List<TensuraSkill> list = new ArrayList();
        // Each registry entry is resolved with get() on every call rather than being cached in a
        // field.
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.BLACK_FLAME.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        list.add(IntrinsicSkills.DEMONIC_POWER.get());
        list.add(IntrinsicSkills.DARK_MAGIC_RELEASE.get());
        list.add(IntrinsicSkills.HELLBLAZE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // A fresh empty list is returned each time, so a caller that adds to it changes no other
        // caller's result.
        return new ArrayList<>();
    }
}
