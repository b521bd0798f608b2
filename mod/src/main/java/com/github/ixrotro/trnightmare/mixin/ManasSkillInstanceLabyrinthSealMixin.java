/*
 * Hooks the start of ManasSkillInstance.canInteractSkill and forces false when LabyrinthModifiers
 * seals the instance for that entity or LabyrinthRules disables it.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthModifiers;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthRules;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Denies skill interaction while the instance is sealed by labyrinth modifiers
 * or disabled by labyrinth rules.
 */
@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class ManasSkillInstanceLabyrinthSealMixin {

    @Inject(method = "canInteractSkill(Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void trnightmare$labyrinthSeal(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // A null entity skips both checks and leaves the answer to the original method.
        if (entity == null) {
            return;
        }
        ManasSkillInstance self = (ManasSkillInstance) (Object) this;
        // Only ever forces false; when neither check applies, the original logic still decides and
        // may deny for its own reasons.
        if (LabyrinthModifiers.isSealed(entity, self) || LabyrinthRules.disables(entity, self)) {
            cir.setReturnValue(false);
        }
    }
}
