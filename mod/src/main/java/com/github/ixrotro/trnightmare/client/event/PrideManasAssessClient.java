/*
 * Shows a red full-screen overlay, a reticle, text readouts and tinted, shortened fog while the
 * observation effect is on. The effect is on when markHeld has been called without release, while
 * its 3-tick grace runs, or when PrideManasSkill reports a held observation instance for the local
 * player on the last client tick. onClientTick eases currentStrength toward 1 or 0. The fog and
 * GUI handlers keep drawing while the effect is on or the strength is still fading. register must
 * run to attach the fog handlers to the given bus and the tick and GUI handlers to the NeoForge
 * game bus.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.PrideManasSkill;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PrideManasAssessClient {
    private static final int RED = 0xD64052;
    private static final int RED_DEEP = 0x5A0C16;
    private static final int WHITE = 0xFFFFFF;
    private static final int VEIL = 0x140307;

    private static boolean holdActive;
    private static boolean syncedActive;
    /**
     * Set to 3 by markHeld and lowered by one each client tick; while positive, isEffectActive
     * stays true.
     */
    private static int heldGraceTicks;
    /**
     * Eased 0..1 amount; only onClientTick changes it, and it snaps to 0 below 0.01.
     */
    private static float currentStrength;

    private PrideManasAssessClient() {
    }

    public static void register(IEventBus neoForgeBus) {
        neoForgeBus.addListener(PrideManasAssessClient::onComputeFogColor);
        neoForgeBus.addListener(PrideManasAssessClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(PrideManasAssessClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(PrideManasAssessClient::onRenderGui);
    }

    public static void markHeld() {
        holdActive = true;
        heldGraceTicks = 3;
    }

    public static void release() {
        holdActive = false;
        heldGraceTicks = 0;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // With no local player, all state resets, so the overlay cannot carry over into the next
        // session.
        if (player == null) {
            holdActive = false;
            syncedActive = false;
            heldGraceTicks = 0;
            currentStrength = 0.0F;
            return;
        }

        syncedActive = PrideManasSkill.getHeldObservationInstance(player) != null;
        if (heldGraceTicks > 0) {
            heldGraceTicks--;
        }

        boolean active = isEffectActive();
        float targetStrength = active ? 1.0F : 0.0F;
        // Eases 35% of the gap per tick while on and 20% while off. From 1, the off decay goes
        // 0.8, 0.64, … and passes below 0.01 after 21 ticks, where it snaps to 0.
        currentStrength = Mth.lerp(active ? 0.35F : 0.20F, currentStrength, targetStrength);
        if (currentStrength < 0.01F) {
            currentStrength = 0.0F;
        }
    }

    private static void onRenderGui(RenderGuiEvent.Post event) {
        if (!isEffectActive() && currentStrength <= 0.0F) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        long time = Util.getMillis();
        // While the effect is on, the strength is at least 0.72, so the overlay appears at once
        // instead of waiting for the ease-in; after that it follows the fade.
        float strength = Mth.clamp(Math.max(currentStrength, isEffectActive() ? 0.72F : 0.0F), 0.0F, 1.0F);

        renderVeil(graphics, width, height, time, strength);
        renderReticle(graphics, width, height, time, strength);
        renderReadouts(graphics, mc.font, width, height, time, strength);
    }

    private static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!isEffectActive() && currentStrength <= 0.0F) {
            return;
        }

        // Fog tint uses at least 0.65 strength, even while fading out. Example: red 0.5 at full
        // strength becomes 0.5 * 0.70 + 0.22 = 0.57.
        float strength = Mth.clamp(Math.max(currentStrength, 0.65F), 0.0F, 1.0F);
        event.setRed(Mth.lerp(strength, event.getRed(), event.getRed() * 0.70F + 0.22F));
        event.setGreen(Mth.lerp(strength, event.getGreen(), event.getGreen() * 0.35F + 0.06F));
        event.setBlue(Mth.lerp(strength, event.getBlue(), event.getBlue() * 0.42F + 0.10F));
    }

    private static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!isEffectActive() && currentStrength <= 0.0F) {
            return;
        }

        // NeoForge applies the changed fog distances and shape only when this event is cancelled.
        event.setNearPlaneDistance(0.0F);
        event.setFarPlaneDistance(42.0F);
        event.setFogShape(FogShape.SPHERE);
        event.setCanceled(true);
    }

    private static boolean isEffectActive() {
        return holdActive || syncedActive || heldGraceTicks > 0;
    }

    private static void renderVeil(GuiGraphics graphics, int width, int height, long time, float strength) {
        // Full-screen veil alpha runs from 28 to 62 as strength goes from 0 to 1.
        int veilAlpha = Mth.clamp(Math.round(28.0F + strength * 34.0F), 0, 255);
        graphics.fill(0, 0, width, height, argb(veilAlpha, VEIL));

        int bands = 6;
        // Six adjacent rectangular frames tile the outer border to a depth of six steps, about a
        // third of each axis. Example: width 480 gives stepX 26. The max(1) keeps tiny screens
        // from getting zero-size steps.
        int stepX = Math.max(1, width / (bands * 3));
        int stepY = Math.max(1, height / (bands * 3));
        int bandAlpha = Mth.clamp(Math.round(8.0F + strength * 14.0F), 0, 255);
        for (int i = 0; i < bands; i++) {
            int left = i * stepX;
            int top = i * stepY;
            int color = argb(bandAlpha, VEIL);
            graphics.fill(left, top, left + stepX, height - top, color);
            graphics.fill(width - left - stepX, top, width - left, height - top, color);
            graphics.fill(left + stepX, top, width - left - stepX, top + stepY, color);
            graphics.fill(left + stepX, height - top - stepY, width - left - stepX, height - top, color);
        }

        // A 2-pixel line sweeps from top to bottom every 2800 ms and is clipped at the bottom
        // edge.
        int sweepY = Math.round((time % 2800L) / 2800.0F * height);
        graphics.fill(0, sweepY, width, Math.min(height, sweepY + 2), argb(Mth.clamp(Math.round(50.0F + strength * 70.0F), 0, 255), RED));

        // Faint scanlines every 4 pixels.
        for (int line = 0; line < height; line += 4) {
            graphics.fill(0, line, width, line + 1, argb(Mth.clamp(Math.round(10.0F + strength * 16.0F), 0, 255), RED_DEEP));
        }
    }

    private static void renderReticle(GuiGraphics graphics, int width, int height, long time, float strength) {
        int centerX = width / 2;
        int centerY = height / 2;
        // Example for a 480x270 GUI: radius max(18, 27) = 27 and arm max(8, 9) = 9.
        int radius = Math.max(18, Math.min(width, height) / 10);
        int arm = Math.max(8, radius / 3);
        // Brackets breathe up to 3 pixels outward and inward over a 1200 ms sine cycle.
        int pulse = Math.round(Mth.sin((time % 1200L) / 1200.0F * ((float) Math.PI * 2.0F)) * 3.0F);
        int bright = argb(Mth.clamp(Math.round(120.0F + strength * 95.0F), 0, 255), RED);
        int dim = argb(Mth.clamp(Math.round(40.0F + strength * 50.0F), 0, 255), RED_DEEP);
        int core = argb(Mth.clamp(Math.round(140.0F + strength * 110.0F), 0, 255), WHITE);

        drawBracket(graphics, centerX - radius - pulse, centerY - radius - pulse, arm, true, true, bright);
        drawBracket(graphics, centerX + radius + pulse, centerY - radius - pulse, arm, false, true, bright);
        drawBracket(graphics, centerX - radius - pulse, centerY + radius + pulse, arm, true, false, bright);
        drawBracket(graphics, centerX + radius + pulse, centerY + radius + pulse, arm, false, false, bright);

        graphics.fill(centerX - radius / 2, centerY - 1, centerX + radius / 2, centerY + 1, dim);
        graphics.fill(centerX - 1, centerY - radius / 2, centerX + 1, centerY + radius / 2, dim);
        graphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 2, core);
    }

    /**
     * (x, y) is the outer corner. Bottom corners are drawn once, extending upward from it.
     */
    private static void drawBracket(GuiGraphics graphics, int x, int y, int arm, boolean left, boolean top, int color) {
        // The left and top flags pick which side of the corner the 2-pixel thickness and the arms
        // lie on, so each bracket opens toward the screen center.
        int thickness = 2;
        if (top && left) {
            graphics.fill(x, y, x + thickness, y + arm, color);
            graphics.fill(x, y, x + arm, y + thickness, color);
        } else if (top) {
            graphics.fill(x - thickness, y, x, y + arm, color);
            graphics.fill(x - arm, y, x, y + thickness, color);
        }

        if (!top) {
            if (left) {
                graphics.fill(x, y - arm, x + thickness, y, color);
                graphics.fill(x, y - thickness, x + arm, y, color);
            } else {
                graphics.fill(x - thickness, y - arm, x, y, color);
                graphics.fill(x - arm, y - thickness, x, y, color);
            }
        }
    }

    private static void renderReadouts(GuiGraphics graphics, Font font, int width, int height, long time, float strength) {
        int titleAlpha = Mth.clamp(Math.round(150.0F + strength * 90.0F), 0, 255);
        int subAlpha = Mth.clamp(Math.round(90.0F + strength * 70.0F), 0, 255);
        // The pulse alpha runs from 130 to 200, peaking twice per 1400 ms because of the absolute
        // value of the sine.
        int pulse = Mth.clamp(Math.round(130.0F + 70.0F * Math.abs(Mth.sin((time % 1400L) / 1400.0F * ((float) Math.PI * 2.0F)))), 0, 255);
        drawLine(graphics, font, 16, 16, Component.translatable("skill.pride.observation").getString(), titleAlpha, RED);
        drawLine(graphics, font, 16, 28, "Analyzing copied skill signatures", subAlpha, RED_DEEP);
        drawLine(graphics, font, 16, height - 24, "Hold steady to observe combat data", pulse, RED);
        // Placed a fixed 162 pixels from the right edge rather than measured from the text width.
        drawLine(graphics, font, width - 162, 16, "PRIDE MANAS", titleAlpha, WHITE);
    }

    private static void drawLine(GuiGraphics graphics, Font font, int x, int y, String text, int alpha, int rgb) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0F);
        // Scaling after the translate keeps x and y in screen pixels and shrinks only the text.
        pose.scale(0.75F, 0.75F, 1.0F);
        graphics.drawString(font, text, 0, 0, argb(Mth.clamp(alpha, 0, 255), rgb), true);
        pose.popPose();
    }

    private static int argb(int alpha, int rgb) {
        // The masks keep an out-of-range alpha or colour from spilling into the other channels.
        return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }
}
