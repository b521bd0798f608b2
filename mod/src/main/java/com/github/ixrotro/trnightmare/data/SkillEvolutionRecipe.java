/*
 * Holds one skill evolution recipe read from data: an input skill, which owners may use it, the
 * skills, items, effects and MP cost it requires, and the weighted result skills it can give.
 */
package com.github.ixrotro.trnightmare.data;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record SkillEvolutionRecipe(
        ResourceLocation id,
        List<ResourceLocation> owners,
        ResourceLocation input,
        List<ResourceLocation> requiredSkills,
        List<ItemRequirement> requiredItems,
        List<EffectRequirement> requiredEffects,
        double mpCost,
        List<WeightedResult> results
) {
    public record ItemRequirement(ResourceLocation item, int count) {
    }

    public record EffectRequirement(ResourceLocation effect, int amplifier) {
    }

    public record WeightedResult(ResourceLocation skill, int weight) {
    }

    /**
     * A null or empty owners list accepts any owner; otherwise the id must appear in the list, so
     * owners [a] accepts a and rejects b.
     */
    public boolean supportsOwner(ResourceLocation ownerId) {
        if (owners == null || owners.isEmpty()) {
            return true;
        }
        return owners.contains(ownerId);
    }
}
