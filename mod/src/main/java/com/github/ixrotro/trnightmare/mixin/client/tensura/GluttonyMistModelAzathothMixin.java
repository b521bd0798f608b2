package com.github.ixrotro.trnightmare.mixin.client.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothSoulGluttonyHelper;
import com.github.ixrotro.trnightmare.client.event.SoulGluttonyShaders;

import io.github.manasmods.tensura.client.entity.misc.GluttonyMistModel;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends the Gluttony mist projectile visual swap to cover Soul Gluttony.
 *
 * <p>Priority logic:
 * <ul>
 *   <li>Nodens SG: overrides the texture with the Nodens mist and the renderType with
 *       {@link SoulGluttonyShaders#eyes}.
 *   <li>Azathoth SG: overrides the texture with the Azathoth mist and the renderType with
 *       {@link SoulGluttonyShaders#nebula}.
 *   <li>Any other mist: untouched.
 * </ul>
 */
@Mixin(value = GluttonyMistModel.class, remap = false)
public class GluttonyMistModelAzathothMixin {

    /**
     * Both textures live under the trnightmare namespace and are returned instead of Tensura's
     * mist texture.
     */
    @Unique
    private static final ResourceLocation trnightmare$AZATHOTH_MIST = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/soul_gluttony/azathoth_mist.png");

    @Unique
    private static final ResourceLocation trnightmare$NODENS_MIST = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/soul_gluttony/nodens_mist.png");

    // ── Texture swap ──────────────────────────────────────────────────────────

    @Inject(method = "getTextureResource(Lio/github/manasmods/tensura/entity/magic/beam/PredatorMistProjectile;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$azathothTexture(PredatorMistProjectile entity,
                                              CallbackInfoReturnable<ResourceLocation> cir) {
        // Setting a return value at HEAD skips Tensura's method entirely. Nodens is checked first,
        // so an entity matching both checks gets the Nodens mist.
        if (AzathothSoulGluttonyHelper.isNodensSoulGluttony(entity)) {
            cir.setReturnValue(trnightmare$NODENS_MIST);
        } else if (AzathothSoulGluttonyHelper.isAzathothSoulGluttony(entity)) {
            cir.setReturnValue(trnightmare$AZATHOTH_MIST);
        }
        // Other mists keep Tensura's texture.
    }

    // ── RenderType swap ───────────────────────────────────────────────────────

    /**
     * Nodens SG: overrides the renderType with {@link SoulGluttonyShaders#eyes}.
     * Azathoth SG: overrides the renderType with {@link SoulGluttonyShaders#nebula}.
     * Other mists keep Tensura's renderType.
     */
    @Inject(method = "getRenderType",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$azathothRenderType(PredatorMistProjectile entity,
                                                 ResourceLocation texture,
                                                 CallbackInfoReturnable<RenderType> cir) {
        // Same check order as the texture swap, so an entity matching both gets the Nodens texture
        // and the Nodens shader together.
        if (AzathothSoulGluttonyHelper.isNodensSoulGluttony(entity)) {
            // The texture argument is passed into the shader render type unchanged.
            cir.setReturnValue(SoulGluttonyShaders.eyes(texture));
        } else if (AzathothSoulGluttonyHelper.isAzathothSoulGluttony(entity)) {
            cir.setReturnValue(SoulGluttonyShaders.nebula(texture));
        }
    }
}
