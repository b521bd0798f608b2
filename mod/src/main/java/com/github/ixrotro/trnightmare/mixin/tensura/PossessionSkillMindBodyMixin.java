/*
 * Forces PossessionSkill.canPossess to return false for a mind-projection body unless the player
 * is that body's owner, as decided by MindProjectionBodyHelper.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionBodyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PossessionSkill.class)
public class PossessionSkillMindBodyMixin {
    @Inject(method = "canPossess", at = @At("HEAD"), cancellable = true, remap = false)
    private static void trnightmare$mindBodyOwnerOnly(LivingEntity target, Player player, ManasSkill skill, double resistanceMultiplier, double hpMultiplier, double shpMultiplier, double epMultiplier, boolean usableOnGolem, CallbackInfoReturnable<Boolean> cir) {
        // Only the refusal is forced here. For any other target, or for the owner, the callback is
        // left untouched and the original checks run with all their multipliers.
        if (MindProjectionBodyHelper.isMindProjectionBody(target) && !MindProjectionBodyHelper.isMindBodyOwner(target, player)) {
            cir.setReturnValue(false);
        }
    }
}
