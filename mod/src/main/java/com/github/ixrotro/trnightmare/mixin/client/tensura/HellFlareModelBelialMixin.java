/*
 * Swaps the texture of Tensura's hell flare field for the white variant whenever
 * BelialHellfireHelper approves the entity's owner.
 */
package com.github.ixrotro.trnightmare.mixin.client.tensura;

import com.github.ixrotro.trnightmare.ability.flame.BelialHellfireHelper;

import io.github.manasmods.tensura.client.entity.field.HellFlareModel;
import io.github.manasmods.tensura.entity.magic.field.HellFlare;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HellFlareModel.class, remap = false)
public class HellFlareModelBelialMixin {

    /**
     * At RETURN, Tensura's own lookup has already run, and its result is discarded when the swap
     * applies.
     */
    @Inject(method = "getTextureResource", at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$whiteHellFlareTexture(HellFlare animatable,
            CallbackInfoReturnable<ResourceLocation> cir) {
        // The check rests on the owner, not on the flare entity itself.
        if (BelialHellfireHelper.useWhiteHellfire(animatable.getOwner())) {
            cir.setReturnValue(BelialHellfireHelper.WHITE_HELL_FLARE_TEXTURE);
        }
    }
}
