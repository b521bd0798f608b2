/*
 * Adds heal fatigue to the Instant Regeneration effect through HealFatigue. On each effect tick,
 * the missing health and missing spiritual health are capped as soon as they are first stored.
 * Every heal is recorded before it is applied, and the effect's death-prevention check can be
 * forced to fail. The amplifier, mapped by tier, selects the fatigue tier for the capping and
 * recording paths.
 */
package com.github.ixrotro.trnightmare.mixin.buffbalance;

import com.github.ixrotro.trnightmare.util.HealFatigue;

import io.github.manasmods.tensura.effect.ability.InstantRegenerationEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.effect.EffectStorage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = InstantRegenerationEffect.class, priority = 917, remap = false)
public class InstantRegenerationFatigueMixin {

    /**
     * Runs at the first store to lackedHealth and replaces the stored value with HealFatigue's
     * capped amount. The severance-adjusted max health is passed along.
     */
    @ModifyVariable(method = "applyEffectTick", at = @At(value = "STORE", ordinal = 0), name = "lackedHealth")
    private float trnightmare$capLackedHealth(float lackedHealth, LivingEntity entity, int level) {
        return HealFatigue.capHealth(entity, tier(level), lackedHealth, EffectStorage.getSeveranceMaxHealth(entity));
    }

    /**
     * Same capping for spiritual health, using the entity's MAX_SPIRITUAL_HEALTH attribute value.
     */
    @ModifyVariable(method = "applyEffectTick", at = @At(value = "STORE", ordinal = 0), name = "lackedSHP")
    private double trnightmare$capLackedSpiritual(double lackedSHP, LivingEntity entity, int level) {
        return HealFatigue.capSpiritual(
                entity,
                tier(level),
                lackedSHP,
                entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)
        );
    }

    @Inject(method = "heal", at = @At("HEAD"))
    private void trnightmare$recordHeal(LivingEntity entity, float health, CallbackInfo ci) {
        // heal receives no amplifier, so it is read from the entity's active effect. With no
        // effect present the level defaults to 0, which is the lower tier.
        MobEffectInstance effect = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        int level = effect != null ? effect.getAmplifier() : 0;
        HealFatigue.recordHeal(entity, tier(level), health, EffectStorage.getSeveranceMaxHealth(entity));
    }

    @Inject(method = "canStopDeath", at = @At("HEAD"), cancellable = true)
    private static void trnightmare$fatigueBlocksDeathSave(DamageSource damageSource, LivingEntity livingEntity, CallbackInfoReturnable<Boolean> cir) {
        // When blocksDeathSave is true, canStopDeath is cancelled and returns false. Otherwise the
        // original check runs.
        if (HealFatigue.blocksDeathSave(livingEntity)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Amplifier 0 maps to ULTRASPEED and any amplifier of 1 or more maps to INFINITE. For example,
     * level 2 gives INFINITE.
     */
    private static HealFatigue.Tier tier(int level) {
        return level >= 1 ? HealFatigue.Tier.INFINITE : HealFatigue.Tier.ULTRASPEED;
    }
}
