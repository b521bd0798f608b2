/*
 * Replaces the icon that the skill creation screen's background pass draws for each skill. Each
 * getSkillIcon call inside renderBg is redirected to SkillIconEffective.forSkill with the same
 * skill instance.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.client.screen.SkillCreationScreen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SkillCreationScreen.class, remap = false)
public class SkillCreationScreenSkillIconMixin {

    @Redirect(
            method = "renderBg(Lnet/minecraft/client/gui/GuiGraphics;FII)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;",
                    remap = false
            ),
            remap = false
    )
    private ResourceLocation trnightmare$effectiveIcon(ManasSkill instance) {
        // The location returned here is used wherever renderBg would have used the skill's own
        // icon; the skill is passed through unchanged.
        return SkillIconEffective.forSkill(instance);
    }
}
