/*
 * Targets the anonymous item-slot class ResearcherEnchantingMenu$2 and widens its mayPlace result.
 * The shadowed this$0 field is that class's synthetic reference to the enclosing menu and is used
 * to read the menu's output slot.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets God Gilgamesh weapons into the item slot of {@link ResearcherEnchantingMenu}
 * while the menu's output is empty.
 */
@Mixin(targets = "io.github.manasmods.tensura.menu.ResearcherEnchantingMenu$2", remap = false)
public class ResearcherEnchantingItemSlotGilgameshMixin {
    @Shadow
    @Final
    private ResearcherEnchantingMenu this$0;

    @ModifyReturnValue(
            method = "mayPlace",
            at = @At("RETURN"),
            remap = false
    )
    private boolean trnightmare$allowGodGilgameshWeapons(boolean original, ItemStack stack) {
        // A stack the original check accepted is never refused here; this branch can only turn a
        // refusal into acceptance, and only for God Gilgamesh weapons.
        if (!original && GilgameshGenesisWeaponHelper.isGodGilgameshWeapon(stack)) {
            return this$0.getItemOutput().isEmpty();
        }

        return original;
    }
}
