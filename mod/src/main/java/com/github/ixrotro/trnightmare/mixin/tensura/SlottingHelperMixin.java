package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.compat.tensura.NucleationSlottingCompat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.tensura.enchantment.SlottingHelper;
import io.github.manasmods.tensura.item.misc.ElementCoreItem;

import java.util.Map;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Teaches {@link SlottingHelper#onRelease} how to resolve a variant element core
 * to its index.
 *
 * <p>The map lookup inside {@code onRelease} is wrapped; on a miss, and when the key
 * is an {@link Item}, the index is resolved through {@link NucleationSlottingCompat}.
 */
@Mixin(SlottingHelper.class)
public class SlottingHelperMixin {

    /**
     * Wraps the Map.get calls inside onRelease. A value that is found is passed through unchanged.
     */
    @WrapOperation(
            method = "onRelease",
            at = @At(value = "INVOKE",
                     target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"),
            remap = false)
    private static Object trnightmare$resolveCoreIndex(Map<ElementCoreItem, Integer> map, Object key,
                                                       Operation<Object> original) {
        Object idx = original.call(map, key);
        // Only a miss reaches the fallback below.
        if (idx != null) return idx;
        // Only Item keys can be resolved through the compat lookup. Any other key keeps the null
        // miss.
        if (key instanceof Item item) {
            return NucleationSlottingCompat.elementIndex(item);
        }
        return null;
    }
}
