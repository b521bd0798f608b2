package com.github.ixrotro.trnightmare.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SuspiciousEffectHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces {@link SuspiciousEffectHolder#getAllEffectHolders()} in
 * {@code CreativeModeTabs.generateSuspiciousStews} with a scan of the block registry that
 * skips entries whose holder value cannot be read.
 */
@Mixin(CreativeModeTabs.class)
public class SuspiciousEffectHolderNullFixMixin {

    /**
     * The original operation is never invoked. The list is rebuilt from every block holder in
     * registry order.
     */
    @WrapOperation(
        method = "generateSuspiciousStews",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/block/SuspiciousEffectHolder;getAllEffectHolders()Ljava/util/List;"),
        remap = false
    )
    private static List<SuspiciousEffectHolder> trnightmare$safeGetAllEffectHolders(
            Operation<List<SuspiciousEffectHolder>> original) {
        // A holder whose value throws is treated as missing and filtered out.
        return BuiltInRegistries.BLOCK.holders()
                .map(entry -> {
                    try {
                        return entry.value();
                    } catch (NullPointerException | IllegalStateException ignored) {
                        // A null here is dropped by the isInstance filter, because
                        // isInstance(null) is false.
                        return null;
                    }
                })
                .filter(SuspiciousEffectHolder.class::isInstance)
                .map(SuspiciousEffectHolder.class::cast)
                .collect(Collectors.toList());
    }
}
