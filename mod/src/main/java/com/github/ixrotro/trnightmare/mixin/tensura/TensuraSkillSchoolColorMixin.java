/*
 * Colors a skill's display name by its magic school. When MagicSchoolColors gives a color for the
 * skill, getColoredName is cancelled at HEAD and returns the skill's name in that color.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.magic.MagicSchoolColors;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraSkill.class, remap = false)
public abstract class TensuraSkillSchoolColorMixin {

    @Inject(method = "getColoredName", at = @At("HEAD"), cancellable = true)
    private void trnightmare$schoolColor(CallbackInfoReturnable<MutableComponent> cir) {
        // This cast through Object lets the mixin treat its target instance as the ManasSkill it
        // is at runtime.
        ManasSkill self = (ManasSkill) (Object) this;
        Integer color = MagicSchoolColors.colorOf(self);
        // A null color means the skill has no school color, so Tensura's own getColoredName runs
        // unchanged.
        if (color == null) return;
        MutableComponent name = self.getName();
        if (name == null) return;
        cir.setReturnValue(name.withColor(color));
    }
}
