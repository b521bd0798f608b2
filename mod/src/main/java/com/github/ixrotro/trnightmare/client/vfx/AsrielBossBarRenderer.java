package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

/** Swaps the default progress bar for a flowing rainbow one with Asriel's name enlarged above it. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class AsrielBossBarRenderer {

    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final float NAME_SCALE = 1.5f;
    private static final int BAR_DROP = 6;
    private static final int NAME_GAP = 2;

    // The hue flows along the bar over time.
    private static final float HUE_SPEED = 0.012f;
    private static final float HUE_SPAN = 0.85f;
    // The bright mark races along the bar.
    private static final float SHINE_SPEED = 4.0f;
    private static final int SHINE_WIDTH = 14;
    private static final int SHINE_PERIOD = 262;
    private static final int FRAME = 0xC0000000;
    private static final int BACKGROUND = 0xFF241830;

    private AsrielBossBarRenderer() {
    }

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bar = event.getBossEvent();
        // Only bars whose name style carries this insertion string are replaced; every other bar
        // is left to the default drawing.
        if (!"trnightmare:asriel_boss_bar".equals(bar.getName().getStyle().getInsertion())) return;

        // Cancelling stops the default bar and name, which would otherwise be drawn under ours.
        event.setCanceled(true);
        GuiGraphics graphics = event.getGuiGraphics();
        // Millis rather than ticks, so the flow is the same at any framerate.
        float time = Util.getMillis() / 50f;

        int left = event.getX();
        int top = event.getY() + BAR_DROP;
        drawBar(graphics, left, top, bar.getProgress(), time);

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        Component name = bar.getName();
        drawName(graphics, font, name, left + BAR_WIDTH / 2, top - NAME_GAP);

        // Reserve the extra room the bar was pushed down by.
        event.setIncrement(event.getIncrement() + BAR_DROP);
    }

    private static void drawBar(GuiGraphics graphics, int left, int top, float progress, float time) {
        graphics.fill(left - 1, top - 1, left + BAR_WIDTH + 1, top + BAR_HEIGHT + 1, FRAME);
        graphics.fill(left, top, left + BAR_WIDTH, top + BAR_HEIGHT, BACKGROUND);

        // Progress 0..1 becomes a filled width of 0..182 whole pixels.
        int fill = Mth.lerpDiscrete(progress, 0, BAR_WIDTH);
        // Starts off-screen left so the mark enters and leaves cleanly instead of popping at either end.
        float shinePos = (time * SHINE_SPEED) % SHINE_PERIOD - SHINE_WIDTH;
        for (int i = 0; i < fill; i++) {
            // Hue is fixed per pixel against the full bar width, not the filled width, so colours
            // don't slide as the bar drains. Across the bar it covers 0.85 of the wheel, so the
            // two ends differ in colour.
            float hue = Mth.frac(i / (float) BAR_WIDTH * HUE_SPAN - time * HUE_SPEED);
            // Full colour collapses to a low-chroma version of the same hue where the mark passes, so it
            // brightens without washing out to white
            float shine = 1f - Math.abs(i - shinePos) / SHINE_WIDTH;
            shine = Mth.clamp(shine, 0f, 1f);
            // Saturation runs from 0.75 down to 0.25 at the centre of the mark.
            float saturation = 0.75f - 0.50f * shine;
            int color = Mth.hsvToRgb(hue, saturation, 1.0f);
            // hsvToRgb gives RGB only, so full alpha is ORed in.
            graphics.fill(left + i, top, left + i + 1, top + BAR_HEIGHT, 0xFF000000 | color);
        }

        // One-pixel highlight on top and shadow at the bottom of the filled part
        if (fill > 0) {
            graphics.fill(left, top, left + fill, top + 1, 0x70FFFFFF);
            graphics.fill(left, top + BAR_HEIGHT - 1, left + fill, top + BAR_HEIGHT, 0x50000000);
        }
    }

    private static void drawName(GuiGraphics graphics, Font font, Component name, int centerX, int baseline) {
        int width = TextAnimatorCompat.useOnClient() && TextAnimatorCompat.hasEffectTags(name)
                // Measure only the visible letters, without the effect tags, so the name centres correctly.
                ? font.width(Component.literal(
                        TextAnimatorCompat.stripEffectTags(name.getString())).withStyle(name.getStyle()))
                : font.width(name);

        graphics.pose().pushPose();
        // Lift by the scaled line height so the enlarged name ends at the baseline above our bar.
        graphics.pose().translate(centerX, baseline - font.lineHeight * NAME_SCALE, 0);
        graphics.pose().scale(NAME_SCALE, NAME_SCALE, 1);
        // Width is in unscaled font units, matching the scaled pose, so -width/2 centres the name
        // on centerX.
        graphics.drawString(font, name, -width / 2, 0,
                TextAnimatorCompat.effectSafeColor(name, 0xFFFFFFFF));
        graphics.pose().popPose();
    }
}
