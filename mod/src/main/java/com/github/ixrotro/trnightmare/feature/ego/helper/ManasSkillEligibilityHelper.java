package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Utility for applying the {@code NoMagiculeCost} flag to a {@link ManasSkillInstance} and
 * verifying whether an entity holds a required ego together with a required Ultimate Skill.
 *
 * <p>Use {@link #isEligible(LivingEntity, ResourceLocation, ResourceLocation)} to check eligibility,
 * and {@link #ensureEligibility} to apply the {@code NoMagiculeCost} flag only when the entity
 * meets both conditions.</p>
 */
public final class ManasSkillEligibilityHelper {

    private ManasSkillEligibilityHelper() {
    }

    /**
     * Sets the {@code NoMagiculeCost} flag on the given instance's NBT tag.
     *
     * @param instance the skill instance to modify; silently ignored when {@code null}
     */
    public static void applyNoMagiculeCost(ManasSkillInstance instance) {
        // A null instance is a no-op, so callers need not guard the call.
        if (instance == null) return;
        // The tag is created if absent, so the flag sticks even on an instance with no prior NBT.
        // Nothing in this class ever clears it.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean("NoMagiculeCost", true);
    }

    /**
     * Returns {@code true} if the entity simultaneously has the specified ego and has learned
     * the specified Ultimate Skill.
     *
     * @param entity              the entity to check
     * @param foundationalEgoId   the id of the required ego
     * @param ultimateSkillId     the registry id of the required Ultimate Skill
     * @return {@code true} only when both conditions are satisfied
     */
    public static boolean isEligible(LivingEntity entity,
                                     ResourceLocation foundationalEgoId,
                                     ResourceLocation ultimateSkillId) {
        // Any null argument counts as ineligible rather than throwing.
        if (entity == null || foundationalEgoId == null || ultimateSkillId == null) return false;
        // The ego check runs first, so an entity without the ego fails before the skill registry
        // is consulted.
        if (!hasMatchingEgo(entity, foundationalEgoId)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ultimateSkillId);
        // An id that is not in the skill registry counts as not learned, not as an error.
        if (skill == null) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    /**
     * Returns {@code true} when the entity holds the required ego and has learned
     * at least one of the provided Ultimate Skills.
     *
     * @param entity             the entity to check
     * @param foundationalEgoId  the id of the required ego
     * @param ultimateSkillIds   one or more acceptable Ultimate Skill ids; any one suffices
     * @return {@code true} when the ego is present and at least one Ultimate Skill is
     *         learned
     */
    public static boolean isEligibleForAny(LivingEntity entity,
                                            ResourceLocation foundationalEgoId,
                                            ResourceLocation... ultimateSkillIds) {
        // An empty id list returns false instead of being vacuously satisfied.
        if (entity == null || foundationalEgoId == null
                || ultimateSkillIds == null || ultimateSkillIds.length == 0) return false;
        // Checking the ego once up front lets a missing ego fail without walking the id list.
        if (!hasMatchingEgo(entity, foundationalEgoId)) return false;
        for (ResourceLocation id : ultimateSkillIds) {
            // Null entries in the array are rejected by isEligible's null guard and skipped. The
            // first id that matches ends the loop.
            if (isEligible(entity, foundationalEgoId, id)) return true;
        }
        return false;
    }

    /**
     * Returns {@code true} when the given {@link LivingEntity} has at least one
     * {@link EgoInstance} whose {@link EgoInstance#getId() id} equals the specified id.
     *
     * @param entity  the entity to inspect
     * @param egoId   the expected ego id
     * @return {@code true} when a matching instance is found
     */
    public static boolean hasMatchingEgo(LivingEntity entity, ResourceLocation egoId) {
        if (entity == null || egoId == null) return false;
        return EgoAPI.getFrom(entity).getEgos().stream()
                .anyMatch(instance -> egoId.equals(instance.getId()));
    }

    /**
     * A learned entry matches by identity or by equals. Null entries in the learned list are
     * tolerated.
     */
    private static boolean isAlreadyLearned(ManasSkillInstance instance, LivingEntity entity) {
        if (instance == null || entity == null) return false;
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .anyMatch(learned -> learned == instance
                        || (learned != null && learned.equals(instance)));
    }

    /**
     * When the entity is eligible (both the required ego and Ultimate Skill are
     * present), applies {@code NoMagiculeCost} to the instance and returns {@code true}.
     *
     * <p>When the eligibility check fails and the instance is among the entity's learned
     * skills, it is passed to {@code forgetSkill} before {@code false} is returned. An instance
     * that is not learned is left untouched.</p>
     *
     * @param grantedInstance        the skill instance to potentially cost-modify;
     *                               silently returns {@code false} when {@code null}
     * @param entity                 the entity to evaluate
     * @param foundationalEgoId      the id of the required ego
     * @param ultimateSkillId        the registry id of the required Ultimate Skill
     * @return {@code true} when eligible and the instance was updated; {@code false} otherwise
     */
    public static boolean ensureEligibility(ManasSkillInstance grantedInstance,
                                             LivingEntity entity,
                                             ResourceLocation foundationalEgoId,
                                             ResourceLocation ultimateSkillId) {
        // With a null instance or entity nothing is forgotten and no flag is set.
        if (grantedInstance == null || entity == null) return false;
        if (!isEligible(entity, foundationalEgoId, ultimateSkillId)) {
            // An instance among the learned skills is removed because the entity fails
            // the check. An unlearned instance has nothing to forget.
            if (isAlreadyLearned(grantedInstance, entity)) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(grantedInstance);
            }
            return false;
        }
        // The flag is applied only after both the ego and the Ultimate Skill are confirmed.
        applyNoMagiculeCost(grantedInstance);
        return true;
    }

    /**
     * Variant of {@link #ensureEligibility} that accepts multiple acceptable Ultimate Skill ids.
     * Eligibility is satisfied when the entity holds the required ego and has learned
     * <em>any</em> of the listed skills. When the entity fails, the instance is forgotten if it
     * is already learned.
     *
     * @param grantedInstance         the skill instance; silently returns {@code false} when {@code null}
     * @param entity                  the entity to evaluate
     * @param foundationalEgoId       the id of the required ego
     * @param ultimateSkillIds        one or more acceptable Ultimate Skill ids
     * @return {@code true} when eligible and the instance was updated; {@code false} otherwise
     */
    public static boolean ensureEligibilityForAny(ManasSkillInstance grantedInstance,
                                                   LivingEntity entity,
                                                   ResourceLocation foundationalEgoId,
                                                   ResourceLocation... ultimateSkillIds) {
        if (grantedInstance == null || entity == null) return false;
        // An empty or null id list makes this branch run. The instance is then forgotten if it
        // is already learned.
        if (!isEligibleForAny(entity, foundationalEgoId, ultimateSkillIds)) {
            if (isAlreadyLearned(grantedInstance, entity)) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(grantedInstance);
            }
            return false;
        }
        applyNoMagiculeCost(grantedInstance);
        return true;
    }
}
