/*
 * Carries a skill's colored name from one call inside OverlayHandler.renderAbility to a later one,
 * so the HUD can draw it with TextAnimator effects. The first redirect returns getColoredName
 * unchanged but, when TextAnimatorCompat.useOnClient is true, stores it in a thread-local. The
 * second replaces the first drawSimpleScrollingText call and draws the stored component through
 * TextAnimatorCompatClient when it has effect tags. The injector at RETURN empties the
 * thread-local so a name cannot carry into a later call. The tagged path needs getColoredName to
 * run before that draw within the same call; otherwise the draw sees null and uses plain text.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.TextAnimatorCompatClient;
import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.util.client.RenderHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Draws the ability name in the HUD overlay with TextAnimator effect tags.</p>
 *
 * <p>{@link TensuraSkill#getColoredName()} is captured during
 * {@code renderAbility}; if it carries effect tags, the tagged component is
 * drawn instead of the plain scrolling text. The capture is cleared when
 * {@code renderAbility} returns.</p>
 */
@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerAbilityHudTextMixin {

    /**
     * Holds the name only between the capture redirect and the RETURN hook of one renderAbility
     * call; it is static because every handler here is static, and thread-local so each thread
     * sees only its own value.
     */
    private static final ThreadLocal<MutableComponent> TR_NM_COLORED = new ThreadLocal<>();

    @Redirect(
            method = "renderAbility",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getColoredName()Lnet/minecraft/network/chat/MutableComponent;"
            ),
            remap = false
    )
    private static MutableComponent trnightmare$captureColoredName(TensuraSkill skill) {
        MutableComponent colored = skill.getColoredName();
        // With the compat off nothing is stored, so the draw redirect finds null and falls back to
        // plain text.
        if (TextAnimatorCompat.useOnClient()) {
            TR_NM_COLORED.set(colored);
        }
        return colored;
    }

    @Redirect(
            method = "renderAbility",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/client/RenderHelper;drawSimpleScrollingText(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIII)V",
                    ordinal = 0
            ),
            remap = false
    )
    private static void trnightmare$drawTaggedAbilityName(
            GuiGraphics graphics, Font font, String text,
            int posX, int posY, int maxLength, int color) {
        MutableComponent colored = TR_NM_COLORED.get();
        // Both a captured component and effect tags are required; an untagged name keeps the
        // original scrolling text built from the String argument.
        if (colored != null && TextAnimatorCompat.hasEffectTags(colored)) {
            TextAnimatorCompatClient.drawTaggedHudText(
                    graphics, font, colored, posX, posY, maxLength, color);
            return;
        }
        // The fallback passes the arguments through unchanged, so the result matches the
        // unmodified overlay.
        RenderHelper.drawSimpleScrollingText(graphics, font, text, posX, posY, maxLength, color);
    }

    /**
     * The handler's parameters mirror renderAbility's, a ManasSkill, two ints and two booleans,
     * followed by CallbackInfo, which Mixin needs in order to match this injector to the target.
     */
    @Inject(
            method = "renderAbility",
            at = @At("RETURN"),
            remap = false
    )
    private static void trnightmare$clearColoredName(ManasSkill ability, int slot,
                                                     int mode, boolean isLeftSide,
                                                     boolean showFullInfo, CallbackInfo ci) {
        // remove() also drops this thread's entry, so the next call starts from null until the
        // capture redirect sets a value.
        TR_NM_COLORED.remove();
    }
}
