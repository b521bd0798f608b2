/*
 * Applies nucleation cores from a weapon whenever Tensura's enchantment helper finishes its
 * after-attack or after-damage pass. Both hooks run at RETURN, so Tensura's own effects are
 * already applied. Each hook passes the attacker, target, weapon and damage amount to
 * NucleationCoreHandler.applyFromWeaponStrike. The server level and damage source are not used.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.event.NucleationCoreHandler;

import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TensuraEnchantmentHelper.class)
public class TensuraEnchantmentHelperMixin {

    @Inject(method = "doAdditionalAfterAttack", at = @At("RETURN"), remap = false)
    private static void trnightmare$applyNucleationCoresOnAttack(
            ServerLevel serverLevel, Entity target, LivingEntity attacker, DamageSource source,
            ItemStack weapon, float amount, CallbackInfo ci) {
        // This is called once for every finished after-attack pass.
        NucleationCoreHandler.applyFromWeaponStrike(attacker, target, weapon, amount);
    }

    @Inject(method = "doAdditionalAfterDamage", at = @At("RETURN"), remap = false)
    private static void trnightmare$applyNucleationCoresOnDamage(
            ServerLevel serverLevel, Entity target, LivingEntity attacker, DamageSource source,
            ItemStack weapon, float amount, CallbackInfo ci) {
        // This makes the same call as the after-attack hook, so a strike that goes through both
        // passes reaches the handler twice.
        NucleationCoreHandler.applyFromWeaponStrike(attacker, target, weapon, amount);
    }
}
