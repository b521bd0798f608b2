/*
 * Bridges Azathoth skills to the shared nihility utility, which holds each entity's current and
 * maximum nihility. An entity has nihility when any learned skill implements INihilityAbility or
 * the utility reports a positive maximum. The overloads that take an entity forward to the utility
 * and do nothing, or return false, when that entity is null.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.ability.api.INihilityAbility;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class NihilityHelper {

    public static final String TAG_NIHILITY = "azathoth_nihility";
    public static final double MAX = 100_000.0;

    public static boolean hasNihility(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .anyMatch(skill -> skill instanceof INihilityAbility)
                || com.github.ixrotro.trnightmare.util.NihilityHelper.max(entity) > 0;
    }

    /**
     * Falls back to MAX when the utility reports no positive maximum: a reported 0 gives 100000, a
     * reported 250 gives 250.
     */
    public static double max(LivingEntity entity) {
        double max = com.github.ixrotro.trnightmare.util.NihilityHelper.max(entity);
        return max > 0 ? max : MAX;
    }

    private NihilityHelper() {
    }

    public static double get(LivingEntity entity) {
        return com.github.ixrotro.trnightmare.util.NihilityHelper.get(entity);
    }

    public static void set(ManasSkillInstance instance, double value) {
    }

    public static void set(double value, @Nullable LivingEntity holder) {
        if (holder != null) {
            com.github.ixrotro.trnightmare.util.NihilityHelper.set(holder, value);
        }
    }

    public static boolean tryConsume(ManasSkillInstance instance, double cost) {
        return false;
    }

    /**
     * A null user returns false without any call; otherwise the utility's result is returned.
     */
    public static boolean tryConsume(ManasSkillInstance instance, double cost, @Nullable LivingEntity user) {
        return user != null && com.github.ixrotro.trnightmare.util.NihilityHelper.tryConsume(user, cost);
    }

    public static void add(ManasSkillInstance instance, double amount) {
    }

    public static void add(double amount, @Nullable LivingEntity holder) {
        if (holder != null) {
            com.github.ixrotro.trnightmare.util.NihilityHelper.add(holder, amount);
        }
    }
}
