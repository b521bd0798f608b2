/*
 * Checks whether an entity is of an expected dragon type, and queries, grants, swaps and removes
 * ManasSkills on living entities. Each mutator goes through hasSkill first. A skill counts as held
 * if either the Tensura SkillUtils check passes or a stored instance has non-negative mastery. A
 * null entity or skill makes the skill methods return false or do nothing.
 */
package com.github.ixrotro.trnightmare.friendship;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Shared skill queries, resolution, and mutation helpers for dragon friendship skills.
 */
public final class DragonFriendshipSkillHelper {

    private DragonFriendshipSkillHelper() {
    }

    @Nullable
    public static LivingEntity resolveDragonTarget(LivingEntity target, DragonType expectedType) {
        // Returns the target only when its entity type maps to expectedType; otherwise returns
        // null.
        DragonType resolved = DragonType.fromEntity(target.getType());
        return resolved == expectedType ? target : null;
    }

    public static boolean hasSkill(@Nullable LivingEntity entity, ManasSkill skill) {
        if (entity == null || skill == null) {
            return false;
        }
        if (SkillUtils.hasSkill(entity, skill)) {
            return true;
        }
        // Fallback for a stored skill instance that SkillUtils does not report; an instance with
        // mastery below zero does not count.
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        return instance.isPresent() && instance.get().getMastery() >= 0.0;
    }

    public static boolean learnSkill(@Nullable LivingEntity entity, ManasSkill skill) {
        if (entity == null || skill == null) {
            return false;
        }
        if (hasSkill(entity, skill)) {
            return true;
        }
        boolean learned = SkillAPI.getSkillsFrom(entity).learnSkill(skill);
        // A false result is rechecked, so a skill that ends up present anyway still counts as
        // learned.
        return learned || hasSkill(entity, skill);
    }

    public static boolean replaceSkill(@Nullable LivingEntity entity, ManasSkill oldSkill, ManasSkill newSkill) {
        if (entity == null || oldSkill == null || newSkill == null) {
            return false;
        }
        // Already holding the new skill counts as success; only the old one is dropped.
        if (hasSkill(entity, newSkill)) {
            forgetSkill(entity, oldSkill);
            return true;
        }
        if (!hasSkill(entity, oldSkill)) {
            return false;
        }
        // The new skill is learned before the old one is forgotten, so a failed learn leaves the
        // old skill in place.
        boolean learned = learnSkill(entity, newSkill);
        if (!learned) {
            return false;
        }
        forgetSkill(entity, oldSkill);
        return true;
    }

    public static void forgetSkill(@Nullable LivingEntity entity, ManasSkill skill) {
        if (entity == null || skill == null) {
            return;
        }
        if (hasSkill(entity, skill)) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(skill);
        }
    }
}
