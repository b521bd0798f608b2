/*
 * Sends scrolling HUD text that carries text-effect tags to the compat drawer instead of the base
 * scrolling renderer. Both overloads of drawSimpleScrollingText are covered, one taking a
 * Component and one taking a String. Untagged text returns early and runs the original method
 * unchanged.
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
public class RenderHelperScrollingTextAnimatorMixin {
    /**
     * maxLength is passed on as the width limit for the tagged drawer.
     */
    @Inject(method = "drawSimpleScrollingText(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIII)V", at = @At("HEAD"), cancellable = true, remap = false)
    private static void trnightmare$clipTaggedScrollTextComponent(GuiGraphics guiGraphics, Font font, Component text, int posX, int posY, int maxLength, int color, CallbackInfo ci) {
        if (!TextAnimatorCompat.hasEffectTags(text)) return;
        // Drawing happens before the cancel, so tagged text is drawn exactly once, by the compat
        // path only.
        TextAnimatorCompatClient.drawTaggedHudText(guiGraphics, font, text, posX, posY, maxLength, color);
        ci.cancel();
    }

    @Inject(method = "drawSimpleScrollingText(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIII)V", at = @At("HEAD"), cancellable = true, remap = false)
    private static void trnightmare$clipTaggedScrollTextString(GuiGraphics guiGraphics, Font font, String text, int posX, int posY, int maxLength, int color, CallbackInfo ci) {
        // A String is wrapped as a literal Component so both overloads share one drawing path.
        if (!TextAnimatorCompat.hasEffectTags(text)) return;
        TextAnimatorCompatClient.drawTaggedHudText(guiGraphics, font, Component.literal(text), posX, posY, maxLength, color);
        ci.cancel();
    }
}
