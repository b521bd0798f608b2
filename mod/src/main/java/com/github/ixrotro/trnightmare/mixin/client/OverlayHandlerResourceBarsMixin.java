/*
 * Appends up to three resource meters (spiritrons, nihility and stardust) after the base mod's
 * status bars are drawn. The render hook reads the overlay's shadowed player, graphics, font and
 * hardcore flag. It then hands each meter to the panel drawer with a slot number that only grows
 * when a meter is actually drawn, so shown meters pack without gaps. The panel drawer picks the
 * frame texture, places it on a two-row grid and draws a clamped fill and a centered label.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.NihilityHelper;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.util.StardustHelper;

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

@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerResourceBarsMixin {
    /**
     * Frame size and row pitch in GUI pixels; a row pitch of 11 against a frame height of 12 makes
     * stacked frames overlap by one pixel.
     */
    @Unique private static final int TRN_PANEL_W = 81;
    @Unique private static final int TRN_PANEL_H = 12;
    @Unique private static final int TRN_ROW_H = 11;
    /**
     * Width and height of the fill strip inside a frame, which is also the full width of a meter
     * at 100%.
     */
    @Unique private static final int TRN_FILL_W = 67;
    @Unique private static final int TRN_FILL_H = 9;
    @Unique private static final ResourceLocation TRN_SPIRITRON_SURVIVAL = trn$tex("textures/gui/spiritron/spiritron_frame_survival.png");
    @Unique private static final ResourceLocation TRN_SPIRITRON_CREATIVE = trn$tex("textures/gui/spiritron/spiritron_frame_creative.png");
    @Unique private static final ResourceLocation TRN_SPIRITRON_HARDCORE = trn$tex("textures/gui/spiritron/spiritron_frame_hardcore.png");
    @Unique private static final ResourceLocation TRN_SPIRITRON_FILL = trn$tex("textures/gui/spiritron/spiritron_meter.png");
    @Unique private static final ResourceLocation TRN_NIHILITY_SURVIVAL = trn$tex("textures/player_hud/nihility_frame_survival.png");
    @Unique private static final ResourceLocation TRN_NIHILITY_CREATIVE = trn$tex("textures/player_hud/nihility_frame_creative.png");
    @Unique private static final ResourceLocation TRN_NIHILITY_HARDCORE = trn$tex("textures/player_hud/nihility_frame_hardcore.png");
    @Unique private static final ResourceLocation TRN_NIHILITY_FILL = trn$tex("textures/player_hud/nihility_meter.png");
    @Unique private static final ResourceLocation TRN_STARDUST_SURVIVAL = trn$tex("textures/gui/stardust/stardust_frame_survival.png");
    @Unique private static final ResourceLocation TRN_STARDUST_CREATIVE = trn$tex("textures/gui/stardust/stardust_frame_creative.png");
    @Unique private static final ResourceLocation TRN_STARDUST_HARDCORE = trn$tex("textures/gui/stardust/stardust_frame_hardcore.png");
    @Unique private static final ResourceLocation TRN_STARDUST_FILL = trn$tex("textures/gui/stardust/stardust_meter.png");

    /**
     * Shadowed statics are set by the overlay handler itself; the hook only reads them.
     */
    @Shadow private static boolean isHardcore;
    @Shadow private static LocalPlayer player;
    @Shadow private static GuiGraphics graphics;
    @Shadow private static Font font;
    /**
     * Empty body; Mixin binds calls to the handler's real method.
     */
    @Shadow private static void renderWithFlipping(ResourceLocation texture, float x, float y, int width, int height, boolean isLeftSide) {}

    @Unique private static ResourceLocation trn$tex(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    @Inject(method = "renderStatusBars", at = @At("TAIL"))
    private static void trnightmare$renderResourceBars(CallbackInfo ci) {
        // Skips drawing until the handler has a player, graphics context and font to draw with.
        if (player == null || graphics == null || font == null) return;
        // In preview mode a meter is shown even when the player lacks the resource, filled from
        // placeholder values instead.
        boolean preview = OverlayHandler.shouldPreview(1);
        boolean left = OverlayHandler.isLeftSide(1);
        int slot = 0;
        // Placeholder reading is 75 of 100, which draws a 50-pixel fill (67 * 75 / 100 = 50.25,
        // truncated) labelled "75".
        if (SpiritronHelper.hasSpiritrons(player) || preview) {
            boolean owned = SpiritronHelper.hasSpiritrons(player);
            double current = owned ? SpiritronHelper.currentSpiritrons(player) : 75.0D;
            double max = owned ? SpiritronHelper.maxSpiritrons(player) : 100.0D;
            trn$panel(slot++, left, trn$frame(TRN_SPIRITRON_SURVIVAL, TRN_SPIRITRON_CREATIVE, TRN_SPIRITRON_HARDCORE), TRN_SPIRITRON_FILL, 2, 3, current, max, String.valueOf((long) current), 0xFFFFFF);
        }
        if (NihilityHelper.hasNihility(player) || preview) {
            boolean owned = NihilityHelper.hasNihility(player);
            // Preview nihility uses max 100000 and current 75000, labelled "75%"; the label is the
            // ratio truncated to a whole percent, not the raw amount.
            double max = owned ? NihilityHelper.max(player) : 100000.0D;
            double current = owned ? NihilityHelper.get(player) : max * 0.75D;
            trn$panel(slot++, left, trn$frame(TRN_NIHILITY_SURVIVAL, TRN_NIHILITY_CREATIVE, TRN_NIHILITY_HARDCORE), TRN_NIHILITY_FILL, 1, 2, current, max, (int) ((current / max) * 100.0D) + "%", 0xAA55FF);
        }
        if (StardustHelper.hasStardust(player) || preview) {
            boolean owned = StardustHelper.hasStardust(player);
            double current = owned ? StardustHelper.currentStardust(player) : 75.0D;
            double max = owned ? StardustHelper.maxStardust(player) : 100.0D;
            trn$panel(slot++, left, trn$frame(TRN_STARDUST_SURVIVAL, TRN_STARDUST_CREATIVE, TRN_STARDUST_HARDCORE), TRN_STARDUST_FILL, 2, 3, current, max, String.valueOf((long) current), 0xFFC8EC);
        }
    }

    /**
     * Creative is checked first, so a creative player in a hardcore world gets the creative frame.
     */
    @Unique private static ResourceLocation trn$frame(ResourceLocation survival, ResourceLocation creative, ResourceLocation hardcore) {
        if (player.isCreative()) return creative;
        return isHardcore ? hardcore : survival;
    }

    /**
     * fillY and textY are vertical offsets within the frame for the fill and the label; both are
     * given per meter.
     */
    @Unique private static void trn$panel(int slot, boolean left, ResourceLocation frame, ResourceLocation fill, int fillY, int textY, double current, double max, String text, int color) {
        // Slots fill two rows per column: slot 0 is column 0 row 0, slot 1 is column 0 row 1, slot
        // 2 is column 1 row 0.
        int column = slot / 2;
        // Columns step 81 pixels away from the anchor, rightward on the left side and leftward
        // otherwise; for example slot 2 on the right side sits at x = -162.
        float x = left ? TRN_PANEL_W * (column + 1) : -TRN_PANEL_W * (column + 1);
        float y = (slot % 2) * TRN_ROW_H;
        renderWithFlipping(frame, x, y, TRN_PANEL_W, TRN_PANEL_H, left);
        // A non-positive max gives an empty fill, which avoids dividing by zero; otherwise the
        // width is clamped to 0..67, so values over max or below zero cannot overflow the frame.
        int width = max <= 0.0D ? 0 : (int) Math.max(0.0D, Math.min(TRN_FILL_W, TRN_FILL_W * current / max));
        // A zero-width fill is skipped, but the frame and label are still drawn.
        if (width > 0) {
            // On the left side the fill starts 5 pixels into the frame; on the right it ends at
            // pixel 76, so a 50-pixel fill starts at x + 26.
            float fillX = x + (left ? 5 : 76 - width);
            RenderHelper.preciseBlit(graphics, fill, fillX, y + fillY, width, TRN_FILL_H, 1.0F, 0.0F, 0.0F, left ? width : -width, TRN_FILL_H, TRN_FILL_W, TRN_FILL_H, false);
        }
        // The label is centered across the 67-pixel fill width, starting 5 pixels in on the left
        // side and 9 pixels in on the right.
        RenderHelper.drawCenteredText(graphics, font, text, (int) x + (left ? 5 : 9), (int) y + textY, TRN_FILL_W, color);
    }
}
