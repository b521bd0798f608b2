/*
 * Takes over both ResistSkill damage callbacks for sources that NightmareBalance.appliesTo
 * accepts. onBeingDamaged then simply reports true. onTakenDamage hands its work to
 * ResistanceRebalance.applySkillResistance. Other sources run through ResistSkill unchanged.
 */
package com.github.ixrotro.trnightmare.mixin.buffbalance;

import com.github.ixrotro.trnightmare.util.NightmareBalance;
import com.github.ixrotro.trnightmare.util.ResistanceRebalance;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResistSkill.class, priority = 917, remap = false)
public class ResistSkillRebalanceMixin {

	@Inject(method = "onBeingDamaged", at = @At("HEAD"), cancellable = true)
	private void trnightmare$rebalanceBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
			DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
		// Setting a return value cancels the original body, so for matching sources this callback
		// always reports true.
		if (NightmareBalance.appliesTo(source)) cir.setReturnValue(true);
	}

	@Inject(method = "onTakenDamage", at = @At("HEAD"), cancellable = true)
	private void trnightmare$rebalanceTakenDamage(ManasSkillInstance instance, LivingEntity entity,
			DamageSource source, Changeable<Float> amount, CallbackInfoReturnable<Boolean> cir) {
		// A skill with negative mastery keeps the original onTakenDamage even for matching
		// sources.
		if (!NightmareBalance.appliesTo(source) || instance.getMastery() < 0) return;
		// The Changeable amount lets applySkillResistance change the damage in place, and its
		// boolean becomes the callback's result.
		cir.setReturnValue(ResistanceRebalance.applySkillResistance(instance, entity, source, amount));
	}
}
