/*
 * Forces Minecraft.shouldEntityAppearGlowing to return true for any entity that
 * CurseGathererClient reports as sensed; for other entities the original check runs unchanged.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.event.CurseGathererClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes entities sensed by {@link CurseGathererClient} appear glowing.
 */
@Mixin(value = Minecraft.class, remap = false)
public class MinecraftCurseSenseMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void trnightmare$curseSense(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only true is ever forced, so a false here never hides an entity that glows for other
        // reasons.
        if (CurseGathererClient.senses(entity)) {
            cir.setReturnValue(true);
        }
    }
}
