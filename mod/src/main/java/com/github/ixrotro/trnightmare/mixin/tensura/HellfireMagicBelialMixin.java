/*
 * Two hooks on HellfireMagic.onRelease act only when BelialHellfireHelper.hasBelial is true for
 * the entity. At the head, heldTicks is raised to at least 1 before the original body reads it. At
 * return, a cooldown of 10 is set on the instance for the mode that was used.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.flame.BelialHellfireHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.spiritual.fire.HellfireMagic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Belial: hellfire casts without held ticks and gets a fixed 10-tick cooldown. */
@Mixin(value = HellfireMagic.class, remap = false)
public class HellfireMagicBelialMixin {

    /**
     * argsOnly with ordinal 0 selects the first int parameter, heldTicks; for example 0 becomes 1
     * and 25 stays 25.
     */
    @ModifyVariable(method = "onRelease", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private int trnightmare$belialSkipCastChannel(
            int heldTicks,
            ManasSkillInstance instance,
            LivingEntity entity,
            int keyNumber,
            int mode
    ) {
        if (BelialHellfireHelper.hasBelial(entity)) {
            return Math.max(heldTicks, 1);
        }
        return heldTicks;
    }

    @Inject(method = "onRelease", at = @At("RETURN"), remap = false)
    private void trnightmare$belialHellfireCooldown(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode, CallbackInfo ci) {
        if (!BelialHellfireHelper.hasBelial(entity)) {
            return;
        }
        // Entities without Belial are already filtered out above; a heldTicks below 1 skips the
        // cooldown.
        if (heldTicks < 1) {
            return;
        }
        // Runs after the original body, so 10 is the last cooldown written for this mode on this
        // path.
        instance.setCoolDown(
                10,
                mode
        );
    }
}
