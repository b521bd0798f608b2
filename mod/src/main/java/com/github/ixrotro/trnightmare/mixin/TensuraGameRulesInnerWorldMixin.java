/*
 * Overrides TensuraGameRules.canSkillGrief by dimension. Inner Worlds always forbid skill griefing
 * and Imaginary Space always allows it. Every other level keeps the original game-rule result.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TensuraGameRules.class, remap = false)
public abstract class TensuraGameRulesInnerWorldMixin {

    /**
     * Skills never grief blocks in Inner Worlds; in Imaginary Space they always may.
     */
    @ModifyReturnValue(method = "canSkillGrief", remap = false, at = @At("RETURN"))
    private static boolean trnightmareInnerWorldBlocksSkillGrief(boolean original, Level level) {
        // The Inner World check comes first, so a level matching both checks is denied.
        if (NightmareDimensions.isInnerWorld(level)) {
            return false;
        }
        if (NightmareDimensions.isImaginarySpace(level)) {
            return true;
        }
        // Outside both dimensions, the game rule's own answer stands.
        return original;
    }
}
