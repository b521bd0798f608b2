package com.github.ixrotro.trnightmare.util.damage;

import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Void damage helper. Void hits apply HP damage modulated by
 * {@code trnightmare:void_resistance} (100 = immune) and use a source that
 * bypasses dodges and barriers.
 */
public final class VoidDamageHelper {

    /** Re-entrancy guard against recursive void hits while one is being applied. */
    private static final ThreadLocal<Boolean> REENTRANT = ThreadLocal.withInitial(() -> false);

    private VoidDamageHelper() {}

    /**
     * Lets code reached from inside target.hurt tell that a void hit on this thread is in
     * progress.
     */
    public static boolean isReentrant() {
        return REENTRANT.get();
    }

    /**
     * Test whether a damage source is Void. Defined by the
     * {@code trnightmare:void} damage type.
     */
    public static boolean isVoidDamage(DamageSource source) {
        // Matches by damage type, so any source of that type counts however it was built.
        return source.is(NightmareDamageTypes.VOID);
    }

    /**
     * Flag the source as mystic and set Tensura's dodge bypass and a barrier
     * bypass level of at least 10.
     */
    public static DamageSource markAntiSkillBypass(DamageSource source) {
        if (source instanceof NightmareDamageSource rm) {
            // setMystic returns the source to carry forward, and that result replaces the local.
            source = rm.nightmare$setMystic();
        }
        if (source instanceof TensuraDamageSource tds) {
            tds.tensura$setDodgeBypass();
            // Raises the barrier bypass level to at least 10 but never lowers it: 7 becomes 10, 15
            // stays 15.
            tds.tensura$setBarrierBypassLevel(Math.max(tds.tensura$getBarrierBypassLevel(), 10));
        }
        return source;
    }

    public static DamageSource voidSource(LivingEntity attacker, @Nullable LivingEntity indirectAttacker) {
        DamageSource src = TensuraDamageHelper.getAbilityDamageSource(
                com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes.VOID, attacker, null);
        return markAntiSkillBypass(src);
    }

    /** Attribute gate: multiply incoming void damage by {@code 1 - resistance/100}. */
    public static float applyVoidResistance(LivingEntity target, float baseAmount) {
        // Same curve as nuclear. Resistance 40 turns 10 into 6, and 100 or more yields 0.
        if (baseAmount <= 0) return 0;
        double resistance = target.getAttributeValue(NeoNightmareAttributes.VOID_RESISTANCE);
        if (resistance <= 0) return baseAmount;
        float mult = (float) Math.max(0.0, 1.0 - resistance / 100.0);
        return baseAmount * mult;
    }

    /**
     * Apply void damage. The HP hit only applies if the post-resistance amount
     * &gt; 0 and no void hit is already in progress.
     */
    public static boolean hurtWithVoid(LivingEntity target, LivingEntity attacker, float baseAmount) {
        // A void hit started while another is being applied on this thread is dropped and reports
        // false.
        if (REENTRANT.get()) return false;
        float finalAmount = applyVoidResistance(target, baseAmount);
        if (finalAmount <= 0) return false;
        // Set only after the resistance check. The finally block clears it so an exception from
        // hurt cannot leave the guard on.
        REENTRANT.set(true);
        try {
            return target.hurt(voidSource(attacker, attacker), finalAmount);
        } finally {
            REENTRANT.set(false);
        }
    }

    /**
     * Calls {@code hurtWithVoid(...)} for positive amounts.
     */
    public static void dealVoidDamage(LivingEntity target, LivingEntity attacker, double amount) {
        if (amount > 0) {
            // Narrowed to float. Whether the hit landed is not reported.
            hurtWithVoid(target, attacker, (float) amount);
        }
    }

    /**
     * Apply SOUL_SCATTER (spiritual) damage first, then VOID damage.
     *
     * @return the sum of the spiritual and void amounts
     */
    public static float spiritualThenVoid(
            LivingEntity target,
            LivingEntity attacker,
            float spiritualAmount,
            float voidAmount) {
        // The spiritual hit always comes before the void hit. The returned sum is the requested
        // amounts, not what landed after resistance or guards.
        if (spiritualAmount > 0) {
            DamageSource spiritual = TensuraDamageHelper.getAbilityDamageSource(
                    TensuraDamageTypes.SOUL_SCATTER, attacker, null);
            target.hurt(spiritual, spiritualAmount);
        }
        if (voidAmount > 0) {
            hurtWithVoid(target, attacker, voidAmount);
        }
        return spiritualAmount + voidAmount;
    }

    /**
     * Same as {@link #spiritualThenVoid} but the spiritual hit also gets
     * {@link #markAntiSkillBypass}.
     */
    public static float spiritualThenVoidBypassAnti(
            LivingEntity target,
            LivingEntity attacker,
            float spiritualAmount,
            float voidAmount) {
        if (spiritualAmount > 0) {
            DamageSource spiritual = TensuraDamageHelper.getAbilityDamageSource(
                    TensuraDamageTypes.SOUL_SCATTER, attacker, null);
            markAntiSkillBypass(spiritual);
            target.hurt(spiritual, spiritualAmount);
        }
        if (voidAmount > 0) {
            hurtWithVoid(target, attacker, voidAmount);
        }
        return spiritualAmount + voidAmount;
    }

    /**
     * Same as {@link #spiritualThenVoidBypassAnti}, using the source returned by
     * {@link #markAntiSkillBypass} for the spiritual hit.
     */
    public static float spiritualThenVoidBypassesAnti(
            LivingEntity target,
            LivingEntity attacker,
            float spiritualAmount,
            float voidAmount) {
        if (spiritualAmount > 0) {
            // Applies the source returned by markAntiSkillBypass, so a source replaced by
            // setMystic is the one used.
            DamageSource spiritual = markAntiSkillBypass(
                    TensuraDamageHelper.getAbilityDamageSource(
                            TensuraDamageTypes.SOUL_SCATTER, attacker, null));
            target.hurt(spiritual, spiritualAmount);
        }
        if (voidAmount > 0) {
            hurtWithVoid(target, attacker, voidAmount);
        }
        return spiritualAmount + voidAmount;
    }
}
