package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a caster can pay the blood price of a technique, and takes it, applying the
 * creative/spectator exemption, the kill gate and the reentrancy counter.
 */
public final class BloodCost {

    public static final String TOO_WEAK = "trnightmare.magic.blood_technique.too_weak";

    /**
     * A depth counter, not a flag, so nested payments stay counted. It is static, so it is shared
     * by every caster.
     */
    private static int paying;

    private BloodCost() {}

    /** Creative and spectator players never pay. */
    public static boolean exempt(LivingEntity entity) {
        return entity instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    /** Whether a price is allowed to drop the caster's health to 0. */
    public static boolean canKill() {
        return NightmareBloodTechniqueConfig.get().General.healthCostCanKill;
    }

    public static boolean canPay(LivingEntity entity, float health) {
        return canPay(entity, health, canKill());
    }

    /** Checks affordability against the given kill-gate value. */
    public static boolean canPay(LivingEntity entity, float health, boolean canKill) {
        // A zero or negative price, an exempt caster, or kill being allowed always counts as
        // affordable.
        if (health <= 0.0F || exempt(entity) || canKill) return true;
        // The caster must keep more than 1 health above the price. With 10 health, a price of 8
        // passes (10 > 9) and a price of 9 fails.
        return entity.getHealth() > health + 1.0F;
    }

    /** Takes {@code health} damage from the caster if they can afford it, and messages them if not. */
    public static boolean pay(LivingEntity entity, float health) {
        return pay(entity, health, canKill(), TOO_WEAK);
    }

    /**
     * Takes {@code health} damage from the caster if they can afford it. Returns whether the payment
     * went through. {@code failKey} is the "too weak" message, and {@code null} suppresses it entirely.
     */
    public static boolean pay(LivingEntity entity, float health, boolean canKill, @Nullable String failKey) {
        if (!canPay(entity, health, canKill)) {
            if (failKey != null && entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(failKey).withStyle(ChatFormatting.DARK_RED), true);
            }
            return false;
        }
        // Exempt casters and the client report success without taking any damage.
        if (health <= 0.0F || exempt(entity) || entity.level().isClientSide()) return true;
        paying++;
        try {
            // Resets invulnerability frames so the price lands even right after other damage.
            entity.invulnerableTime = 0;
            entity.hurt(source(entity), health);
        } finally {
            paying--;
        }
        return true;
    }

    public static DamageSource source(LivingEntity entity) {
        return entity.damageSources().source(TensuraDamageTypes.BLOOD_DRAIN);
    }

    /** Whether a blood price is currently being paid. */
    public static boolean paying() {
        return paying > 0;
    }
}
