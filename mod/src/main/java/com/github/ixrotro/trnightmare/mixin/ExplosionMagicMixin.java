/*
 * Raises ExplosionMagic's charge speed, charge cap, stored power and release clamp when the
 * Raphael helper's conditions hold for the caster. The onHeld hooks shorten the hold interval,
 * swap the 10.0 constant for a helper-computed multiplier, and route tag writes through the
 * helper's power-scale writer. onRelease then lifts its clamp, doubling under chant annulment and
 * adding the breaker bonus. applyCastingVisual uses the same formula for its displayed maximum,
 * but only while the power-scale boost is active. Any shared state lives in the helper and the
 * skill's tag.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.tensura.RaphaelPowerScaleHelper;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.explosion.ExplosionMagic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ExplosionMagic.class, remap = false)
public abstract class ExplosionMagicMixin {

    /**
     * Rewrites the first int local stored in onHeld, and with require = 0 the hook is skipped
     * without error if no such store exists. Under chant annulment the interval drops to a fifth,
     * floored at 1: 12 becomes 2, and 3 becomes max(1, 0) = 1, so it never reaches zero.
     */
    @ModifyVariable(method = "onHeld", at = @At("STORE"), ordinal = 0, require = 0)
    private int trnightmareRaphaelHoldInterval(int baseHoldInterval,
                                               ManasSkillInstance instance,
                                               LivingEntity entity,
                                               int heldTicks,
                                               int mode) {
        if (!RaphaelPowerScaleHelper.isRaphaelChantAnnulment(entity)) {
            return baseHoldInterval;
        }
        return Math.max(1, baseHoldInterval / 5);
    }

    /**
     * Applies to every 10.0 constant in onHeld. The helper receives the configured maximum level
     * for this mode and the original constant, and it decides the multiplier.
     */
    @ModifyExpressionValue(method = "onHeld", at = @At(value = "CONSTANT", args = "doubleValue=10.0d"))
    private double trnightmareRaphaelChargeCapMultiplier(double baseHundred,
                                                           ManasSkillInstance instance,
                                                           LivingEntity entity,
                                                           int heldTicks,
                                                           int mode) {
        double nativeMax = RaphaelPowerScaleHelper.explosionConfiguredMaxLevel(instance, entity, mode);
        return RaphaelPowerScaleHelper.chargeMultiplier(instance, entity, nativeMax, baseHundred);
    }

    /**
     * Redirects every CompoundTag.putInt call in onHeld, so each write goes through the helper
     * whatever its key, with the configured maximum to scale against.
     */
    @Redirect(method = "onHeld", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;putInt(Ljava/lang/String;I)V"))
    private void trnightmareRaphaelPowerScalePut(CompoundTag tag,
                                                 String key,
                                                 int value,
                                                 ManasSkillInstance instance,
                                                 LivingEntity entity,
                                                 int heldTicks,
                                                 int mode) {
        double nativeMax = RaphaelPowerScaleHelper.explosionConfiguredMaxLevel(instance, entity, mode);
        RaphaelPowerScaleHelper.putPowerScale(tag, key, value, instance, entity, nativeMax);
    }

    /**
     * Redirects every Math.min(int, int) call in onRelease. Example: powerLevel 30, maxLevel 10,
     * chant annulment active and breaker bonus 3 give a cap of 10 * 2 + 3 = 23, so 23 is returned.
     * Without annulment and with bonus 0 the cap stays 10.
     */
    @Redirect(method = "onRelease", at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I"))
    private int trnightmareRaphaelReleaseClamp(int powerLevel, int maxLevel,
                                               ManasSkillInstance instance,
                                               LivingEntity entity) {
        int baseCap = RaphaelPowerScaleHelper.isRaphaelChantAnnulment(entity) ? maxLevel * 2 : maxLevel;
        int withBreaker = baseCap + RaphaelPowerScaleHelper.breakerPowerBreakBonus(instance, entity);
        return Math.min(powerLevel, withBreaker);
    }

    /**
     * Rewrites the first double local stored in applyCastingVisual, and only while the power-scale
     * boost is active; otherwise the original value is kept even under chant annulment. It uses
     * the release-clamp formula, so 10.0 becomes 20.0 under annulment, plus the breaker bonus.
     */
    @ModifyVariable(method = "applyCastingVisual", at = @At("STORE"), ordinal = 0)
    private double trnightmareRaphaelDisplayMax(double baseDisplayMax,
                                                ManasSkillInstance instance,
                                                Player player,
                                                int heldTicks,
                                                int mode,
                                                int chantTime) {
        if (!RaphaelPowerScaleHelper.isPowerScaleBoostActive(player)) {
            return baseDisplayMax;
        }
        double max = RaphaelPowerScaleHelper.isRaphaelChantAnnulment(player)
                ? baseDisplayMax * 2.0
                : baseDisplayMax;
        return max + RaphaelPowerScaleHelper.breakerPowerBreakBonus(instance, player);
    }
}
