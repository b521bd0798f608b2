/*
 * Replaces the icon shown for the selected ability in the spellbinding screen. The getSkillIcon
 * call inside renderSelectedAbility is redirected to SkillIconEffective.forSkill with the same
 * skill instance.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.client.screen.SpellbindingScreen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SpellbindingScreen.class, remap = false)
public class SpellbindingScreenSkillIconMixin {

    @Redirect(
            method = "renderSelectedAbility(Lnet/minecraft/client/gui/GuiGraphics;DD)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;",
                    remap = false
            ),
            remap = false
    )
    private ResourceLocation trnightmare$effectiveIcon(ManasSkill instance) {
        // renderSelectedAbility draws whatever this returns in place of the skill's own icon, so
        // icon choice lives in one shared helper.
        return SkillIconEffective.forSkill(instance);
    }
}
