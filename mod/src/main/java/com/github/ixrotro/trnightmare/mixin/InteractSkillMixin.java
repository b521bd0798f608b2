/*
 * Forces Skill.canInteractSkill to return false for any entity under the Castle Guard, Arroganz
 * antiskill or Unlimited Void effect, and keeps the original answer otherwise.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Skill.class)
public abstract class InteractSkillMixin {

    @ModifyReturnValue(
        method = "canInteractSkill",
        at = @At("RETURN"),
        remap = false
    )
    private boolean trnightmare$canInteractSkill(boolean original, ManasSkillInstance instance, LivingEntity entity) {
        // These checks can only lower the result: an original false stays false, and the order of
        // the three tests does not change the outcome.
        if(entity.hasEffect(NightmareMobEffects.CASTLE_GUARD))
            return false;
        if(entity.hasEffect(NightmareMobEffects.ARROGANZ_ANTISKILL))
            return false;
        if(entity.hasEffect(NightmareMobEffects.UNLIMITED_VOID))
            return false;
        return original;
    }
}
