/*
 * Hooks OgreSwordCannonArt.onHeld in three places for RaphaelPowerScaleHelper: the stored hold
 * interval, the 10.0 charge-cap constant, and each CompoundTag.putInt call. The cap and NBT hooks
 * share a ceiling from maxLevel, which looks up BattlewillConfig on every call. The interval hook
 * depends only on whether Raphael's chant annulment is present, independent of the config.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.tensura.RaphaelPowerScaleHelper;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.projectile.OgreSwordCannonArt;
import io.github.manasmods.tensura.config.ability.BattlewillConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Extends the Raphael power-scale to
 * {@link OgreSwordCannonArt} via {@link RaphaelPowerScaleHelper}.
 */
@Mixin(value = OgreSwordCannonArt.class, remap = false)
public abstract class OgreSwordCannonArtMixin {

    /**
     * Pulls the OgreSwordCannon section from the registered BattlewillConfig on each call, with no
     * cached copy kept.
     */
    private static BattlewillConfig.OgreSwordCannon cfg() {
        return ((BattlewillConfig) (Object) ConfigRegistry.getConfig(BattlewillConfig.class)).OgreSwordCannon;
    }

    /** Configured max multiplier for {@code entity}, mastered or not. */
    private static double maxLevel(ManasSkillInstance skill, LivingEntity entity) {
        // The choice follows isMastered for this exact skill instance and entity, so mastery
        // reached partway through a hold changes the ceiling from the next hook call on.
        BattlewillConfig.OgreSwordCannon c = cfg();
        return skill.isMastered(entity) ? c.maxMultiplierMastered : c.maxMultiplier;
    }

    /**
     * Hold interval. With Raphael's chant annulment it is cut to a fifth (at least 1).
     */
    @ModifyVariable(method = "onHeld", at = @At("STORE"), ordinal = 0, require = 0)
    private int trnightmareRaphaelHoldInterval(int holdTime, ManasSkillInstance skill,
                                               LivingEntity entity, int heldTicks, int liv) {
        // require = 0 keeps the mixin from failing when no int store matches. Integer division
        // applies: a 10-tick interval becomes 2, while 4 becomes 0 and is clamped to 1, so holding
        // never loses its interval entirely.
        if (!RaphaelPowerScaleHelper.isRaphaelChantAnnulment(entity)) return holdTime;
        return Math.max(1, holdTime / 5);
    }

    /**
     * Replaces the 10.0d charge-cap constant in onHeld, limited by the slice to the code
     * before the {@code displayClientMessage} call.
     */
    @ModifyExpressionValue(
            method = "onHeld",
            slice = @Slice(from = @At("HEAD"), to = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;displayClientMessage("
                    + "Lnet/minecraft/network/chat/Component;Z)V")),
            at = @At(value = "CONSTANT", args = "doubleValue=10.0d"))
    private double trnightmareRaphaelChargeCapMultiplier(double ten,
                                                         ManasSkillInstance skill, LivingEntity entity,
                                                         int heldTicks, int liv) {
        // The helper receives the original constant as ten together with the ceiling, and its
        // return replaces the constant only within the slice ending at the message call.
        return RaphaelPowerScaleHelper.chargeMultiplier(skill, entity, maxLevel(skill, entity), ten);
    }

    /** Writes the beam's int NBT values through the power-scale helper. */
    @Redirect(
            method = "onHeld",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;putInt(Ljava/lang/String;I)V"))
    private void trnightmareRaphaelPowerScalePut(CompoundTag tag, String key, int value,
                                                 ManasSkillInstance skill, LivingEntity entity,
                                                 int heldTicks, int liv) {
        // The redirect replaces the original putInt, so the tag only gets the key if the helper
        // writes it; every putInt in onHeld, for any key, goes through here.
        RaphaelPowerScaleHelper.putPowerScale(tag, key, value,
                skill, entity, maxLevel(skill, entity));
    }
}
