/*
 * Runs on the crafter's recipe lookup result and drops it when the match is a
 * CountedShapelessRecipe.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.gear.recipe.CountedShapelessRecipe;

import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Excludes {@link CountedShapelessRecipe} from crafters.
 */
@Mixin(value = CrafterBlock.class, remap = false)
public abstract class CrafterCountedRecipeMixin {

    /**
     * Injected at RETURN, so the lookup has already picked its single recipe.
     */
    @Inject(
            method = "getPotentialResults",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void trnightmare$skipCounted(Level level, CraftingInput input, CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        Optional<RecipeHolder<CraftingRecipe>> result = cir.getReturnValue();
        // An empty result is left as is.
        if (!result.isPresent()) return;
        if (!(result.get().value() instanceof CountedShapelessRecipe)) return;
        // Another recipe is not searched for, so the crafter sees no match even if a different
        // recipe could also fit.
        cir.setReturnValue(Optional.empty());
    }
}
