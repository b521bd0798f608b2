/*
 * Hooks the return of the four-argument Magic.getCastingTime overload.
 * SpellCodexHelper.codexCastTime receives the caster, the magic skill being cast and the time the
 * original method computed, and whatever it returns replaces that time.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.mysticism.SpellCodexHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Magic.class, remap = false)
public class MagicCodexChantMixin {
    // Lets the spell codex adjust the final casting time.
    @Inject(
            method = "getCastingTime(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;IZ)I",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private void trnightmare$codexChant(ManasSkillInstance instance, LivingEntity entity, int time, boolean chantAnnulment, CallbackInfoReturnable<Integer> cir) {
        // The mixin instance is the Magic object itself, cast through Object to ManasSkill so the
        // helper receives the skill whose casting time is being computed.
        int adjusted = SpellCodexHelper.codexCastTime(entity, (ManasSkill) (Object) this, cir.getReturnValueI());
        // The return value is only overwritten when the helper produced a different number, so an
        // unchanged time leaves the callback untouched.
        if (adjusted != cir.getReturnValueI()) {
            cir.setReturnValue(adjusted);
        }
    }
}
