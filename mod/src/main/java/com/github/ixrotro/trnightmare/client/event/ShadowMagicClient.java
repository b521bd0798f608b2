/*
 * Receives Shadow effect packets on the client and files them by kind: binds keyed by target,
 * tides keyed by seed, sinking and melded entities keyed by id with an absolute expiry tick, and
 * everything else as one-shot bursts. Each frame after particles, the render hook prunes expired
 * entries, draws every group through VFXHelper into one shared Layers batch, and flushes it.
 * Melded entities also have their normal model rendering cancelled at high priority, with the
 * camera entity exempt. All state is cleared on logout and on any frame with no level loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ShadowMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;

/**
 * Client half of the Shadow VFX: stores packet-driven effects and renders them each frame, and
 * hides melded entities from rendering.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ShadowMagicClient {

    /** A one-shot burst and its receive time. */
    private record Timed(ShadowMagicFxPacket packet, long born) {}
    /** A sustained effect and its receive time. */
    private record Live(ShadowMagicFxPacket packet, long born) {}

    /**
     * One-shot effects, each pruned by its age against life() before drawing.
     */
    private static final List<Timed> BURSTS = new ArrayList<>();
    /** Bound mobs: target id → live bind. */
    private static final Map<Integer, Live> BINDS = new HashMap<>();
    /** Open tides, keyed by their seed. */
    private static final Map<Long, Live> TIDES = new HashMap<>();
    /** Sinking mobs: id → expiry tick. */
    private static final Map<Integer, Long> SINKS = new HashMap<>();
    /** Melded entities: id → expiry tick. */
    private static final Map<Integer, Long> MELDED = new HashMap<>();

    private ShadowMagicClient() {}

    /**
     * Used only by melded(). It returns 0 when no level is loaded, instead of failing.
     */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0 : level.getGameTime();
    }

    /** S2C entry point — pure composition state; emission happens in the render-stage hook. */
    public static void handle(ShadowMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            // A new bind for the same target replaces the old one and restarts its age.
            case 2 -> BINDS.put(packet.targetId(), new Live(packet, now));
            case 3 -> {
                // Kind 3 ends the bind and adds a burst drawn at the target's live feet.
                BINDS.remove(packet.targetId());
                BURSTS.add(new Timed(packet, now));
            }
            // Tides are keyed by seed, so packets with the same seed replace each other while
            // different seeds coexist.
            case 8 -> TIDES.put(packet.seed(), new Live(packet, now));
            case 9 ->
                SINKS.put(packet.targetId(), now + Math.max(1, packet.duration()));
            case 6 ->
                MELDED.put(packet.casterId(), now + Math.max(1, packet.duration()));
            case 7 -> {
                // Kind 7 unmelds the caster at once and also plays a burst.
                MELDED.remove(packet.casterId());
                BURSTS.add(new Timed(packet, now));
            }
            default -> BURSTS.add(new Timed(packet, now));
        }
    }

    /** @return true if this entity id is currently melded and should not draw; drops expired entries. */
    public static boolean melded(int entityId) {
        // Fast path for the per-entity check that runs for every living render.
        if (MELDED.isEmpty()) return false;
        Long until = MELDED.get(entityId);
        if (until == null) return false;
        // The comparison is strict: with until 501, tick 501 still counts as melded and 502 does
        // not. The expired entry is removed here as well as in the render pass.
        if (now() > until) {
            MELDED.remove(entityId);
            return false;
        }
        return true;
    }

    /** Ticks a one-shot stays alive, per kind. */
    private static float life(ShadowMagicFxPacket p) {
        // The kind 11 lifetime depends on extra: 0 gives 10 ticks, 1 gives 16 and any other value
        // 18. These match the three draw branches below.
        return switch (p.kind()) {
            case 1 -> 24f;
            case 3 -> 16f;
            case 5 -> 28f;
            case 11 -> p.extra() == 0f ? 10f : p.extra() == 1f ? 16f : 18f;
            case 10 -> 14f;
            default -> 18f;
        };
    }

    private static boolean empty() {
        return BURSTS.isEmpty() && BINDS.isEmpty() && TIDES.isEmpty() && SINKS.isEmpty()
            && MELDED.isEmpty();
    }

    /** Drop everything when there is no level. */
    private static void clear() {
        BURSTS.clear();
        BINDS.clear();
        TIDES.clear();
        SINKS.clear();
        MELDED.clear();
    }

    /** Live feet position of the entity with this id; a negative or unknown id → the fallback. */
    private static Vec3 feetOf(ClientLevel level, int id, Vec3 fallback, float partial) {
        // Negative ids skip the lookup entirely and go straight to the fallback.
        Entity e = id < 0 ? null : level.getEntity(id);
        return e != null ? e.getPosition(partial) : fallback;
    }

    /** Leaving a world drops all state, since the render pass does not run without a level. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The render hook clears only on a frame with no level, so logout clears explicitly as
        // well.
        clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several stages, so drawing only at AFTER_PARTICLES emits each effect
        // once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }
        // Checked before any matrix or layer setup, so idle frames cost only this test.
        if (empty()) return;
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Continuous time in fractional ticks, used to animate the sinking and veil effects.
        float t = now + partial;
        Vec3 cam = event.getCamera().getPosition();
        // Camera-relative transform: a world point at x=105 with the camera at x=100 lands at 5.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // ── open tides ───────────────────────────────────────────────────────────────────────
        TIDES.values().removeIf(s ->
            (now - s.born()) > s.packet().duration() + 10f + 2f
                || now < s.born());
        // Tides survive duration+12 ticks after receipt, pruned just above. The age passed in
        // includes the partial tick.
        for (Live tide : TIDES.values()) {
            ShadowMagicFxPacket p = tide.packet();
            VFXHelper.Firing.shadowTide(layers, world, cam,
                p.start(), p.value(), now - tide.born() + partial, p.duration(), p.seed());
        }

        // ── sinking mobs — one per mob id, fading out over the last ticks before expiry ──────
        Iterator<Map.Entry<Integer, Long>> sinks = SINKS.entrySet().iterator();
        while (sinks.hasNext()) {
            Map.Entry<Integer, Long> entry = sinks.next();
            Entity e = level.getEntity(entry.getKey());
            // Entries are dropped when the mob is unloaded, dead or past its expiry tick. Removal
            // goes through the iterator so it is legal during iteration.
            if (e == null || !e.isAlive() || now > entry.getValue()) {
                sinks.remove();
                continue;
            }
            float remain = entry.getValue() - now - partial;
            // Alpha fades linearly over the final 8 ticks. With expiry 510, now 506 and partial
            // 0.5, remain is 3.5 and alpha about 0.44; earlier on it clamps to 1.
            float alpha = Mth.clamp(remain / 8f, 0f, 1f);
            VFXHelper.Firing.shadowSinking(layers, world, cam, e.getPosition(partial),
                e.getBbWidth(), e.getBbHeight(), t, alpha, entry.getKey());
        }
        // ── melded entities — per-id veil sized to the entity's width ────────────────────────
        Iterator<Map.Entry<Integer, Long>> melds = MELDED.entrySet().iterator();
        while (melds.hasNext()) {
            Map.Entry<Integer, Long> entry = melds.next();
            Entity e = level.getEntity(entry.getKey());
            // Unlike sinks, there is no isAlive check here, so a loaded entity keeps its veil
            // until expiry.
            if (e == null || now > entry.getValue()) {
                melds.remove();
                continue;
            }
            VFXHelper.Firing.shadowMeldVeil(layers, world, cam, e.getPosition(partial),
                e.getBbWidth(), t, 1f, entry.getKey());
        }

        // ── bound mobs — anchored to the target's live position ──────────────────────────────
        BINDS.values().removeIf(b ->
            (now - b.born()) > b.packet().duration() + 6 || now < b.born());
        // Binds last duration+6 ticks after the latest bind packet, unless a kind-3 packet removes
        // them first.
        for (Live bind : BINDS.values()) {
            ShadowMagicFxPacket p = bind.packet();
            // The bind follows the target's live feet and falls back to the packet start when the
            // target is unloaded.
            VFXHelper.Firing.shadowBind(layers, world, cam,
                feetOf(level, p.targetId(), p.start(), partial),
                p.value(), p.extra(), now - bind.born() + partial, p.duration(), p.seed());
        }

        // ── one-shot bursts ──────────────────────────────────────────────────────────────────
        BURSTS.removeIf(b -> (now - b.born()) > life(b.packet()) + 1f || now < b.born());
        for (Timed fx : BURSTS) {
            ShadowMagicFxPacket p = fx.packet();
            float age = (now - fx.born()) + partial;
            // The x and y of end carry width and height for most burst kinds; kinds 0 and 10 use
            // end as a position instead.
            float width = (float) p.end().x;
            float height = (float) p.end().y;
            switch (p.kind()) {
                case 1 ->
                    VFXHelper.Firing.shadowSpike(layers, world, cam, p.start(), width, height, age, p.seed());
                case 0 ->
                    VFXHelper.Firing.shadowStep(layers, world, cam, p.start(), p.end(), p.value(), p.extra(), age,
                        p.seed());
                case 3 -> {
                    Vec3 feet = feetOf(level, p.targetId(), p.start(), partial);
                    VFXHelper.Firing.shadowRelease(layers, world, cam, feet, width, height, age, p.value() > 0,
                        p.seed());
                }
                case 4 ->
                    VFXHelper.Firing.shadowMelt(layers, world, cam, p.start(), width, height, age, true, p.seed());
                case 5 ->
                    VFXHelper.Firing.shadowDissolve(layers, world, cam, p.start(), width, height, p.value(), age,
                        p.seed());
                case 10 -> {
                    Entity e = level.getEntity(p.targetId());
                    Vec3 to = e != null ? e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0)
                        : p.end();
                    VFXHelper.Firing.shadowLash(layers, world, cam, p.start(), to, age, p.seed());
                }
                case 11 -> {
                    // extra selects one of three variants, using the same exact float comparisons
                    // as life().
                    if (p.extra() == 0f) {
                        Entity e = level.getEntity(p.targetId());
                        Vec3 at = e != null ? e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0)
                            : p.start();
                        // The radius is half the larger extent, so a 1.2 by 2.0 burst gives 1.0.
                        VFXHelper.Firing.shadowStrike(layers, world, cam, at, Math.max(width, height) * 0.5f, age,
                            p.seed());
                    } else if (p.extra() == 1f) {
                        Vec3 feet = feetOf(level, p.casterId(), p.start(), partial);
                        VFXHelper.Firing.shadowPulse(layers, world, cam, feet, p.value(), age, p.seed());
                    } else {
                        VFXHelper.Firing.shadowMelt(layers, world, cam, p.start(), width, height, age, false,
                            p.seed());
                    }
                }
                case 7 -> {
                    Vec3 feet = feetOf(level, p.casterId(), p.start(), partial);
                    // Kind 7 always draws a melt at the caster's live feet, and adds a release
                    // only when value is positive.
                    VFXHelper.Firing.shadowMelt(layers, world, cam, feet, width, height, age, true, p.seed());
                    if (p.value() > 0f)
                        VFXHelper.Firing.shadowRelease(layers, world, cam, feet, width, height, age, true, p.seed());
                }
                default -> {}
            }
        }

        // Everything queued this frame is emitted with the camera transform and flushed inside
        // this stage.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Skip rendering melded entities, except the camera entity itself. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Most frames have no melded entities, so this returns before any id lookup.
        if (MELDED.isEmpty()) return;
        Entity e = event.getEntity();
        // The camera entity is exempt, so the viewer's own entity keeps rendering.
        if (e == Minecraft.getInstance().getCameraEntity()) return;
        // Cancelling the Pre event skips this entity's model for the frame, and melded() drops the
        // entry once it has expired.
        if (melded(e.getId())) event.setCanceled(true);
    }
}
