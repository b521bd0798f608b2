/*
 * Final giant-king stage, extending GiantElder with its own stats, five intrinsic skills and
 * elemental odds. It replaces the evolution data with an empty next list and an EP-based progress
 * value. Methods not overridden here, such as getPreviousEvolutions and the default, awakening and
 * harvest-festival evolutions, still come from GiantElder.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.king;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class GiantKing extends GiantElder {

    public GiantKing() {
        super();
    }

    @Override
    public double getBaseHealth() {
        return 8000.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }

    @Override
    public float getPlayerSize() {
        return 4.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 28;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5.0;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0);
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
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(UniqueSkills.BERSERKER.get());
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.POISON_NULLIFICATION.get());
        list.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // The list is empty, so no next race is listed from this one.
        List<Race> list = new ArrayList<>();
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Progress is the player's base EP as a percentage of the configured EPToGiantKing
        // threshold: 40,000 EP against 80,000 gives 50.0. The result is not clamped, so 160,000 EP
        // gives 200.0, and the 100.0 factor keeps the division in floating point.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0 / NightmareRacesConfig.INSTANCE.EPToGiantKing.get();
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player){
        // A single entry is built from the ep_requirement key, matching the one EP condition that
        // the percentage above measures.
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        // Earth gets 100 for GREATER spirits and double the inherited chance otherwise, so 12
        // becomes 24. Because the superclass is GiantElder, the inherited figure is whatever that
        // class returns.
        if (elemental.equals(MagicElemental.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : super.getElementalSpiritsChance(elemental, level) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }
}
