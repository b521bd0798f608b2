/*
 * Defines a race whose stats replace those inherited from EmperorAxolotlKnight with fixed values,
 * such as 9999 base health and 25000 additional spiritual health. It grants a fixed set of
 * nullification and steel skills. It reports evolution progress as base EP measured against a
 * configured threshold, and it raises water spirit chances.
 */
package com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

public class AxolotlSteelSpiritDragon extends EmperorAxolotlKnight {
    @Override
    public double getBaseHealth() {
        return 9999;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 35;
    }

    public double getAdditionalSpiritualHealth() {
        return 25000;
    }

    @Override
    public float getPlayerSize() {
        return 0.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 45;
    }

    @Override
    public double getKnockbackResistance() {
        return 5f;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }


    /**
     * Builds a new list on each call, so changes made to it do not carry into later calls, and the
     * player argument is not read. The first six entries come from the Tensura resistance registry
     * and the last two from this mod's own IntrinsicSkills registry, in that order.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> playerSkills = new ArrayList<>();
        playerSkills.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        playerSkills.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        playerSkills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        playerSkills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        playerSkills.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        playerSkills.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        playerSkills.add(IntrinsicSkills.STEEL_KI_RELEASE.get());
        playerSkills.add(IntrinsicSkills.STEEL_DRAGON_ARMOR.get());
        return playerSkills;
    }

    /**
     * Scales base EP to a percentage of the configured EPToDemonPrince value: 50,000 EP against a
     * threshold of 200,000 gives 25.0. The result is not capped, so EP past the threshold gives
     * more than 100. Because the division is done in double, a threshold of 0 yields Infinity
     * instead of throwing.
     */
    public double getEvolutionPercentage(Player player) {
        return ((double) TensuraPlayerCapability.getBaseEP(player) * 100.0) / (double)((Double) NightmareRacesConfig.INSTANCE.EPToDemonPrince.get()).doubleValue();
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Water spirits at GREATER level are set to 100. Other water levels get twice the parent's
     * chance, so a parent value of 15 becomes 30. Other elements pass through unchanged.
     */
    public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel spiritLevel) {
        if (element.equals(MagicElemental.WATER)) return spiritLevel.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : super.getElementalSpiritsChance(element,spiritLevel)*2;
        else return super.getElementalSpiritsChance(element,spiritLevel);
    }
}
