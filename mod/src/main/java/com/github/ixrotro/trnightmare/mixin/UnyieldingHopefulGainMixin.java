/*
 * Doubles the Unyielding skill's per-tick point gain for entities at Hopeful Ego stage 2 or above.
 * It rewrites the value each time onTick reads one of two gain fields from the config, and it
 * passes the value through unchanged otherwise.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.feature.ego.personalities.HopefulEgo;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.UnyieldingSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hopeful Ego stage 2 or higher: doubles the Unyielding point gain read in {@code onTick} from the
 * {@code unyieldingPointGain} / {@code unyieldingPointGainMastered} config values.
 */
@Mixin(value = UnyieldingSkill.class, remap = false)
public class UnyieldingHopefulGainMixin {

    /**
     * Both field reads are targeted, so whichever gain onTick reads gets the same treatment.
     */
    @ModifyExpressionValue(
            method = "onTick",
            at = {
                    @At(value = "FIELD", target = "Lio/github/manasmods/tensura/config/ability/skill/UniqueSkillConfig$Unyielding;unyieldingPointGain:I"),
                    @At(value = "FIELD", target = "Lio/github/manasmods/tensura/config/ability/skill/UniqueSkillConfig$Unyielding;unyieldingPointGainMastered:I")
            }
    )
    private int trnightmare$hopefulPointGain(int gain, ManasSkillInstance instance, LivingEntity entity) {
        // Example: a configured gain of 3 becomes 6 at stage 2 or above and stays 3 at stage 0 or
        // 1.
        return HopefulEgo.hasStageAtLeast(entity, 2) ? gain * 2 : gain;
    }
}
