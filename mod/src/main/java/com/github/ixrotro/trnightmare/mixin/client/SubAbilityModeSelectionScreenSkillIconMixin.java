/*
 * Replaces the icon drawn for each ability in the sub-ability mode selection screen. The
 * getSkillIcon call in renderAbility is redirected to SkillIconEffective.forSkill with the same
 * skill instance.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.client.screen.SubAbilityModeSelectionScreen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SubAbilityModeSelectionScreen.class, remap = false)
public class SubAbilityModeSelectionScreenSkillIconMixin {

    @Redirect(
            method = "renderAbility(Lnet/minecraft/client/gui/GuiGraphics;DD)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;",
                    remap = false
            ),
            remap = false
    )
    private ResourceLocation trnightmare$effectiveIcon(ManasSkill instance) {
        // renderAbility draws whatever this returns instead of the skill's own icon, matching the
        // other screens that route icons through the same helper.
        return SkillIconEffective.forSkill(instance);
    }
}
