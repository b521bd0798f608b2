/*
 * Adjusts the results of TensuraSkill's canInteractSkill and canActivateSkill for spectating
 * players whose original answer was false. Divine Wisdom Core hosting is checked before Conceptual
 * Existence host mode, and each defers to its own helper's mayUseSkill with the skill and its
 * instance. A spectator in neither mode gets false. A true result, a non-player or a non-spectator
 * keeps the original value.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ConceptualExistenceHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets spectating players use skills while Divine Wisdom Core hosting or Conceptual Existence
 * host mode allows them; other spectators keep the original result.
 */
@Mixin(value = TensuraSkill.class, remap = false)
public class DivineWisdomCoreHostingSkillMixin {

    /**
     * ModifyReturnValue applies at every return point, so the override covers every path through
     * canInteractSkill.
     */
    @ModifyReturnValue(method = "canInteractSkill", at = @At("RETURN"))
    private boolean trnightmare$hostingInteract(boolean original, ManasSkillInstance instance,
                                                LivingEntity entity) {
        if (original || !(entity instanceof Player player) || !player.isSpectator()) {
            return original;
        }
        // Because hosting is tested first, a player in both modes is judged only by
        // DivineWisdomCoreHelper.
        if (DivineWisdomCoreHelper.isHosting(player)) {
            return DivineWisdomCoreHelper.mayUseSkill(player, instance.getSkill(), instance);
        }
        if (ConceptualExistenceHelper.isHostMode(player)) {
            return ConceptualExistenceHelper.mayUseSkill(player, instance.getSkill(), instance);
        }
        // The original is already false here, so this matches keeping the original result.
        return false;
    }

    /**
     * Activation uses the same decision as interaction, and keyPressed plays no part in it.
     */
    @ModifyReturnValue(method = "canActivateSkill", at = @At("RETURN"))
    private boolean trnightmare$hostingActivate(boolean original, ManasSkillInstance instance,
                                                LivingEntity entity, int keyPressed) {
        if (original || !(entity instanceof Player player) || !player.isSpectator()) {
            return original;
        }
        if (DivineWisdomCoreHelper.isHosting(player)) {
            return DivineWisdomCoreHelper.mayUseSkill(player, instance.getSkill(), instance);
        }
        if (ConceptualExistenceHelper.isHostMode(player)) {
            return ConceptualExistenceHelper.mayUseSkill(player, instance.getSkill(), instance);
        }
        return false;
    }
}
