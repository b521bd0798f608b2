/*
 * Keeps client-side state for Satanael effects that arrive as packets, and draws that state each
 * frame. handle records stampede bursts in a list and takeover windows in a map keyed by entity
 * id, each stamped with level game time. onClientTick prunes expired entries, or clears everything
 * when no level is loaded. onRenderLevel turns the remaining entries into layers after particles
 * and flushes them in one batch. onRenderGui paints a screen flare, but only for the local player
 * whose own stampede fired.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.SatanaelFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client side of Satanael's effects:
 * <ul>
 *   <li>Wrath Stampede — a burst around the caster's feet, see
 *       {@link VFXHelper.Firing#wrathStampede}, plus a short crimson screen flare for the
 *       local caster.</li>
 *   <li>Wrath Takeover — an aura locked to the target while it is active, fading in and out.</li>
 * </ul>
 * The primitives are drawn by {@link VFXHelper}; this class only tracks state and batches
 * everything through {@link VFXHelper.Layers} into a single flush.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SatanaelClient {

    /** Ticks the takeover aura takes to fade in and to fade out after it ends. */
    private static final float TAKEOVER_FADE_TICKS = 10f;
    /** Ticks the full-screen crimson flare plays for the caster. */
    private static final float SCREEN_FLASH_TICKS = 14f;
    private static final int CRIMSON = 0xFF2A3D;

    /**
     * Snapshot of one burst. feet and height are captured on receipt and used as a fallback once
     * the entity is gone. born is the game tick of receipt and also feeds the effect seed.
     */
    private record Stampede(int entityId, Vec3 feet, float height, long born) {}

    /**
     * Active window in game ticks. until is start plus at least one tick, or is moved back to the
     * receive time when an early end arrives.
     */
    private record Takeover(long start, long until) {}

    private static final List<Stampede> STAMPEDES = new ArrayList<>();
    /**
     * Keyed by entity id, so a second start for the same entity replaces its window and restarts
     * the fade-in.
     */
    private static final Map<Integer, Takeover> TAKEOVERS = new HashMap<>();
    /** Game time at which the local caster's screen flash started (Long.MIN_VALUE when none). */
    private static long screenFlashAt = Long.MIN_VALUE;

    private SatanaelClient() {}

    /** Applies a received FX packet. */
    public static void handle(SatanaelFxPacket packet) {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Packets that arrive with no level loaded are dropped, because all timing here is based
        // on game time.
        if (level == null) return;
        long now = level.getGameTime();
        Entity entity = level.getEntity(packet.entityId());
        switch (packet.kind()) {
            // Stampede burst
            case 0 -> {
                if (entity != null) {
                    STAMPEDES.add(new Stampede(
                            packet.entityId(), entity.position(), entity.getBbHeight(), now));
                }
                // Only the caster sees the flare, and a later burst restarts it.
                if (mc.player != null && mc.player.getId() == packet.entityId()) {
                    screenFlashAt = now;
                }
            }
            // Takeover starts
            case 1 ->
                    TAKEOVERS.put(packet.entityId(),
                            new Takeover(now, now + Math.max(1, packet.duration())));
            // Takeover ends early
            case 2 -> {
                Takeover t = TAKEOVERS.get(packet.entityId());
                // Only a window that is still running is shortened. With no window, or one already
                // past until, nothing changes, so a fade-out already under way is not restarted.
                if (t != null && t.until() > now) {
                    TAKEOVERS.put(packet.entityId(), new Takeover(t.start(), now));
                }
            }
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Leaving a world drops all state, so timestamps from the old level's clock never carry
        // into the next one.
        if (level == null) {
            STAMPEDES.clear();
            TAKEOVERS.clear();
            screenFlashAt = Long.MIN_VALUE;
            return;
        }
        long now = level.getGameTime();
        // Stampede layers last 40 ticks; drop them after.
        STAMPEDES.removeIf(s -> (now - s.born()) > 40f || now < s.born());
        // A takeover survives TAKEOVER_FADE_TICKS past until so that its fade-out can finish; for
        // example, until 200 is removed at tick 211.
        TAKEOVERS.values().removeIf(t -> now > t.until() + TAKEOVER_FADE_TICKS || now < t.start());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages, so drawing happens only at this one, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (STAMPEDES.isEmpty() && TAKEOVERS.isEmpty()) return;

        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long gameTime = level.getGameTime();
        float now = gameTime + partial;
        Vec3 cam = event.getCamera().getPosition();
        // Primitives are given in world coordinates, so a plain camera-offset translation maps
        // them to camera space.
        Matrix4f m = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        for (Stampede s : STAMPEDES) {
            Entity e = level.getEntity(s.entityId());
            // A living caster is followed through its interpolated position; once it is gone or
            // dead, the burst stays at the recorded feet.
            Vec3 feet = e != null && e.isAlive() ? e.getPosition(partial) : s.feet();
            // The seed mixes the receive tick and the entity id, so two bursts differ while a
            // single burst stays identical from frame to frame.
            VFXHelper.Firing.wrathStampede(layers, null, cam, feet, s.height(),
                    (gameTime - s.born()) + partial, s.born() * 13L + s.entityId());
        }
        for (var entry : TAKEOVERS.entrySet()) {
            Entity e = level.getEntity(entry.getKey());
            // Auras of unloaded or dead targets are skipped, but their entries are kept until the
            // tick prune removes them.
            if (e == null || !e.isAlive()) continue;
            Takeover t = entry.getValue();
            // in rises from 0 to 1 over the first ten ticks, and out falls from 1 to 0 over the
            // ten ticks after until. For example, with start 100, until 200 and time 205.0, in = 1
            // and out = 0.5, giving alpha 0.5.
            float in = Mth.clamp(((gameTime - t.start()) + partial) / TAKEOVER_FADE_TICKS, 0f, 1f);
            float out = 1f - Mth.clamp(((gameTime - t.until()) + partial) / TAKEOVER_FADE_TICKS,
                    0f, 1f);
            Vec3 look = e.getViewVector(partial);
            // Horizontal basis, independent of pitch.
            Vec3 flatLook = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no horizontal component, so a fixed +Z forward
            // avoids normalizing a zero vector.
            Vec3 f = flatLook.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flatLook.normalize();
            // r is f rotated 90 degrees about Y, the sideways axis passed to the aura.
            Vec3 r = new Vec3(-f.z, 0, f.x);
            // The eye point is pushed 0.26 blocks along the full look vector, pitch included.
            Vec3 eyes = e.getEyePosition(partial).add(look.scale(0.26));
            VFXHelper.Firing.wrathTakeover(layers, null, cam, e.getPosition(partial), e.getBbHeight(),
                    eyes, r, now, in * out);
        }

        // All stampedes and auras go out in a single emit and a single endBatch.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, m);
        VFXHelper.Layers.endBatch(buffers);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // While the marker is Long.MIN_VALUE, no flare is pending.
        if (level == null || screenFlashAt == Long.MIN_VALUE) return;
        float age = (float) (level.getGameTime() - screenFlashAt)
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // age counts ticks since the flare started, including the partial tick; outside 0 to 14
        // nothing is drawn.
        if (age < 0f || age > SCREEN_FLASH_TICKS) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // white fades over the first 3 ticks and red over the full 14. For example, at age 1.5,
        // white = 0.5 and red ≈ 0.89.
        float white = 1f - Mth.clamp(age / 3f, 0f, 1f);
        float red = 1f - Mth.clamp(age / SCREEN_FLASH_TICKS, 0f, 1f);
        // Crimson wash; the white-hot core is drawn last.
        g.fill(0, 0, w, h, argb(0.28f * red, CRIMSON));
        // Crimson rim (4 bands).
        int edge = Math.max(8, Math.min(w, h) / 6);
        // Each band is edge/4 thick and inset by a further quarter of edge, and its alpha drops by
        // a quarter per band. For example, on a 480x270 GUI, edge = 45, so the bands are 11 px
        // thick at insets 0, 11, 22 and 33.
        for (int i = 0; i < 4; i++) {
            int inset = edge * i / 4;
            float a = 0.18f * red * (1f - i / 4f);
            g.fill(inset, inset, w - inset, inset + edge / 4, argb(a, CRIMSON));
            g.fill(inset, h - inset - edge / 4, w - inset, h - inset, argb(a, CRIMSON));
            g.fill(inset, inset, inset + edge / 4, h - inset, argb(a, CRIMSON));
            g.fill(w - inset - edge / 4, inset, w - inset, h - inset, argb(a, CRIMSON));
        }
        // The white pass is skipped once its alpha would round to almost nothing.
        if (white > 0.01f) {
            g.fill(0, 0, w, h, argb(0.55f * white, 0xFFF2F4));
        }
    }

    /**
     * Puts the alpha byte, truncated and clamped to 0..255, above the low 24 bits of rgb; for
     * example, alpha 0.28 gives 71.
     */
    private static int argb(float alpha, int rgb) {
        int a = Mth.clamp((int) (alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
