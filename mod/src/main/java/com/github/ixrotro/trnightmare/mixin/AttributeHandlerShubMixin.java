/*
 * Replaces each checkAcquiringRequirement call in applyDemonLordSeedAndSkills with a guarded
 * version.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;

import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.handler.AttributeHandler;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Prevents Tensura from naturally acquiring skills blocked by Shub-Niggurath
 * while applying demon lord seed and skills.
 */
@Mixin(value = AttributeHandler.class, remap = false)
public class AttributeHandlerShubMixin {

    @Redirect(
            method = "applyDemonLordSeedAndSkills",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/ability/TensuraSkill;checkAcquiringRequirement(Lnet/minecraft/world/entity/player/Player;D)Z"),
            remap = false
    )
    private static boolean trnightmare$shubBlockNaturalAcquire(TensuraSkill skill, Player player, double newEP) {
        // A blocked skill answers false without evaluating Tensura's requirement at all.
        if (ShubNiggurathHelper.isNaturalAcquireBlocked(player, skill)) return false;
        // Unblocked skills get the original check with the same EP.
        return skill.checkAcquiringRequirement(player, newEP);
    }
}
