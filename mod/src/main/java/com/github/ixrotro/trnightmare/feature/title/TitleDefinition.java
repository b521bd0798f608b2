/*
 * Full description of one title: display text, category, style, unlock requirements, benefits and
 * a holder limit. The compact constructor normalizes counts, and the accessors forward to the
 * nested TitleBenefits so callers read benefits straight from the definition.
 */
package com.github.ixrotro.trnightmare.feature.title;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record TitleDefinition(ResourceLocation id, String name, String description, String acquisition,
                              String type, TitleStyle style, List<TitleRequirement> requirements,
                              int requiredRequirements, TitleBenefits benefits, int maxHolders) {

    public TitleDefinition {
        requirements = List.copyOf(requirements);
        // Number of requirements that must be met, clamped to 1..size; with three requirements 5
        // becomes 3 and 0 becomes 1, and with none any value becomes 0.
        requiredRequirements = requirements.isEmpty()
                ? 0
                : Math.max(1, Math.min(requiredRequirements, requirements.size()));
        // Any value below -1 is raised to -1, the value the short constructor passes.
        maxHolders = Math.max(-1, maxHolders);
    }

    /**
     * Builds a title with no requirements and a holder limit of -1, wrapping the flat benefit
     * fields in the seven-argument TitleBenefits.
     */
    public TitleDefinition(ResourceLocation id, String name, String description, String acquisition,
                           String type, TitleStyle style, double peacefulEpRatio, double damageMultiplier,
                           boolean doubleLoot, List<String> targetTypes, List<String> exclusions) {
        this(id, name, description, acquisition, type, style, List.of(), 0,
                new TitleBenefits(peacefulEpRatio, damageMultiplier, doubleLoot, targetTypes, exclusions,
                        List.of(), List.of()), -1);
    }

    public double peacefulEpRatio() {
        return benefits.passiveEpRatio();
    }

    public double damageMultiplier() {
        return benefits.damageMultiplier();
    }

    public boolean doubleLoot() {
        return benefits.doubleLoot();
    }

    public List<String> targetTypes() {
        return benefits.targetTypes();
    }

    public List<String> exclusions() {
        return benefits.exclusions();
    }

    public double experienceMultiplier() {
        return benefits.experienceMultiplier();
    }

    public double damageReductionMultiplier() {
        return benefits.damageReductionMultiplier();
    }

    public double healthRegenPerSecond() {
        return benefits.healthRegenPerSecond();
    }

    public List<ResourceLocation> passiveEffects() {
        return benefits.passiveEffects();
    }
}
