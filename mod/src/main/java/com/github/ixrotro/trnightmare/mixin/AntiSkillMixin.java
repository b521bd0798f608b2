/*
 * Lets void damage and mystic Nightmare damage short-circuit Anti-Skill's damage handler.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.AntiSkill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Anti-Skill's {@code onBeingDamaged} return {@code true} right away for void damage
 * and for mystic Nightmare damage.
 */
@Mixin(value = AntiSkill.class, priority = 917, remap = false)
public class AntiSkillMixin {

    /**
     * Injected at HEAD and cancellable, so setting a return value skips the whole original method
     * body.
     */
    @Inject(method = "onBeingDamaged", at = @At("HEAD"), cancellable = true)
    private void mysticAntiBypass(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (VoidDamageHelper.isVoidDamage(source)) {
            cir.setReturnValue(true);
            // Returns at once so void damage never reaches the Nightmare check.
            return;
        }
        // Non-Nightmare sources and non-mystic Nightmare damage fall through to Anti-Skill's own
        // handling.
        if (source instanceof NightmareDamageSource nightmareSource && nightmareSource.nightmare$isMystic()) {
            cir.setReturnValue(true);
        }
    }
}
