/*
 * Reroutes the Researcher skill's storage actions to a linked Amatsumara when the player has one.
 * For a server player, a key press opens the linked enchanting menu while sneaking and the linked
 * storage otherwise, and openSpatialStorage opens the linked storage. In each of those cases the
 * original method is cancelled; other entities, and players without an Amatsumara, keep the normal
 * behaviour.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraStorageLinkHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.ResearcherSkill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResearcherSkill.class)
public class AmatsumaraCraftsmanRedirectMixin {

	@Inject(method = "onPressed", at = @At("HEAD"), cancellable = true, remap = false)
	private void trnightmare$redirectToAmatsumara(ManasSkillInstance instance, LivingEntity entity,
			int keyNumber, int mode, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player)) {
			return;
		}
		var opt = AmatsumaraStorageLinkHelper.getAmatsumara(entity);
		if (opt.isEmpty()) {
			return;
		}
		var amatsumara = opt.get();
		// keyNumber and mode are never read, so every press is redirected once an Amatsumara is
		// found.
		if (player.isShiftKeyDown()) {
			AmatsumaraStorageLinkHelper.openLinkedEnchanting(player, amatsumara);
		} else {
			AmatsumaraStorageLinkHelper.openLinkedStorage(player, amatsumara);
		}
		ci.cancel();
	}

	@Inject(method = "openSpatialStorage", at = @At("HEAD"), cancellable = true, remap = false)
	private void trnightmare$redirectStorage(LivingEntity entity, ManasSkillInstance instance,
			CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player)) {
			return;
		}
		// The cancel sits inside the lambda, so the original openSpatialStorage still runs when no
		// Amatsumara is present.
		AmatsumaraStorageLinkHelper.getAmatsumara(entity).ifPresent(amatsumara -> {
			AmatsumaraStorageLinkHelper.openLinkedStorage(player, amatsumara);
			ci.cancel();
		});
	}
}
