/*
 * Defines a shadow dragon race stage that inherits from GreaterShadowDragonRace and replaces its
 * stat getters with fixed numbers. Progress toward this stage is the player's base EP measured
 * against a threshold read from NightmareRacesConfig. Its one listed prior stage is fetched from
 * the Tensura race registry by the GREATER_SHADOW_DRAGON key. Flame spirits get their own odds,
 * and every other element falls through to the parent's chances.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.ShadowDragon;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.NotNull;

public class TyrantShadowDragonRace extends GreaterShadowDragonRace {
    public TyrantShadowDragonRace() {
    }

    public double getBaseHealth() {
        return (double)9500.0F;
    }

    public double getSpiritualHealthMultiplier() {
        return (double)5.0F;
    }

    public float getPlayerSize() {
        return 0.5F;
    }

    public double getBaseAttackDamage() {
        return (double)1.0F;
    }

    public double getBaseAttackSpeed() {
        return (double)4.0F;
    }

    public double getKnockbackResistance() {
        return (double)5.0F;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer((double)2.0F);
    }

    public double getMovementSpeed() {
        // 0.12F is a float widened to double, so the value returned is the float's nearest value,
        // about 0.1199999973, not exactly 0.12; 0.45F below widens the same way.
        return (double)0.12F;
    }

    public double getSprintSpeed() {
        return (double)0.45F;
    }

    /**
     * A new empty list is returned on each call, so this stage contributes no intrinsic skills of
     * its own.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList();
        return list;
    }

    public @NotNull List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<Race>();
        // The registry lookup runs on every call, so the returned entry is whatever is registered
        // under GREATER_SHADOW_DRAGON at that moment.
        list.add((Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.GREATER_SHADOW_DRAGON));
        return list;
    }

    @Override
    public @NotNull List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }

    /**
     * Base EP times 100, divided by the configured threshold: 50,000 EP against a threshold of
     * 200,000 gives 25. The result is not clamped, so EP beyond the threshold yields values above
     * 100.
     */
    public double getEvolutionPercentage(Player player) {
        return TensuraPlayerCapability.getBaseEP(player) * (double)100.0F / (Double) NightmareRacesConfig.INSTANCE.EPToTyrantShadowDragon.get();
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * For FLAME, GREATER level returns 100 outright and any other level returns twice the parent's
     * chance, so a parent value of 15 becomes 30; every other element returns the parent's value
     * unchanged.
     */
    public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel level) {
        if (element.equals(MagicElemental.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? (double)100.0F : (double)2.0F * super.getElementalSpiritsChance(element, level);
        } else {
            return super.getElementalSpiritsChance(element, level);
        }
    }
}
