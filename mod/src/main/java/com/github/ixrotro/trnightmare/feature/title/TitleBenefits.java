/*
 * Immutable bundle of the effects a title grants: multipliers and rates, a loot flag, target type
 * filters, stat bonuses, skill rewards and passive effects. The compact constructor copies every
 * list, so later changes to a caller's list never reach a stored instance.
 */
package com.github.ixrotro.trnightmare.feature.title;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record TitleBenefits(double passiveEpRatio, double damageMultiplier, boolean doubleLoot,
                            List<String> targetTypes, List<String> exclusions,
                            List<TitleStatIncrease> statIncreases, List<ResourceLocation> skillRewards,
                            double experienceMultiplier, double damageReductionMultiplier,
                            double healthRegenPerSecond, List<ResourceLocation> passiveEffects) {

    /**
     * Neutral benefits: multipliers at 1.0, ratio and regen at 0.0, no loot doubling and empty
     * lists.
     */
    public static final TitleBenefits NONE = new TitleBenefits(
            0.0, 1.0, false, List.of(), List.of(), List.of(), List.of(),
            1.0, 1.0, 0.0, List.of()
    );

    /**
     * List.copyOf throws on a null list or null element, so every list argument must be non-null.
     */
    public TitleBenefits {
        targetTypes = List.copyOf(targetTypes);
        exclusions = List.copyOf(exclusions);
        statIncreases = List.copyOf(statIncreases);
        skillRewards = List.copyOf(skillRewards);
        passiveEffects = List.copyOf(passiveEffects);
    }

    /**
     * Leaves experience and damage reduction at 1.0, regen at 0.0 and passive effects empty.
     */
    public TitleBenefits(double passiveEpRatio, double damageMultiplier, boolean doubleLoot,
                         List<String> targetTypes, List<String> exclusions,
                         List<TitleStatIncrease> statIncreases, List<ResourceLocation> skillRewards) {
        this(passiveEpRatio, damageMultiplier, doubleLoot, targetTypes, exclusions, statIncreases, skillRewards,
                1.0, 1.0, 0.0, List.of());
    }
}
