/*
 * Computes caps on a PowerScale value kept in internal units, where one configured level equals
 * ten units. The cap starts from a configured max level, which is doubled while Raphael chant
 * annulment is active. Breaker and Abaddon add a level bonus when their power-break flag is set.
 * putPowerScale clamps writes to that cap. The checks that read skill tags return false or zero on
 * the client or for a null entity.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ability.magic.AspectualMagicConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaphaelPowerScaleHelper {
    /**
     * Bonus levels while Breaker's power break is active, with the larger value once that instance
     * is mastered. Each level becomes ten units.
     */
    private static final int BREAKER_POWER_BREAK_LEVELS = 2;
    private static final int BREAKER_POWER_BREAK_LEVELS_MASTERED = 4;
    /**
     * Abaddon reads the same flag as Breaker, and the two bonuses add, e.g. 4 + 10 = 14 levels
     * when both are mastered and active.
     */
    private static final int ABADDON_LIMIT_BREAKER_LEVELS = 5;
    private static final int ABADDON_LIMIT_BREAKER_LEVELS_MASTERED = 10;

    private RaphaelPowerScaleHelper() {
    }

    /**
     * Null or client-side entities never count as annulling, so the doubled base applies only on
     * the server.
     */
    public static boolean isRaphaelChantAnnulment(LivingEntity source) {
        return source != null && !source.level().isClientSide() && RaphaelSkill.isRaphaelChantAnnulmentActive(source);
    }

    /**
     * Example: with max 5.0, annulment active and a mastered Breaker active, the base is 10.0
     * levels = 100 units, plus 40 bonus units, for 140. capLevels then returns 14.0.
     */
    public static int capUnits(ManasSkillInstance skillInstance, LivingEntity source, double maxConfiguredLevel) {
        double baseMaxLevels = isRaphaelChantAnnulment(source) ? maxConfiguredLevel * 2.0 : maxConfiguredLevel;
        return internalUnitsForLevels(baseMaxLevels) + breakerPowerBreakBonus(skillInstance, source) * 10;
    }

    public static double capLevels(ManasSkillInstance skillInstance, LivingEntity source, double maxConfiguredLevel) {
        return capUnits(skillInstance, source, maxConfiguredLevel) / 10.0;
    }

    public static double chargeMultiplier(ManasSkillInstance skillInstance, LivingEntity source,
                                          double maxConfiguredLevel, double fallbackMaxConfiguredLevel) {
        // Without any boost, or with a non-positive max that cannot divide, the caller's fallback
        // is returned unchanged.
        if (!isPowerScaleBoostActive(source) || maxConfiguredLevel <= 0.0) {
            return fallbackMaxConfiguredLevel;
        }

        // Divides units by levels: with max 5.0, an unmastered Breaker and no annulment, this
        // gives (50 + 20) / 5.0 = 14.0.
        return capUnits(skillInstance, source, maxConfiguredLevel) / maxConfiguredLevel;
    }

    public static void putPowerScale(CompoundTag tag, String key, int value,
                                     ManasSkillInstance skillInstance, LivingEntity source,
                                     double maxConfiguredLevel) {
        // Other keys are stored as given, and so is PowerScale when no boost is active.
        if (!"PowerScale".equals(key) || !isPowerScaleBoostActive(source)) {
            tag.putInt(key, value);
            return;
        }

        int cap = capUnits(skillInstance, source, maxConfiguredLevel);
        // Zero or negative values store 0 instead of being clamped.
        if (value <= 0) {
            tag.putInt(key, 0);
            return;
        }

        // Under annulment, a first step from 0 to 1 jumps straight to the undoubled base plus the
        // bonus, still limited by the doubled cap. A missing key reads as 0.
        if (isRaphaelChantAnnulment(source) && tag.getInt(key) == 0 && value == 1) {
            tag.putInt(key, Math.min(cap, internalUnitsForLevels(maxConfiguredLevel)
                    + breakerPowerBreakBonus(skillInstance, source) * 10));
            return;
        }

        // Other positive values are clamped, e.g. 200 with a 140-unit cap stores 140.
        tag.putInt(key, Math.min(value, cap));
    }

    public static boolean isPowerScaleBoostActive(LivingEntity source) {
        return RaphaelSkill.isRaphaelChantAnnulmentActive(source)
                || isBreakerPowerBreakActive(source)
                || isAbaddonLimitBreakerActive(source);
    }

    public static boolean isBreakerPowerBreakActive(LivingEntity source) {
        return isPassiveSkillActive(source, UniqueSkills.BREAKER.getId());
    }

    public static boolean isAbaddonLimitBreakerActive(LivingEntity source) {
        return isPassiveSkillActive(source, UltimateSkills.ABADDON.getId());
    }

    /**
     * An entity lacking the skill counts as inactive. Abaddon is also read through the
     * breaker.power_break_active key.
     */
    private static boolean isPassiveSkillActive(LivingEntity source, ResourceLocation skillId) {
        return source != null && !source.level().isClientSide()
                && SkillAPI.getSkillsFrom(source).getSkill(skillId)
                .map(instance -> instance.getOrCreateTag().getBoolean("breaker.power_break_active"))
                .orElse(false);
    }

    public static int breakerPowerBreakBonus(ManasSkillInstance skillInstance, LivingEntity source) {
        int bonus = getSkillBonus(source, UniqueSkills.BREAKER.getId(),
                BREAKER_POWER_BREAK_LEVELS, BREAKER_POWER_BREAK_LEVELS_MASTERED);
        bonus += getSkillBonus(source, UltimateSkills.ABADDON.getId(),
                ABADDON_LIMIT_BREAKER_LEVELS, ABADDON_LIMIT_BREAKER_LEVELS_MASTERED);
        return bonus;
    }

    private static int getSkillBonus(LivingEntity source, ResourceLocation skillId,
                                     int normalLevels, int masteredLevels) {
        if (source == null || source.level().isClientSide()) {
            return 0;
        }

        // Only an instance with its flag set contributes, and its own mastery chooses which level
        // count applies.
        return SkillAPI.getSkillsFrom(source).getSkill(skillId)
                .filter(instance -> instance.getOrCreateTag().getBoolean("breaker.power_break_active"))
                .map(instance -> instance.isMastered(source) ? masteredLevels : normalLevels)
                .orElse(0);
    }

    public static int adjustedUnitsForLevels(ManasSkillInstance skillInstance, LivingEntity source,
                                             double maxConfiguredLevel) {
        // Same as capUnits, but the base is never doubled for annulment.
        return internalUnitsForLevels(maxConfiguredLevel) + breakerPowerBreakBonus(skillInstance, source) * 10;
    }

    public static int adjustedOverchargeUnits(ManasSkillInstance skillInstance, LivingEntity source,
                                              double maxConfiguredLevel) {
        // The overcharge base is twice the configured max, so max 5.0 with no bonus gives 100
        // units.
        return internalOverchargeUnits(maxConfiguredLevel) + breakerPowerBreakBonus(skillInstance, source) * 10;
    }

    public static int internalUnitsForLevels(double maxConfiguredLevel) {
        // The cast truncates: 1.25 levels gives 12.5, which is stored as 12.
        return (int) (maxConfiguredLevel * 10.0);
    }

    public static int internalOverchargeUnits(double maxConfiguredLevel) {
        return internalUnitsForLevels(maxConfiguredLevel * 2.0);
    }

    public static double explosionConfiguredMaxLevel(ManasSkillInstance skillInstance, LivingEntity source, int mode) {
        var cfg = ConfigRegistry.getConfig(AspectualMagicConfig.class).Explosion;
        // Mode 1 takes the trap limit whatever the mastery. Any other mode picks the mastered or
        // normal max.
        return mode == 1
                ? cfg.maxLevelTrap
                : (skillInstance.isMastered(source) ? cfg.maxLevelMastered : cfg.maxLevel);
    }
}
