/*
 * Overrides the Haki model's texture lookup for dragon Haki fields, building a path under the mod
 * namespace from the field's factor name. Any other HakiField keeps the texture the original
 * method returns.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.entity.beam.DragonHakiField;

import io.github.manasmods.tensura.client.entity.field.HakiModel;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.texture.AnimatableTexture;

/**
 * Supplies a per-factor texture for the dragon Haki field, taken from
 * {@code textures/entity/field/dragon_haki/}.
 */
@Mixin(value = HakiModel.class, remap = false)
public abstract class HakiModelDragonFactorMixin {

    @Inject(
            method = "getTextureResource(Lio/github/manasmods/tensura/entity/magic/field/haki/HakiField;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void trnightmare$dragonFactorTexture(HakiField field, CallbackInfoReturnable<ResourceLocation> cir) {
        if (field instanceof DragonHakiField dragon) {
            // Locale.ROOT keeps the lower-casing independent of the system locale; a factor
            // constant named STORM would map to
            // trnightmare:textures/entity/field/dragon_haki/storm.png.
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "textures/entity/field/dragon_haki/" + dragon.getFactor().name().toLowerCase(Locale.ROOT) + ".png"
            );
            // The path is passed through GeckoLib's AnimatableTexture.setAndUpdate before it is
            // returned to the model.
            AnimatableTexture.setAndUpdate(texture);
            cir.setReturnValue(texture);
        }
    }
}
