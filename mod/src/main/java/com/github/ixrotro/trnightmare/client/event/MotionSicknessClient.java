/*
 * Drives the client side of the motion-sickness effect. strength turns the local player's effect
 * into a scale factor k that ramps down over the last 30 ticks. That factor sways the camera
 * angles, pulses the field of view and tints the GUI with a pulsing green wash and edge bands. All
 * three handlers use the same clock, tickCount plus partial tick, so their sine terms stay in
 * step.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-only counterpart of the motion-sickness effect: slow rhythmic sway
 * of the camera, a pulsing field of view and a sick green vignette, all
 * tracking the player's current amplifier and fading out alongside the
 * effect. The camera sway is skipped in the mirrored camera view.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class MotionSicknessClient {
    private MotionSicknessClient() {}

    /** 0 with no effect, growing with the amplifier (1 for level I, 1.5 for II, 2 for III). */
    private static float strength(float partial) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return 0f;
        }
        MobEffectInstance effect = player.getEffect(NightmareMobEffects.MOTION_SICKNESS);
        if (effect == null) {
            return 0f;
        }
        float fadeOut = effect.isInfiniteDuration()
                ? 1f : Mth.clamp((effect.getDuration() - partial) / 30f, 0f, 1f);
        return (1f + 0.5f * effect.getAmplifier()) * fadeOut;
    }

    private static float time(float partial) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0f : player.tickCount + partial;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float partial = (float) event.getPartialTick();
        float k = strength(partial);
        // Mirrored camera views get no sway.
        if (k <= 0f || Minecraft.getInstance().options.getCameraType().isMirrored()) {
            return;
        }
        float t = time(partial);
        // Each angle uses a different frequency and phase, so roll (up to 5°), pitch (1.6°) and
        // yaw (1.2°) drift in and out of step, each scaled by k.
        event.setRoll(event.getRoll() + Mth.sin(t * 0.07f) * 5f * k);
        event.setPitch(event.getPitch() + Mth.sin(t * 0.11f + 1.3f) * 1.6f * k);
        event.setYaw(event.getYaw() + Mth.sin(t * 0.05f + 0.7f) * 1.2f * k);
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        float partial = (float) event.getPartialTick();
        float k = strength(partial);
        if (!(k > 0f)) {
            return;
        }
        float t = time(partial);
        // The world pulses in and out, like a breath losing its rhythm.
        event.setFOV(event.getFOV() * (1.0 + Mth.sin(t * 0.09f) * 0.035 * k));
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Capped at 1.5 so higher levels don't darken the overlay further.
        float k = Math.min(1.5f, strength(partial));
        if (k <= 0f || Minecraft.getInstance().options.hideGui) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        float pulse = 0.5f + 0.5f * Mth.sin(time(partial) * 0.09f);
        // Example at k 1: with pulse 1, edge alpha is 255 × 0.34 ≈ 86, and it is clamped to 60% at
        // most.
        int edge = (int) (255 * Mth.clamp((0.22f + 0.12f * pulse) * k, 0f, 0.6f));
        int wash = (int) (255 * Mth.clamp((0.04f + 0.04f * pulse) * k, 0f, 0.2f));
        int green = FastColor.ARGB32.color(edge, 0x60, 0x8C, 0x28);
        int clear = FastColor.ARGB32.color(0, 0x60, 0x8C, 0x28);
        // Each gradient band covers a quarter of the screen height, at least one pixel.
        int band = Math.max(1, h / 4);
        // A faint wash fills the screen first, then the top and bottom bands fade from green at
        // the edges to transparent toward the middle.
        g.fill(0, 0, w, h, FastColor.ARGB32.color(wash, 0x78, 0xA0, 0x3C));
        g.fillGradient(0, 0, w, band, green, clear);
        g.fillGradient(0, h - band, w, h, clear, green);
    }
}
