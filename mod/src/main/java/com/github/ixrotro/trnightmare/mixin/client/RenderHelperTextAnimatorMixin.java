/*
 * Replaces drawShortenedText for text that carries text-effect tags, drawing it clipped to the
 * given width through the compat client; untagged text falls through to the original method.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.TextAnimatorCompatClient;
import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;

import io.github.manasmods.tensura.util.client.RenderHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderHelper.class, remap = false)
public class RenderHelperTextAnimatorMixin {
    @Inject(method = "drawShortenedText", at = @At("HEAD"), cancellable = true, remap = false)
    private static void trnightmare$clipTaggedShortText(GuiGraphics graphics, Font font, Component text, int posX, int posY, int maxWidth, int color, boolean appendDots, CallbackInfo ci) {
        if (!TextAnimatorCompat.hasEffectTags(text)) return;
        // The appendDots flag is not passed on, so the compat path clips tagged text without any
        // shortening marker.
        TextAnimatorCompatClient.drawClippedComponent(graphics, font, text, posX, posY, maxWidth, color);
        // Cancelling after the compat draw stops the original from drawing the same text again.
        ci.cancel();
    }
}
