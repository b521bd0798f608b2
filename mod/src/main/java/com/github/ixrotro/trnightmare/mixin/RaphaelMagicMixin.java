/*
 * Rewrites the result of Magic.isCastingBlocked after it has been computed: when
 * ChantAnnulmentHelper reports Chant Annulment active for the caster the answer becomes false,
 * otherwise the original verdict passes through unchanged.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.util.ChantAnnulmentHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Raphael's Chant Annulment: while it is active for the caster, casting magic is never blocked.
 */
@Mixin(value = Magic.class, priority = 918, remap = false)
public abstract class RaphaelMagicMixin extends TensuraSkill {

    @ModifyReturnValue(method = "isCastingBlocked(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("RETURN"))
    private static boolean trnightmareRaphaelBypassCastBlock(boolean original, ManasSkillInstance instance, LivingEntity entity) {
        // This changes the value at RETURN rather than cancelling at HEAD, so the original method
        // always runs first and a caster without the annulment keeps its exact answer.
        if (!ChantAnnulmentHelper.active(entity)) return original;
        return false;
    }
}
