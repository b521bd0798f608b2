/*
 * Both TensuraSkill.isInSlot overloads are hooked at their head and can only force true. When the
 * directive slot does not match, the original check still runs. The mode overload additionally
 * requires the slot's mode to equal the requested mode.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A skill held in {@link AstralLightHelper#getDirectiveSlot(net.minecraft.world.entity.LivingEntity)} is treated
 * as in-slot (with a matching mode for the mode overload). Astral Light itself is excluded.
 */
@Mixin(value = TensuraSkill.class, remap = false)
public class TensuraSkillDirectiveEgoMixin {

    @Inject(method = "isInSlot(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;)Z",
            at = @At("HEAD"), cancellable = true)
    private void trnightmare$directiveEgoInSlot(LivingEntity entity, ManasSkillInstance instance,
                                                CallbackInfoReturnable<Boolean> cir) {

        // Null arguments skip the override and leave the decision to the original method.
        if (instance == null || instance.getSkill() == null || entity == null) return;
        // Astral Light itself bypasses this override and is judged only by the original check.
        if (instance.getSkill().equals(UltimateSkills.ASTRAL_LIGHT.get())) return;

        AbilitySlot directiveSlot = AstralLightHelper.getDirectiveSlot(entity);
        // Skills are compared by reference; for example, a directive slot holding skill X makes
        // isInSlot(entity, instance of X) return true.
        if (directiveSlot != null && directiveSlot.getSkill() == instance.getSkill()) {
            cir.setReturnValue(true);
        }
    }

    /**
     * The mode overload applies the same guards as the overload without a mode.
     */
    @Inject(method = "isInSlot(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;I)Z",
            at = @At("HEAD"), cancellable = true)
    private void trnightmare$directiveEgoInSlotMode(LivingEntity entity, ManasSkillInstance instance,
                                                    int targetMode, CallbackInfoReturnable<Boolean> cir) {

        if (instance == null || instance.getSkill() == null || entity == null) return;
        if (instance.getSkill().equals(UltimateSkills.ASTRAL_LIGHT.get())) return;

        AbilitySlot directiveSlot = AstralLightHelper.getDirectiveSlot(entity);
        // Skill and mode must both match; for example, a slot in mode 2 queried with targetMode 1
        // leaves the original to decide.
        if (directiveSlot != null
                && directiveSlot.getSkill() == instance.getSkill()
                && directiveSlot.getMode() == targetMode) {
            cir.setReturnValue(true);
        }
    }
}
