/*
 * Applies the Raphael charge changes to MagicBulletArt's held charge: a shorter hold interval
 * under chant annulment, a helper-computed charge-cap multiplier in place of the 10.0 constant,
 * and power-scaled tag writes. Both cap-related hooks measure against the bullet's configured
 * maximum multiplier, which depends on whether the skill is mastered. The constant swap is sliced
 * to the part of onHeld before the displayClientMessage call, so 10.0 constants after that call
 * keep their value.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.tensura.RaphaelPowerScaleHelper;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.projectile.MagicBulletArt;
import io.github.manasmods.tensura.config.ability.BattlewillConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(value = MagicBulletArt.class, remap = false)
public abstract class MagicBulletArtMixin {

    /**
     * Reads the MagicBullet section of the Battlewill config on each call, with no caching.
     */
    private static BattlewillConfig.MagicBullet mbCfg() {
        return ConfigRegistry.getConfig(BattlewillConfig.class).MagicBullet;
    }

    /**
     * A mastered skill uses maxMultiplierMastered and any other uses maxMultiplier. The result is
     * the native maximum passed to the helper.
     */
    private static double bulletMax(ManasSkillInstance instance, LivingEntity entity) {
        BattlewillConfig.MagicBullet c = mbCfg();
        return instance.isMastered(entity) ? c.maxMultiplierMastered : c.maxMultiplier;
    }

    /**
     * Ordinal 0: first matching INT local (holdTime).
     */
    @ModifyVariable(method = "onHeld", at = @At("STORE"), ordinal = 0, require = 0)
    private int trnightmareRaphaelHoldInterval(int baseHold,
                                               ManasSkillInstance instance,
                                               LivingEntity entity,
                                               int heldTicks,
                                               int mode) {
        if (!RaphaelPowerScaleHelper.isRaphaelChantAnnulment(entity)) {
            return baseHold;
        }
        // Example: a hold of 10 becomes 2, and anything under 5 floors to 1, never 0.
        return Math.max(1, baseHold / 5);
    }

    @ModifyExpressionValue(
            method = "onHeld",
            slice = @Slice(
                    from = @At("HEAD"),
                    to = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;displayClientMessage(Lnet/minecraft/network/chat/Component;Z)V")),
            at = @At(value = "CONSTANT", args = "doubleValue=10.0d"))
    private double trnightmareRaphaelChargeCapMultiplier(double baseHundred,
                                                           ManasSkillInstance instance,
                                                           LivingEntity entity,
                                                           int heldTicks,
                                                           int mode) {
        return RaphaelPowerScaleHelper.chargeMultiplier(
                instance, entity, bulletMax(instance, entity), baseHundred);
    }

    /**
     * Every putInt in onHeld goes through the helper, whatever its key.
     */
    @Redirect(method = "onHeld", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;putInt(Ljava/lang/String;I)V"))
    private void trnightmareRaphaelPowerScalePut(CompoundTag tag,
                                                 String key,
                                                 int value,
                                                 ManasSkillInstance instance,
                                                 LivingEntity entity,
                                                 int heldTicks,
                                                 int mode) {
        RaphaelPowerScaleHelper.putPowerScale(tag, key, value, instance, entity, bulletMax(instance, entity));
    }
}
