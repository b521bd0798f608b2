/*
 * Defines a player race built on the divine human race, with fixed combat and movement stats and
 * no intrinsic skills of its own. Divine Human is its only earlier race. Its evolution progress
 * comes from base EP alone, measured against the EPToElementalHybrid config value, with no item
 * requirements. It also forces a guaranteed elemental and raises the odds of summoning flame
 * spirits.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.human.DivineHumanRace;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class ElementalHybridRace extends DivineHumanRace {

    /**
     * The stat overrides from here through the sprint speed return constants and read no player
     * state, so every holder of this race gets the same values.
     */
    @Override
    public double getBaseHealth() {return 10000;}

    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 505;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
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
        return 0.11999999731779099;
    }

    @Override
    public double getSprintSpeed() {
        return 0.44999998807907104;
    }

    /**
     * Returns a new empty list, so this race grants no intrinsic skills through this method.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        List<TensuraSkill> list = new ArrayList<>();
        return list;
    }
    /**
     * The single earlier race is looked up in the Tensura race registry by the Divine Human id,
     * and a new list is built on each call.
     */
    @NotNull
    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_HUMAN.getId()));
        return list;
    }

    @NotNull
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> requirements = new ArrayList<>();
        requirements.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return requirements;
    }

@Override
public double getEvolutionPercentage(Player player) {
    // Base EP as a percentage of the configured target: 30,000 EP against a target of 120,000
    // gives 25. Nothing here caps the result, so EP past the target reports more than 100. No
    // statistics are read, so any Player gets a value, not only a ServerPlayer.
    double ep = (TensuraPlayerCapability.getBaseEP(player) * 100) / NightmareRacesConfig.INSTANCE.EPToElementalHybrid.get();
    return ep;
}

@Override
public boolean hasGuaranteeElemental() {
 return  true;
}



    // Flame spirits are favoured: greater ones are guaranteed, others twice as likely
    @Override
    public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel level) {
            if (element.equals(MagicElemental.FLAME)){
                if (level.equals(SpiritualMagic.SpiritLevel.GREATER)){
                    return 100;
                }else {
                    // The parent chance is doubled with no cap, so a parent value of 30 becomes 60
                    // and any parent value above 50 gives more than 100.
                    return super.getElementalSpiritsChance(element,level) * 2;
                }
            }
        return super.getElementalSpiritsChance(element,level);
    }
}
