/*
 * Applies the nightmare rebalance to resistance and nullification skills and bounds how far the
 * attribute step may change damage. Each resist skill's hook calls applySkillResistance. Only the
 * single strongest reduction among the entity's active resist skills is applied, and a per-entity
 * cache keyed on the damage holder stops later skills from applying it again. beginAttributeLayer
 * and endAttributeLayer must be called as a pair around the attribute step, because they share one
 * static slot.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.config.mechanic.NightmareBalanceConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Centralized nightmare resistance and nullification reductions.
 */
public final class ResistanceRebalance {

    private ResistanceRebalance() {}

    /**
     * Weak keys let entities be collected. The stored Changeable object identifies the damage
     * event that was last handled for each entity.
     */
    private static final Map<LivingEntity, Changeable<Float>> HANDLED = new WeakHashMap<>();
    private static final Map<LivingEntity, Boolean> HANDLED_RESULT = new WeakHashMap<>();

    /** @return false when the damage is fully negated, true otherwise; repeated calls for the same amount reuse the first result */
    public static boolean applySkillResistance(ManasSkillInstance instance, LivingEntity self,
                                               DamageSource source, Changeable<Float> amount) {
        // An untoggled skill neither reduces damage nor fills the cache, so a later toggled skill
        // still gets to apply the reduction.
        if (!instance.isToggled()) return true;

        // This is an identity check. When two resist skills receive the same Changeable, the first
        // call reduces damage 10 to 5 at a 0.5 reduction and caches true, and the second call
        // returns true and leaves 5.
        if (HANDLED.get(self) == amount) return HANDLED_RESULT.getOrDefault(self, true);

        double reduction = strongestReduction(self, source);
        boolean result = true;
        // Full negation reports false and leaves the amount unchanged.
        if (reduction >= 1.0) {
            result = false;
        } else if (reduction > 0.0) {
            amount.set((float) (amount.get() * (1.0 - reduction)));
        }
        HANDLED.put(self, amount);
        HANDLED_RESULT.put(self, result);
        return result;
    }

    /** Highest single reduction among active resist skills (never stacked). */
    private static double strongestReduction(LivingEntity self, DamageSource source) {
        double strongest = 0.0;
        // A snapshot copy is iterated instead of the live learned-skill collection.
        for (ManasSkillInstance learned : List.copyOf(SkillAPI.getSkillsFrom(self).getLearnedSkills())) {
            if (!(learned.getSkill() instanceof ResistSkill resist)) continue;
            // Skills with negative mastery or that are untoggled are skipped.
            if (learned.getMastery() < 0.0D || !learned.isToggled()) continue;
            if (!resist.isDamageResisted(self, source, learned)) continue;
            strongest = Math.max(strongest, reductionFor(resist, self, source));
        }
        return strongest;
    }

    private static double reductionFor(ResistSkill resist, LivingEntity self, DamageSource source) {
        NightmareBalanceConfig.Resistances cfg = NightmareBalance.resistances();
        // A nullification skill gives no reduction when nullification is bypassed. When only
        // resistance is bypassed, it drops to the resistance reduction; otherwise it uses the full
        // nullification reduction.
        if (resist.getResistType() == ResistSkill.ResistType.NULLIFICATION) {
            if (resist.isNullificationBypass(source)) return 0.0;
            boolean resistanceBypassed = resist.isResistanceBypass(source);
            // When nullification is disabled in the world, a nullification skill acts as a
            // resistance only if the config allows it and resistance is not bypassed; otherwise it
            // gives 0.
            if (ResistSkill.isNullificationDisabled(self.level())) {
                return cfg.disabledNullificationActsAsResistance && !resistanceBypassed
                        ? cfg.resistanceReduction : 0.0;
            }
            return resistanceBypassed ? cfg.resistanceReduction : cfg.nullificationReduction;
        }
        return resist.isResistanceBypass(source) ? 0.0 : cfg.resistanceReduction;
    }

    // Amount entering the attribute layer; the layer's result is clamped relative to it.
    private static Float attributeLayerInput;

    /**
     * The input is stored only when the rebalance applies to this source; otherwise it is null,
     * and the end step does nothing.
     */
    public static void beginAttributeLayer(DamageSource source, Changeable<Float> amount) {
        attributeLayerInput = NightmareBalance.appliesTo(source) ? amount.get() : null;
    }

    public static void endAttributeLayer(Changeable<Float> amount) {
        Float input = attributeLayerInput;
        attributeLayerInput = null;
        // The slot is cleared before any early return, so a stale input never clamps a later,
        // unrelated event.
        if (input == null || input <= 0.0f || !NightmareBalance.enabled()) return;

        NightmareBalanceConfig.Resistances cfg = NightmareBalance.resistances();
        // For example, with input 10, reduction cap 0.6 and amplification cap 0.5, the floor is 4
        // and the ceiling is 15, so 2 becomes 4 and 20 becomes 15. The reduction cap is clamped to
        // 0–1 and the amplification cap to at least 0.
        float floor = (float) (input * (1.0 - Math.min(1.0, Math.max(0.0, cfg.attributeReductionCap))));
        float ceiling = (float) (input * (1.0 + Math.max(0.0, cfg.attributeAmplificationCap)));
        amount.set(Math.max(floor, Math.min(ceiling, amount.get())));
    }
}
