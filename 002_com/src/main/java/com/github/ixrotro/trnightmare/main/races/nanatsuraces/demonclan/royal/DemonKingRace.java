package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * This class overrides only stats, flags and intrinsic skills. The evolution methods are inherited
 * from Race.
 */
public class DemonKingRace extends Race {

    public DemonKingRace() {
        // The difficulty is fixed here through the Race constructor.
        super(Race.Difficulty.EASY);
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

    public Pair<Double, Double> getBaseAuraRange() {
        return null;
    }

    public Pair<Double, Double> getBaseMagiculeRange() { return null; }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList();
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
        list.add(UltimateSkills.THE_RULER.get());
        return list;
    }
}
