/*
 * Cuts the experience cost of the Researcher enchanting menu to a quarter when the menu's skill is
 * Amatsumara, by rewriting the value getExperienceCost is about to return.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ResearcherEnchantingMenu.class)
public class AmatsumaraEnchantingMenuMixin {

	@Inject(method = "getExperienceCost", at = @At("RETURN"), cancellable = true, remap = false)
	private void trnightmare$discountAmatsumaraExperience(CallbackInfoReturnable<Integer> cir) {
		ResearcherEnchantingMenu self = (ResearcherEnchantingMenu) (Object) this;
		// The skill counts as Amatsumara if it is an AmatsumaraSkill instance or has the
		// registered Amatsumara's registry name.
		if (!(self.getSkill() instanceof AmatsumaraSkill)
				&& !UltimateSkills.AMATSUMARA.get().getRegistryName().equals(self.getSkill().getRegistryName())) {
			return;
		}
		int cost = cir.getReturnValue();
		// Takes the floor of a quarter and keeps at least 1: a cost of 10 becomes 2, and a cost of
		// 3 gives 0.75, floors to 0 and is raised to 1.
		cir.setReturnValue(Math.max(1, (int) Math.floor(cost * 0.25)));
	}
}
