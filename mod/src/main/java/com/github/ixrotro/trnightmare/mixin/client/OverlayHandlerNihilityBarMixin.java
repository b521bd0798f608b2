/*
 * Adds a Nihility panel next to Tensura's status bars for players NihilityHelper reports as having
 * Nihility. The hook runs at the tail of renderStatusBars and reads the shadowed player, graphics
 * and font. It picks a background by game mode, then draws a fill bar scaled against a fixed
 * maximum of 100000 and a truncated percentage label. Mirroring follows isLeftSide(1): the
 * background goes through renderWithFlipping, and the fill goes through preciseBlit with a negated
 * texture width on the right.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.NihilityHelper;

import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.util.client.RenderHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the Nihility panel beside Tensura's status bars, mirrored with the
 * overlay side ({@code isLeftSide(1)}): panel background
 * (survival/creative/hardcore) 81×23 at y=0, the Nihility fill bar (up to
 * 67×9) at y=12 and the percentage text at y=13.
 */
@SuppressWarnings("ALL")
@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerNihilityBarMixin {

    @Shadow
    private static boolean isHardcore;
    @Unique
    private static final ResourceLocation NIHILITY_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/player_hud/nihility_survival.png");
    @Unique
    private static final ResourceLocation NIHILITY_BAR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/player_hud/nihility_bar.png");
    @Unique
    private static final ResourceLocation CREATIVE_BAR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/player_hud/nihility_creative.png");
    @Unique
    private static final ResourceLocation HARDCORE_BAR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/player_hud/nihility_hardcore.png");

    private static final int TENSURA_BARS_W = 81;
    private static final int BG_W = 81, BG_H = 23;
    private static final int BAR_W = 67;
    /**
     * Passed to preciseBlit as the texture width, while the drawn fill can be up to BAR_W (67) px
     * wide.
     */
    private static final int BAR_TEX_W = 57;
    private static final int BAR_H = 9;
    private static final float AURA_ROW_Y = 0.0F;
    private static final int AURA_TEXT_Y = 13;
    private static final float BAR_ROW_Y = 12.0F;
    private static final int PANEL_GAP = 2;
    private static final int TEXT_COLOR = 0xAA55FF;
    @Shadow
    private static LocalPlayer player;
    @Shadow
    private static GuiGraphics graphics;
    @Shadow
    private static Font font;

    @Shadow
    private static void renderWithFlipping(ResourceLocation texture, float x, float y, int width, int height, boolean isLeftSide) {
    }

    // Renders Nihility beside the status bars, mirrored with the overlay side.
    @Inject(method = "renderStatusBars", at = @At("TAIL"), remap = false)
    private static void trnightmare$renderNihility(CallbackInfo ci) {
        // Draws nothing until all three shadowed handler fields are set.
        if (player == null || graphics == null || font == null) return;

        if (!NihilityHelper.hasNihility(player))
            return;

        double nihility = NihilityHelper.get(player);
        // Fixed scale for both the fill and the percentage: 25000 gives 25%.
        double max = 100000.0;

        boolean left = OverlayHandler.isLeftSide(1);
        float panelX = nihilityPanelX(left);

        // With 25000 Nihility the fill is 67·0.25 = 16 px. Values above the maximum clamp to 67,
        // and Math.max keeps the divisor at least 1.
        int fillWidth = dynamicResizing(BAR_W, nihility, max);
        // left: anchored 5 px into the panel; right: fill ends at x=76
        int fillPosX = left ? 5 : 76 - fillWidth;
        // Offsets the 67 px text box to 5–72 on the left or 9–76 on the right, so it covers the
        // fill track on either side.
        int textPosX = left ? 5 : 9;

        // Casting truncates, so 99999 shows 99%.
        String text = (int) (nihility / max * 100) + "%";

        // y=0 high: the Nihility thematic panel background
        ResourceLocation bars_texture;

        // Creative takes precedence over hardcore.
        if (player.isCreative()) {
            bars_texture = CREATIVE_BAR;
        } else if (isHardcore) {
            bars_texture = HARDCORE_BAR;
        } else {
            bars_texture = NIHILITY_BACKGROUND;
        }


        // Panel x is +81 on the left and −81 on the right, placing it beside the 81 px wide status
        // bars.
        renderWithFlipping(bars_texture, panelX, 0, BG_W, BG_H, left);

        // y=12 high: the fill bar over the well
        preciseBlit(NIHILITY_BAR, panelX + fillPosX, BAR_ROW_Y, fillWidth, BAR_H, left);
        // and the percentage over it
        RenderHelper.drawCenteredText(graphics, font, text, (int) panelX + textPosX, AURA_TEXT_Y, BAR_W, TEXT_COLOR);
    }

    private static float nihilityPanelX(boolean leftSide) {
        return leftSide ? 81.0F : -81.0F;
    }

    private static int dynamicResizing(int max, double current, double maximum) {
        return (int) (max * Math.min(1, current / Math.max(1, maximum)));
    }

    private static void preciseBlit(ResourceLocation texture, float x, float y, int width, int height, boolean left) {
        // On the right the texture width is negated, matching the flipped background; the
        // destination width and height stay as given.
        RenderHelper.preciseBlit(graphics, texture, x, y, width, height, 1, 0f, 0f,
                (left) ? width : (float) -width, height, BAR_TEX_W, BAR_H, false);
    }
}
