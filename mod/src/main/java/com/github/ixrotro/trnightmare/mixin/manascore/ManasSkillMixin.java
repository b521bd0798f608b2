/*
 * Lets a skill's own name lookups return a per-instance name. Both getName and getChatDisplayName
 * ask ManasSkillNameHelper for a name for the current instance, and when one comes back they
 * return it before the original method body runs. SkillInstanceMixin binds that instance in the
 * helper before its display-name calls and clears it afterwards.
 */
package com.github.ixrotro.trnightmare.mixin.manascore;

import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillNameHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkill.class, remap = false)
public class ManasSkillMixin {

	@Inject(at = @At("HEAD"), method = "getName", cancellable = true)
	private void trnightmare$namedManasSkillName(CallbackInfoReturnable<MutableComponent> cir) {
		MutableComponent name = ManasSkillNameHelper.getDisplayNameForCurrentInstance((ManasSkill) (Object) this);
		// A null result leaves the callback alone, so the original method builds its usual name.
		if (name != null) {
			cir.setReturnValue(name);
		}
	}

	@Inject(at = @At("HEAD"), method = "getChatDisplayName", cancellable = true)
	private void trnightmare$namedManasSkillChatDisplay(boolean useBracketsOnDefault, CallbackInfoReturnable<MutableComponent> cir) {
		MutableComponent name = ManasSkillNameHelper.getDisplayNameForCurrentInstance((ManasSkill) (Object) this);
		if (name != null) {
			cir.setReturnValue(name);
		}
	}
}
