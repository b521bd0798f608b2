/*
 * Final stage of the dancer branch, extending EarthshakerDancer but cutting off the links that
 * class has. There are no next evolutions, null for the default, awakening and harvest-festival
 * evolutions, and only EARTHSHAKER_DANCER as the previous race. Progress toward this race is base
 * EP measured against a configured threshold, and the requirement list shows one EP entry to
 * match. Stats, intrinsic resistances and earth-favoured spirit odds are set here rather than
 * inherited.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.lover;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class GiantQueen extends EarthshakerDancer{
    public GiantQueen() {
        super();
    }

    @Override
    public double getBaseHealth() {
        return 8500.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 6;
    }

    @Override
    public float getPlayerSize() {
        return 3.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 35;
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
        // As a float widened to double, this returns about 0.11999999731779099, not exactly 0.12.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        list.add(ResistanceSkills.PIERCE_NULLIFICATION.get());
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // The list is empty, so this race ends its line.
        List<Race> list = new ArrayList<>();
        return list;
    }

    /**
     * Overridden so nothing is inherited from EarthshakerDancer, whose previous race is BIG_CUTIE
     * and whose evolutions name this race.
     */
    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.EARTHSHAKER_DANCER));
        return list;
    }

    @Override
    public Race getDefaultEvolution(Player player) {
        // Returning null here and in the two methods below replaces whatever EarthshakerDancer
        // returns, so together with the empty next list no evolution path leads out of this race.
        return null;
    }

    @Override
    public Race getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Base EP times 100 divided by the EPToGiantQueen setting, so 30,000 EP against 120,000
        // gives 25.0. Nothing clamps the result, and because the division is in floating point a
        // setting of 0 gives Infinity instead of throwing.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0 / NightmareRacesConfig.INSTANCE.EPToGiantQueen.get();
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player){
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
        // Earth at GREATER level is fixed at 100, and other earth levels double
        // EarthshakerDancer's chance, so 20 becomes 40. All other elements pass the inherited
        // chance through unchanged.
        if (elemental.equals(MagicElemental.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : super.getElementalSpiritsChance(elemental, level) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }
}
