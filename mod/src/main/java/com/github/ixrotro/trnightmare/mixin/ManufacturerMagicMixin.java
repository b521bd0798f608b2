/*
 * Rewrites the tick count that Magic.getCastingTime returns, passing the entity, the skill
 * instance and the computed value to ManufacturerFusionHelper and returning its result instead;
 * the magic level and manual flag are accepted only to match the target signature.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = Magic.class, remap = false)
public abstract class ManufacturerMagicMixin {

    @ModifyReturnValue(method = "getCastingTime(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;IZ)I", at = @At("RETURN"))
    private int trnightmare$manufacturerCastTime(int original, ManasSkillInstance skill,
                                                 LivingEntity entity, int magicLevel, boolean isManual) {
        // Runs at each return of the original method, so the reduction works on the finished
        // casting time rather than on any input to it.
        return ManufacturerFusionHelper.applyCastTimeReduction(entity, skill, original);
    }
}
