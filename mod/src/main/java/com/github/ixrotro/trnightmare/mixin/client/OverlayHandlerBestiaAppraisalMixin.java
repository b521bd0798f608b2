/*
 * Overrides the EP ratio used by renderEntityAnalysis. A positive ratio from BestiaLustitiaSkill
 * takes precedence, then a positive ratio from VanityHelper, and otherwise the handler's own value
 * is kept.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.ability.skill.unique.BestiaLustitiaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityHelper;

import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerBestiaAppraisalMixin {

    /**
     * Targets the first float local stored in renderEntityAnalysis (ordinal 0).
     */
    @ModifyVariable(
            method = "renderEntityAnalysis",
            at = @At("STORE"),
            ordinal = 0,
            remap = false
    )
    private static float trnightmare$bestiaEpRatio(float ratio, LivingEntity target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return ratio;
        float bestia = BestiaLustitiaSkill.appraisalEpRatio(mc.player);
        // For example, if Bestia gives 0 and Vanity gives 1.5, the ratio becomes 1.5; if both give
        // 0 or less, the original ratio is returned.
        if (bestia > 0f) return bestia;
        float vanity = VanityHelper.appraisalEpRatio(mc.player);
        return vanity > 0f ? vanity : ratio;
    }
}
