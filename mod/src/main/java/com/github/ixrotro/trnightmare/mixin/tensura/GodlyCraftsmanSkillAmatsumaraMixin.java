/*
 * Takes over GodlyCraftsmanSkill.onPressed for server players linked to an Amatsumara, found
 * through AmatsumaraStorageLinkHelper.getAmatsumara. Sneaking opens the linked enchanting view and
 * otherwise the linked storage opens; either way the skill's own press action is cancelled.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraStorageLinkHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.GodlyCraftsmanSkill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GodlyCraftsmanSkill.class)
public class GodlyCraftsmanSkillAmatsumaraMixin {
    @Inject(method = "onPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$redirectToAmatsumara(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode, CallbackInfo ci) {
        // Any entity that is not a ServerPlayer, such as a mob, goes on to the original onPressed
        // untouched.
        if (!(entity instanceof ServerPlayer player)) return;
        AmatsumaraStorageLinkHelper.getAmatsumara(entity).ifPresent(amatsumara -> {
            if (player.isShiftKeyDown()) {
                AmatsumaraStorageLinkHelper.openLinkedEnchanting(player, amatsumara);
            } else {
                AmatsumaraStorageLinkHelper.openLinkedStorage(player, amatsumara);
            }
            // cancel is reached only inside ifPresent, so a player with no Amatsumara gets the
            // normal action; keyNumber and mode play no part in the choice.
            ci.cancel();
        });
    }
}
