/*
 * Rewrites the magicule cost argument of Magic.isOutOfEnergy before its body runs. The original
 * cost is passed, with the entity and skill, to DragonSlayerProgression.magiculeCost, and the aura
 * cost is left as it is.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = Magic.class, remap = false)
public abstract class DragonSlayerMagicCostMixin {

    /**
     * argsOnly limits matching to parameters, and ordinal 1 picks the second double in the
     * descriptor, the one this handler treats as the magicule cost.
     */
    @ModifyVariable(
            method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1
    )
    private double trnightmare$dragonSlayerMagiculeCost(
            double magiculeCost,
            LivingEntity entity,
            ManasSkillInstance skill,
            double auraCost
    ) {
        // The returned value replaces the parameter for the rest of isOutOfEnergy.
        return DragonSlayerProgression.magiculeCost(entity, skill, magiculeCost);
    }
}
