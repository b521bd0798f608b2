/*
 * Routes every skill icon lookup made while the overlay draws an ability slot through
 * SkillIconEffective, so the slot shows that helper's icon instead of the skill's own getSkillIcon
 * result.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the icon drawn for a skill slot with the skill's effective icon.
 */
@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerSkillIconMixin {

    @Redirect(method = "renderAbility(Lio/github/manasmods/manascore/skill/api/ManasSkill;IIZZ)V",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;", remap = false),
            remap = false)
    private static ResourceLocation trnightmare$effectiveIcon(ManasSkill instance) {
        // The original getSkillIcon call is replaced outright, so whatever forSkill returns is
        // what the slot draws.
        return SkillIconEffective.forSkill(instance);
    }
}
