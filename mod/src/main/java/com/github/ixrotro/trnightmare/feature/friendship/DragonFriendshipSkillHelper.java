/*
 * Wraps entity skill checks, learning, forgetting and replacement for dragons behind null guards.
 * hasSkill is the single ownership test, and learnSkill, replaceSkill and forgetSkill all consult
 * it first, so redundant calls change nothing.
 */
package com.github.ixrotro.trnightmare.feature.friendship;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Shared skill checks/learning helper for bonded dragons.
 */
public final class DragonFriendshipSkillHelper {

    private DragonFriendshipSkillHelper() {}

    @Nullable
    public static LivingEntity resolveDragonTarget(LivingEntity target, DragonType expectedType) {
        // Returns the target itself only when its entity type maps to the expected dragon type,
        // otherwise null.
        return DragonType.fromEntity(target.getType()) == expectedType ? target : null;
    }

    public static boolean hasSkill(@Nullable LivingEntity dragon, ManasSkill skill) {
        if (dragon == null || skill == null) return false;
        if (SkillUtils.hasSkill(dragon, skill)) return true;
        // Falls back to the raw skill storage, where an instance counts only with mastery of 0 or
        // more; a negative-mastery instance is treated as not held.
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(dragon).getSkill(skill);
        return instance.filter(inst -> inst.getMastery() >= 0.0D).isPresent();
    }

    public static boolean learnSkill(@Nullable LivingEntity dragon, ManasSkill skill) {
        if (dragon == null || skill == null) return false;
        if (hasSkill(dragon, skill)) return true;
        boolean learned = SkillAPI.getSkillsFrom(dragon).learnSkill(skill);
        // A false result from learnSkill is rechecked, since the skill may be present anyway.
        return learned || hasSkill(dragon, skill);
    }

    public static boolean replaceSkill(@Nullable LivingEntity dragon,
                                       ManasSkill oldSkill,
                                       ManasSkill newSkill) {
        if (dragon == null || oldSkill == null || newSkill == null) return false;
        // If the dragon already has the new skill, only the old one is dropped. Otherwise the new
        // skill is learned before the old one is forgotten, so a failed learn returns false and
        // leaves the old skill intact.
        if (hasSkill(dragon, newSkill)) {
            forgetSkill(dragon, oldSkill);
            return true;
        }
        if (!hasSkill(dragon, oldSkill)) return false;
        if (!learnSkill(dragon, newSkill)) return false;
        forgetSkill(dragon, oldSkill);
        return true;
    }

    public static void forgetSkill(@Nullable LivingEntity dragon, ManasSkill skill) {
        if (dragon == null || skill == null) return;
        if (hasSkill(dragon, skill)) {
            SkillAPI.getSkillsFrom(dragon).forgetSkill(skill);
        }
    }
}
