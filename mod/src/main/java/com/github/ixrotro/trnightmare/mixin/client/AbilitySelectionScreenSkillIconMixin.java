/*
 * Replaces each getSkillIcon call made inside the ability selection screen's renderAbility with
 * SkillIconEffective.forSkill for the same skill, so the screen draws whatever icon that helper
 * picks instead of the skill's own.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.client.screen.AbilitySelectionScreen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Shows the effective skill icon in the ability selection screen.
 */
@Mixin(value = AbilitySelectionScreen.class, remap = false)
public class AbilitySelectionScreenSkillIconMixin {

    @Redirect(
            method = "renderAbility(Lnet/minecraft/client/gui/GuiGraphics;DD)V",
            at = @At(value = "INVOKE", remap = false, target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;"),
            remap = false
    )
    private ResourceLocation trnightmare$effectiveIcon(ManasSkill instance) {
        // The original getSkillIcon is replaced, not wrapped, so it only runs if forSkill calls it
        // itself.
        return SkillIconEffective.forSkill(instance);
    }
}
