/*
 * Hooks the anonymous slot class inside ResearcherEnchantingMenu. After that slot's set stores an
 * item, an Amatsumara engraving menu on the server passes the book slot's stack to
 * AmatsumaraSkillEngraveHelper and then rebuilds its list of engravable skills. The shadowed
 * this$0 is the slot's reference to its enclosing menu.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraSkillEngraveHelper;
import com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu;

import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "io.github.manasmods.tensura.menu.ResearcherEnchantingMenu$1", remap = false)
public class AmatsumaraSkillEngravingBookSlotMixin {

	@Shadow
	@Final
	ResearcherEnchantingMenu this$0;

	@Inject(method = "set", at = @At("RETURN"))
	private void trnightmare$stripBookWeaponSkills(ItemStack stack, CallbackInfo ci) {
		// Every ResearcherEnchantingMenu uses this slot class, so the check keeps menus of other
		// skills unaffected.
		if (!(this$0 instanceof AmatsumaraSkillEngravingMenu menu)) {
			return;
		}
		if (this$0.getPlayer().level().isClientSide()) {
			return;
		}
		if (!(this$0.getPlayer() instanceof ServerPlayer player)) {
			return;
		}
		// The stack is read back from item 0 of the book input container, not taken from the set
		// argument; an empty book slot ends the hook without a refresh.
		ItemStack bookStack = this$0.getBookInput().getItem(0);
		if (bookStack.isEmpty()) {
			return;
		}
		AmatsumaraSkillEngraveHelper.onBookSlotChanged(player, menu.getInstance(), bookStack);
		// Runs after the helper has seen the new book, so the rebuilt list reflects its result.
		menu.refreshEngravableSkills();
	}
}
