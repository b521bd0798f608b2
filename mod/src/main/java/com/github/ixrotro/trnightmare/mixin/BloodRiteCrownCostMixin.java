/*
 * Lets BloodRite.crownCost override Magic's energy check: a non-null answer replaces it, and null
 * leaves the original check running.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the blood rite crown decide the magic energy check whenever it returns a result. */
@Mixin(value = Magic.class, remap = false)
public abstract class BloodRiteCrownCostMixin {

    /**
     * HEAD plus cancellable means a set return value skips Magic's own aura and magicule cost
     * check entirely.
     */
    @Inject(
            method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void trnightmare$haemalCrownCost(LivingEntity entity, ManasSkillInstance ins, double auraCostPerSecond, double magiculeCostPerSecond, CallbackInfoReturnable<Boolean> cir) {
        Boolean out = BloodRite.crownCost(entity, ins, auraCostPerSecond, magiculeCostPerSecond);
        // The Boolean is boxed so that null can mean "no opinion"; true and false both become the
        // final result.
        if (out != null) cir.setReturnValue(out);
    }
}
