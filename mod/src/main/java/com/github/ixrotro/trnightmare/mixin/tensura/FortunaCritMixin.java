/*
 * Adds a check at the head of DamagingHandler's handler lambda$init$5, which receives the
 * attacker, the target, the damage and two Changeable values. If the attacker has FORTUNA learned
 * and toggled, the handler returns EventResult.pass() right away. require = 0 lets the mixin apply
 * with no error when no method of that name exists, in which case this hook does nothing.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.handler.DamagingHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DamagingHandler.class, remap = false)
public class FortunaCritMixin {
    @Inject(method = "lambda$init$5", at = @At("HEAD"), cancellable = true, require = 0)
    private static void trnightmare$fortunaCrit(LivingEntity attacker, Entity target, float damage,
                                                Changeable<?> multiplier, Changeable<?> chance,
                                                CallbackInfoReturnable<EventResult> cir) {
        // A missing FORTUNA instance maps to false, so only a learned and toggled skill counts;
        // setReturnValue on the cancellable callback also cancels the rest of the handler.
        boolean hasFortunaOn = SkillAPI.getSkillsFrom(attacker)
                .getSkill(UltimateSkills.FORTUNA.get())
                .map(instance -> instance.isToggled())
                .orElse(false);

        // A toggled Fortuna skips the handler's own crit logic
        if (hasFortunaOn) cir.setReturnValue(EventResult.pass());
    }
}
