/*
 * Gives Tensura's hellfire field the white hellfire texture when BelialHellfireHelper reports that
 * its owner should use white hellfire, and leaves Tensura's texture in place otherwise.
 */
package com.github.ixrotro.trnightmare.mixin.client.tensura;

import com.github.ixrotro.trnightmare.ability.flame.BelialHellfireHelper;

import io.github.manasmods.tensura.client.entity.field.HellfireModel;
import io.github.manasmods.tensura.entity.magic.field.Hellfire;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HellfireModel.class, remap = false)
public class HellfireModelBelialMixin {

    /**
     * Injected at RETURN, so the original texture is computed first and then either replaced or
     * kept.
     */
    @Inject(method = "getTextureResource", at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$whiteHellfireTexture(Hellfire animatable,
            CallbackInfoReturnable<ResourceLocation> cir) {
        // Only the owner is inspected.
        if (BelialHellfireHelper.useWhiteHellfire(animatable.getOwner())) {
            cir.setReturnValue(BelialHellfireHelper.WHITE_HELLFIRE_TEXTURE);
        }
    }
}
