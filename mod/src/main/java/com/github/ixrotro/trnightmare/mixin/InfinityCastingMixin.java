/*
 * Vetoes Magic.canTick for the spell Infinity has selected from its spellbook, but only while the
 * user has the Infinity skill and it is ticking. Any other spell, or a user without Infinity,
 * falls through to the original check.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.unique.InfinitySkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Magic.class, remap = false)
public abstract class InfinityCastingMixin {

    @Inject(method = "canTick", at = @At("HEAD"), cancellable = true)
    private void trnightmare$disableInfinitySelectedSpellTick(ManasSkillInstance spell,
                                                              LivingEntity user,
                                                              CallbackInfoReturnable<Boolean> cir) {
        // Null arguments leave the decision to the original method.
        if (spell == null || user == null) {
            return;
        }
        ManasSkillInstance infinity = SkillAPI.getSkillsFrom(user)
                .getSkill(InfinitySkill.INFINITY_ID)
                .orElse(null);
        if (infinity == null) {
            return;
        }
        // Spells are compared by reference, so only the exact instance returned by
        // selectedSpellbookSpell is blocked. This hook only forces false, never true.
        if (TickingSkill.isTickingSkill(user, infinity.getSkill(), 0)
                && InfinitySkill.selectedSpellbookSpell(user, infinity) == spell) {
            cir.setReturnValue(false);
        }
    }
}
