/*
 * Hooks the return of FlyingBallRenderer.getTextureLocation so that WhiteFlameVisualHelper can
 * substitute the texture of a flying projectile, using both the projectile entity and the texture
 * Tensura chose.
 */
package com.github.ixrotro.trnightmare.mixin.client.tensura;

import com.github.ixrotro.trnightmare.ability.flame.WhiteFlameVisualHelper;

import io.github.manasmods.tensura.client.entity.projectile.magic.FlyingBallRenderer;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lets WhiteFlameVisualHelper remap the texture of flying flame projectiles.
@Mixin(value = FlyingBallRenderer.class, remap = false)
public abstract class FlyingBallRendererWhiteFlameMixin {

    @Inject(method = "getTextureLocation(Lio/github/manasmods/tensura/entity/projectile/TensuraFlyingProjectile;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), cancellable = true)
    private void trnightmare$whiteFlameTexture(TensuraFlyingProjectile entity,
                                               CallbackInfoReturnable<ResourceLocation> cir) {
        // Runs after Tensura has resolved its texture, and a null result is passed through
        // unchanged.
        ResourceLocation original = cir.getReturnValue();
        if (original == null) return;
        // The helper's return value is always set, so it has to hand back the original location
        // when no swap applies.
        cir.setReturnValue(WhiteFlameVisualHelper.remapFlameTexture(entity, original));
    }
}
