/*
 * Adds two hooks to Tensura's attribute handler. Before an entity's existence data is updated,
 * entity types tagged CHAOTIC or HOLY have both their original and current alignment set to that
 * value, and the data is marked dirty. A second injection into a lambda in the handler's init
 * calls ReprisalCombat.onAutoDodge just before that lambda calls EventResult.interruptFalse().
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.data.NightmareEntityTags;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.handler.AttributeHandler;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AttributeHandler.class, remap = false)
public class AttributeHandlerMixin {

	@Inject(method = "updateEntityExistence", at = @At("HEAD"))
	private static void trnightmare$updateEntityExistence(LivingEntity livingEntity, LevelAccessor world,
			IExistence existence, CallbackInfo ci) {
		if (livingEntity.getType().is(NightmareEntityTags.CHAOTIC)) {
			existence.setOriginalAlignment(Alignment.CHAOS);
			existence.setAlignment(Alignment.CHAOS);
			existence.markDirty();
		}
		// This check is not an else branch and runs after the CHAOTIC one, so a type carrying both
		// tags ends up HOLY.
		if (livingEntity.getType().is(NightmareEntityTags.HOLY)) {
			existence.setOriginalAlignment(Alignment.HOLY);
			existence.setAlignment(Alignment.HOLY);
			existence.markDirty();
		}
	}

	/**
	 * require = 0 lets the mixin apply without error when no matching lambda or interruptFalse
	 * call is found; the reprisal hook then does nothing.
	 */
	@Inject(
		method = "lambda$init$3",
		at = @At(
			value = "INVOKE",
			target = "Ldev/architectury/event/EventResult;interruptFalse()Ldev/architectury/event/EventResult;"
		),
		require = 0
	)
	private static void trnightmare$reprisalDodge(LivingEntity player, DamageSource source, float amount,
			CallbackInfoReturnable<EventResult> cir) {
		// Runs each time the lambda reaches its interruptFalse() call and does not change the
		// result the lambda returns.
		ReprisalCombat.onAutoDodge(player, source, amount);
	}
}
