/*
 * Records a Godly Craftsman engraving when a server player who has that unique skill finalizes an
 * enchantment in the researcher enchanting menu. A HEAD hook on handleFinalizeEnchantment takes a
 * snapshot of the input item and its enchantments. A RETURN hook compares the output item with
 * that snapshot and calls GodlyCraftsmanEngraveTracker only if something changed. The two unique
 * fields carry state between the two hooks of one finalize call. Both hooks reset the fields on
 * every early exit, and the RETURN hook also resets them on its last line.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.amatsumara.GodlyCraftsmanEngraveTracker;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResearcherEnchantingMenu.class)
public class ResearcherEnchantingMenuMixin {
    /**
     * Snapshot of the input's enchantments, taken at HEAD and read at RETURN. It holds EMPTY
     * whenever no finalize is being tracked.
     */
    @Unique
    private ItemEnchantments trnightmare$preFinalizeEnchants = ItemEnchantments.EMPTY;

    @Unique
    private ItemStack trnightmare$preFinalizeItem = ItemStack.EMPTY;

    @Inject(method = "handleFinalizeEnchantment", at = @At("HEAD"), remap = false)
    private void trnightmare$capturePreFinalizeState(CallbackInfo ci) {
        ResearcherEnchantingMenu menu = (ResearcherEnchantingMenu)(Object)this;
        if (!trnightmare$shouldTrack(menu)) {
            this.trnightmare$clearFinalizeCapture();
            return;
        }
        ItemStack stack = menu.getItemInput().getItem(0);
        if (stack.isEmpty()) {
            this.trnightmare$clearFinalizeCapture();
            return;
        }
        // The input is copied because finalizing may change or move the original stack before the
        // RETURN hook reads the snapshot.
        this.trnightmare$preFinalizeItem = stack.copy();
        this.trnightmare$preFinalizeEnchants = stack.getEnchantments();
    }

    @Inject(method = "handleFinalizeEnchantment", at = @At("RETURN"), remap = false)
    private void trnightmare$trackGodlyCraftsmanEngrave(CallbackInfo ci) {
        ResearcherEnchantingMenu menu = (ResearcherEnchantingMenu)(Object)this;
        if (!trnightmare$shouldTrack(menu) || this.trnightmare$preFinalizeItem.isEmpty()) {
            this.trnightmare$clearFinalizeCapture();
            return;
        }
        // This repeats the check in shouldTrack so that the pattern binds a typed ServerPlayer for
        // the record call.
        if (!(menu.getPlayer() instanceof ServerPlayer player)) {
            this.trnightmare$clearFinalizeCapture();
            return;
        }
        // Finalizing counts as done only when it has emptied the input slot. If the item is still
        // in the input, nothing is recorded.
        if (!menu.getItemInput().isEmpty()) {
            this.trnightmare$clearFinalizeCapture();
            return;
        }
        ItemStack stack = menu.getItemOutput().getItem(0);
        if (stack.isEmpty()) {
            this.trnightmare$clearFinalizeCapture();
            return;
        }
        ItemEnchantments postEnchants = stack.getEnchantments();
        // If both the enchantments and the item with its components are unchanged, nothing was
        // engraved and no record is made.
        if (postEnchants.equals(this.trnightmare$preFinalizeEnchants)
                && ItemStack.isSameItemSameComponents(stack, this.trnightmare$preFinalizeItem)) {
            this.trnightmare$clearFinalizeCapture();
            return;
        }
        GodlyCraftsmanEngraveTracker.record(player, stack);
        this.trnightmare$clearFinalizeCapture();
    }

    @Unique
    private static boolean trnightmare$shouldTrack(ResearcherEnchantingMenu menu) {
        // Only server-side players who have learned GODLY_CRAFTSMAN are tracked. Any other menu
        // owner gives false, so both hooks clear their capture and stop.
        if (menu.getPlayer() instanceof ServerPlayer sp) {
            return SkillAPI.getSkillsFrom(sp).getSkill((ManasSkill) UniqueSkills.GODLY_CRAFTSMAN.get()).isPresent();
        }
        return false;
    }

    @Unique
    private void trnightmare$clearFinalizeCapture() {
        this.trnightmare$preFinalizeEnchants = ItemEnchantments.EMPTY;
        this.trnightmare$preFinalizeItem = ItemStack.EMPTY;
    }
}
