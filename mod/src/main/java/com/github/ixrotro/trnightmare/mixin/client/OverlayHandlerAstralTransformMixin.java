/*
 * Forces the "width" local in OverlayHandler.transform to AstralHudLayout.OVERLAY_W for element 2
 * when the player has deep storage. This keeps the transformed width in step with the wider
 * six-slot ability layer.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.AstralHudLayout;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerAstralTransformMixin {

    @Shadow private static LocalPlayer player;

    @ModifyVariable(
            method = "transform",
            at = @At("STORE"),
            name = "width",
            remap = false
    )
    private static float trnightmare$astralSpineWidth(float width, int element) {
        // Element 2 is the index the six-slot mixin passes to isLeftSide, so other overlay
        // elements keep their width.
        if (element == 2 && player != null
                && AstralLightHelper.hasDeepStorage(player)) {
            return AstralHudLayout.OVERLAY_W;
        }
        return width;
    }
}
