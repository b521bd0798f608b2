/*
 * Adds this mod's elemental attributes to Tensura's damage pipeline. After Tensura's elemental
 * boost, non-magic damage is scaled by the attacker's matching boost attribute. After Tensura's
 * resistance attributes, it is cut by the target's matching resistance. The resistance step is
 * also bracketed by ResistanceRebalance calls: beginAttributeLayer at entry and endAttributeLayer
 * at every return.
 */
package com.github.ixrotro.trnightmare.mixin.buffbalance;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.IntegritySoulSkill;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.util.ResistanceRebalance;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.handler.DamagingHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DamagingHandler.class, priority = 917, remap = false)
public class DamagingHandlerMixin {

    /**
     * Runs after Tensura's own boost, so the factor multiplies its result. Only the first matching
     * type applies, checked in the order heat, holy, cold, spiritual, poison, corrosion. 10 heat
     * damage with HEAT_BOOST 1.5 becomes 15, and a value of 1 leaves it unchanged.
     */
    @Inject(method = "applyElementalBoost", at = @At("TAIL"))
    private static void applyNightmareBoost(DamageSource source, Changeable<Float> amount, CallbackInfo ci) {
        Entity sourceEntity = source.getEntity();
        // Sources without a living attacker, such as environmental damage, get no boost.
        if (!(sourceEntity instanceof LivingEntity attacker)) return;
        // Tensura magic damage is left as Tensura's boost step left it.
        if (TensuraDamageHelper.isTensuraMagic(source)) return;
        if (TensuraDamageHelper.isHeat(source)) amount.set(amount.get() * (float) attacker.getAttributeValue(NeoNightmareAttributes.HEAT_BOOST));
        else if (TensuraDamageHelper.isHoly(source)) amount.set(amount.get() * (float) attacker.getAttributeValue(NeoNightmareAttributes.HOLY_BOOST));
        else if (TensuraDamageHelper.isCold(source)) amount.set(amount.get() * (float) attacker.getAttributeValue(NeoNightmareAttributes.COLD_BOOST));
        else if (TensuraDamageHelper.isSpiritual(source)) amount.set(amount.get() * (float) attacker.getAttributeValue(NeoNightmareAttributes.SPIRITUAL_BOOST));
        else if (TensuraDamageHelper.isPoison(source)) amount.set(amount.get() * (float) attacker.getAttributeValue(NeoNightmareAttributes.POISON_BOOST));
        else if (TensuraDamageHelper.isCorrosion(source)) amount.set(amount.get() * (float) attacker.getAttributeValue(NeoNightmareAttributes.CORROSION_BOOST));
    }

    /**
     * Subtracts amount times resistance, so the attribute acts as a fraction: 20 cold damage with
     * COLD_RESISTANCE 0.25 becomes 15, and 1 removes it. Only the first match applies, checked in
     * the order heat, cold, poison, corrosion, spiritual, holy, gravity, which differs from the
     * boost order.
     */
    @Inject(method = "applyResistanceAttributes", at = @At("TAIL"))
    private static void applyResistanceNightmares(LivingEntity target, DamageSource source, Changeable<Float> amount, CallbackInfo ci) {
        if (TensuraDamageHelper.isHeat(source)) amount.set(amount.get() - amount.get() * (float) target.getAttributeValue(NeoNightmareAttributes.HEAT_RESISTANCE));
        else if (TensuraDamageHelper.isCold(source)) amount.set(amount.get() - amount.get() * (float) target.getAttributeValue(NeoNightmareAttributes.COLD_RESISTANCE));
        else if (TensuraDamageHelper.isPoison(source)) amount.set(amount.get() - amount.get() * (float) target.getAttributeValue(NeoNightmareAttributes.POISON_RESISTANCE));
        else if (TensuraDamageHelper.isCorrosion(source)) amount.set(amount.get() - amount.get() * (float) target.getAttributeValue(NeoNightmareAttributes.CORROSION_RESISTANCE));
        else if (TensuraDamageHelper.isSpiritual(source)) amount.set(amount.get() - amount.get() * (float) target.getAttributeValue(NeoNightmareAttributes.SPIRITUAL_RESISTANCE));
        else if (TensuraDamageHelper.isHoly(source)) amount.set(amount.get() - amount.get() * (float) target.getAttributeValue(NeoNightmareAttributes.HOLY_RESISTANCE));
        else if (TensuraDamageHelper.isGravityDamage(source) && !IntegritySoulSkill.bypassesGravityResistance(source)) {
			// Gravity resistance is skipped for sources that IntegritySoulSkill reports as
			// bypassing it.
			amount.set(amount.get() - amount.get() * (float) target.getAttributeValue(NeoNightmareAttributes.GRAVITY_RESISTANCE));
		}
    }

	/**
	 * Hands the source and the still-unresisted amount to beginAttributeLayer before
	 * applyResistanceAttributes runs. This opens the layer that the RETURN injector below closes.
	 */
	@Inject(method = "applyResistanceAttributes", at = @At("HEAD"))
	private static void trnightmare$captureAttributeLayer(LivingEntity target, DamageSource source, Changeable<Float> amount, CallbackInfo ci) {
		ResistanceRebalance.beginAttributeLayer(source, amount);
	}

	/**
	 * A RETURN injection fires before each return in the method, so the layer opened at HEAD is
	 * closed whichever exit is taken.
	 */
	@Inject(method = "applyResistanceAttributes", at = @At("RETURN"))
	private static void trnightmare$clampAttributeLayer(LivingEntity target, DamageSource source, Changeable<Float> amount, CallbackInfo ci) {
		ResistanceRebalance.endAttributeLayer(amount);
	}
}
