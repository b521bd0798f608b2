package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.tensura.RaphaelPowerScaleHelper;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.projectile.DarkEightPalmsArt;
import io.github.manasmods.tensura.config.ability.BattlewillConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Dark Eight Palms charging adjusted for Raphael's chant annulment: faster hold
 * interval, scaled charge cap and scaled power values.
 */
@Mixin(value = DarkEightPalmsArt.class, remap = false)
public abstract class DarkEightPalmsArtMixin {

    /**
     * The config is read on every call rather than cached.
     */
    private static double configuredMax() {
        return ConfigRegistry.getConfig(BattlewillConfig.class).DarkEightPalms.maxMultiplier;
    }

    /**
     * Divides the first stored int of {@code onHeld} by five for Raphael chant annulment
     * holders, never going below one. Optional, so a failed match leaves the hold unchanged.
     */
    @ModifyVariable(
            method = "onHeld",
            at = @At("STORE"),
            ordinal = 0,
            require = 0
    )
    private int trnightmareRaphaelHoldInterval(int holdTime, ManasSkillInstance manasSkillInstance, LivingEntity livingEntity, int heldTicks, int mode) {
        if (!RaphaelPowerScaleHelper.isRaphaelChantAnnulment(livingEntity)) return holdTime;
        // For example, 12 becomes 2, and 4 becomes 0, which is raised to 1. The interval therefore
        // never reaches zero.
        return Math.max(1, holdTime / 5);
    }

    /**
     * Replaces the 10.0 constants before the {@code displayClientMessage} call with the
     * Raphael charge multiplier.
     */
    @ModifyExpressionValue(
            method = "onHeld",
            slice = @Slice(
                    from = @At("HEAD"),
                    to = @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/player/Player;displayClientMessage(Lnet/minecraft/network/chat/Component;Z)V")
            ),
            at = @At(value = "CONSTANT", args = "doubleValue=10.0d")
    )
    private double trnightmareRaphaelChargeCapMultiplier(double original, ManasSkillInstance manasSkillInstance, LivingEntity livingEntity, int heldTicks, int mode) {
        // Only 10.0 constants before the message call are replaced, and later ones keep their
        // value. The original value is passed so the helper has it as a fallback.
        return RaphaelPowerScaleHelper.chargeMultiplier(manasSkillInstance, livingEntity, configuredMax(), original);
    }

    /** Routes every {@code putInt} of {@code onHeld} through the Raphael power scale. */
    @Redirect(
            method = "onHeld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;putInt(Ljava/lang/String;I)V"
            )
    )
    private void trnightmareRaphaelPowerScalePut(CompoundTag tag, String key, int value, ManasSkillInstance manasSkillInstance, LivingEntity livingEntity, int heldTicks, int mode) {
        // The original putInt never runs, so the helper is responsible for writing the key.
        // Without that write the tag is left without it.
        RaphaelPowerScaleHelper.putPowerScale(tag, key, value, manasSkillInstance, livingEntity, configuredMax());
    }
}
