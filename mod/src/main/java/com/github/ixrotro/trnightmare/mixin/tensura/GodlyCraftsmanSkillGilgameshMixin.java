/*
 * Widens GodlyCraftsmanSkill.isAllowedToCopyEnchantments by OR-ing its result with
 * GilgameshGenesisWeaponHelper.isGodGilgameshWeapon on the same stack.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.ability.skill.unique.GodlyCraftsmanSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets Godly Craftsman copy enchantments from God Gilgamesh weapons.
 */
@Mixin(value = GodlyCraftsmanSkill.class, remap = false)
public class GodlyCraftsmanSkillGilgameshMixin {

    /**
     * A ModifyReturnValue handler may list the target's parameters after the return value, which
     * is how entity and stack arrive here; entity goes unused.
     */
    @ModifyReturnValue(method = "isAllowedToCopyEnchantments", at = @At("RETURN"), remap = false)
    private boolean trnightmare$allowGodGilgameshWeapons(boolean original, LivingEntity entity, ItemStack stack) {
        // Short-circuit OR: the helper runs only when the original said no, so this can grant
        // permission but never revoke it.
        return original || GilgameshGenesisWeaponHelper.isGodGilgameshWeapon(stack);
    }
}
