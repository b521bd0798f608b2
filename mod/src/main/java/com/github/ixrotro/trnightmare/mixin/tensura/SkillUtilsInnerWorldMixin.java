package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adjusts Tensura's spiritual-world check for this mod's dimensions: the Inner World is
 * never a spiritual world, the Imaginary Space always is.
 */
@Mixin(targets = "io.github.manasmods.tensura.ability.SkillUtils", remap = false)
public class SkillUtilsInnerWorldMixin {

    /**
     * The checks run after the original, so these dimensions override whatever Tensura returned.
     */
    @ModifyReturnValue(method = "inSpiritualWorld", at = @At("RETURN"), remap = false)
    private static boolean trnightmare$modSpiritualWorlds(boolean original, ResourceKey<Level> dimension) {
        // The Inner World is its own pocket space, distinct from the spiritual world.
        if (NightmareDimensions.isInnerWorldKey(dimension)) return false;
        // Imaginary Space is always part of the Spiritual World — always mark it so.
        if (NightmareDimensions.isImaginarySpaceKey(dimension)) return true;
        // Any other dimension keeps Tensura's own answer.
        return original;
    }
}
