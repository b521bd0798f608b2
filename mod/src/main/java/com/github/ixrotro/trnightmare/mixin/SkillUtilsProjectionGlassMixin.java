/*
 * Each hook runs at the return of its SkillUtils method and upgrades the result to true when
 * hasBindShell finds either effect on the target. A false result can become true, but a true
 * result is never reverted. All four hooks share the single helper, so a new bind effect needs
 * adding in one place only.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Blocks teleportation, dimension travel, healing, and jumping while the target has
 * {@link NightmareMobEffects#PROJECTION_GLASS} or {@link NightmareMobEffects#ENKIDU_BIND}.
 */
@Mixin(value = SkillUtils.class, remap = false)
public class SkillUtilsProjectionGlassMixin {

    /**
     * Either effect is enough; amplifier and duration are not checked.
     */
    private static boolean hasBindShell(LivingEntity target) {
        return target.hasEffect(NightmareMobEffects.PROJECTION_GLASS) || target.hasEffect(NightmareMobEffects.ENKIDU_BIND);
    }

    @ModifyReturnValue(method = "shouldCancelJump", at = @At("RETURN"))
    private static boolean trnightmare$jump(boolean original, LivingEntity target) {
        // With a bind effect present, the original jump decision is discarded.
        if (hasBindShell(target)) return true;
        return original;
    }

    @ModifyReturnValue(method = "shouldCancelHealing", at = @At("RETURN"))
    private static boolean trnightmare$heal(boolean original, LivingEntity target) {
        // Healing follows the same override as the other three checks.
        if (hasBindShell(target)) return true;
        return original;
    }
    @ModifyReturnValue(method = "shouldCancelTeleportation", at = @At("RETURN"))
    private static boolean trnightmare$teleport(boolean original, LivingEntity target) {
        // Teleportation is cancelled regardless of how the original decided.
        if (hasBindShell(target)) return true;
        return original;
    }

    @ModifyReturnValue(method = "shouldCancelDimensionTravel", at = @At("RETURN"))
    private static boolean trnightmare$dim(boolean original, LivingEntity target) {
        // Dimension travel is forced to cancel in the same way.
        if (hasBindShell(target)) return true;
        return original;
    }
}
