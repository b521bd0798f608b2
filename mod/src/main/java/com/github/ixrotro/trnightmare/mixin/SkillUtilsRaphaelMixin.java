/*
 * Adds two extra conditions, beyond the original result, under which
 * SkillUtils.shouldCancelCriticalChance reports true. The checks are evaluated in order and stop
 * at the first true.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothNullHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SkillUtils.class, remap = false)
public abstract class SkillUtilsRaphaelMixin {

    /**
     * Critical chance is also cancelled while Raphael's ego-slot passive or Azathoth's null passive is active.
     */
    @ModifyReturnValue(method = "shouldCancelCriticalChance", remap = false, at = @At("RETURN"))
    private static boolean trnightmareRaphaelCritImmune(boolean original, LivingEntity target) {
        // An original true is kept without consulting either skill.
        if (original) return true;
        if (RaphaelSkill.isEgoSlotPassiveActive(target)) return true;
        // A target without Azathoth yields an empty Optional and so false. The null-passive check
        // runs only on an instance the target actually has.
        return SkillAPI.getSkillsFrom(target).getSkill(UltimateSkills.AZATHOTH.get())
                .filter(inst -> AzathothNullHelper.isNullPassiveActive(inst, target))
                .isPresent();
    }
}
