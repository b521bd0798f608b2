/*
 * Client-side time-magic visuals. handle() sorts each packet by kind into one of three stores:
 * one-shot bursts, tempo fields, or per-entity maps of persistent effects whose later end packets
 * clamp their life. Each client tick adds the positions of accelerating casters to their trails.
 * The AFTER_PARTICLES render stage prunes every store by age, draws what is left into one Layers
 * batch and flushes it. All state is static and is cleared whenever the level is null.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.TimeMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client half of the time-magic visuals. It keeps:
 * <li>BURSTS — cast flourish / time rewind / echo hit (one-shot, replayed for their life);</li>
 * <li>FIELDS — the tempo field;</li>
 * <li>persistent effects keyed by caster or target — Accelerate (with a position trail),
 *     Echo Phase, Chrono-Lock, Entropy and Time Stop — whose end packets shorten their life.</li>
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class TimeMagicClient {

    /** Past positions kept behind an accelerating caster. */
    private static final int TRAIL_LENGTH = 9;

    /**
     * An effect plus the game time it arrived; its age is always now minus born.
     */
    private record Timed(TimeMagicFxPacket packet, long born) {
    }

    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> FIELDS = new ArrayList<>();

    /** One running persistent effect; its end packet clamps its life. */
    private static final class Live {
        final TimeMagicFxPacket packet;
        final long born;
        /**
         * Filled only by onClientTick and capped at TRAIL_LENGTH, so it holds the caster's
         * positions over the last nine ticks it was loaded.
         */
        final LinkedList<Vec3> trail = new LinkedList<>();   // newest first (Accelerate)
        /**
         * Starts at the packet's duration; end() can only lower it, so a repeated end packet never
         * extends an effect.
         */
        float life;          // current drawn length; the end FX clamps it down

        Live(TimeMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            this.life = packet.duration();
        }
    }

    /** caster → Accelerate. */
    private static final Map<Integer, Live> ACCELS = new HashMap<>();
    /** caster → Echo Phase. */
    private static final Map<Integer, Live> ECHOES = new HashMap<>();
    /** target → Chrono-Lock. */
    private static final Map<Integer, Live> LOCKS = new HashMap<>();
    /** target → Entropy. */
    private static final Map<Integer, Live> AGING = new HashMap<>();
    /** caster → Time Stop. */
    private static final Map<Integer, Live> STOPS = new HashMap<>();

    private TimeMagicClient() {
    }

    /**
     * Does nothing when no effect is stored for the key, so an end packet with no matching start
     * is ignored. Example: born at 100 with duration 200 and ended at 140 gives life 40; an Echo
     * Phase is then still drawn until its age passes 48.
     */
    private static void end(Map<Integer, Live> map, int key, long now) {
        Live live = map.get(key);
        if (live != null) {
            // Shorten to the current age; the render keeps a short tail past it.
            live.life = Math.min(live.life, (float) (now - live.born));
        }
    }

    /**
     * Kinds 1, 6, 9 and 11 start persistent effects and 2, 8, 10 and 12 end them. Kind 3 is a
     * tempo field, and every other kind, including 5 and 7, is a one-shot burst. A second start
     * for the same key replaces the old Live, which resets born, life and the trail. Chrono-Lock
     * (kind 4) has no end kind here, so it always runs its full duration.
     */
    public static void handle(TimeMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level there is no game time to stamp, so the packet is dropped.
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 1 -> ACCELS.put(packet.casterId(), new Live(packet, now));
            case 2 -> end(ACCELS, packet.casterId(), now);
            case 3 -> FIELDS.add(new Timed(packet, now));
            case 4 -> LOCKS.put(packet.targetId(), new Live(packet, now));
            case 6 -> ECHOES.put(packet.casterId(), new Live(packet, now));
            case 8 -> end(ECHOES, packet.casterId(), now);
            case 9 -> AGING.put(packet.targetId(), new Live(packet, now));
            case 10 -> end(AGING, packet.targetId(), now);
            case 11 -> STOPS.put(packet.casterId(), new Live(packet, now));
            case 12 -> end(STOPS, packet.casterId(), now);
            default -> BURSTS.add(new Timed(packet, now));
        }
    }

    /** Whether a Chrono-Lock on the given entity is still within its drawn life. */
    public static boolean isLockShown(int entityId) {
        // Returns false with no level or no lock. An age equal to life still counts. The render
        // keeps drawing a lock for 8 ticks past its life, so during that tail it is drawn while
        // this returns false.
        ClientLevel level = Minecraft.getInstance().level;
        Live live = LOCKS.get(entityId);
        return level != null && live != null
                && level.getGameTime() - live.born <= live.life;
    }

    /** Per-effect replay length in ticks. */
    private static float life(TimeMagicFxPacket packet) {
        // Used only for bursts. Example: a rewind (kind 5) is pruned once its age passes 27 ticks.
        return switch (packet.kind()) {
            case 5 -> 26f;
            case 7 -> 12f;
            default -> 16f;
        };
    }

    /**
     * Lets the render stage skip all setup when nothing is tracked.
     */
    private static boolean empty() {
        return BURSTS.isEmpty() && FIELDS.isEmpty() && ACCELS.isEmpty() && ECHOES.isEmpty()
                && LOCKS.isEmpty() && AGING.isEmpty() && STOPS.isEmpty();
    }

    private static void clear() {
        BURSTS.clear();
        FIELDS.clear();
        ACCELS.clear();
        ECHOES.clear();
        LOCKS.clear();
        AGING.clear();
        STOPS.clear();
    }

    /** Speed-line trails: the caster's own position prepends each world tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Clearing here and in the render stage keeps effects from one level from replaying in the
        // next.
        if (level == null) {
            clear();
            return;
        }
        if (ACCELS.isEmpty()) {
            return;
        }
        // Nothing is removed here; expiry is left to the render stage's pruning.
        for (Iterator<Map.Entry<Integer, Live>> jt = ACCELS.entrySet().iterator(); jt.hasNext(); ) {
            Map.Entry<Integer, Live> en = jt.next();
            Entity c = level.getEntity(en.getKey());
            // A caster that is not loaded gets no new point, so its trail stops advancing rather
            // than recording a gap.
            if (c == null) {
                continue;       // not loaded on this client
            }
            Live a = en.getValue();
            // The newest point goes at the front, and the oldest is trimmed from the back to keep
            // at most TRAIL_LENGTH points.
            a.trail.addFirst(c.position());
            while (a.trail.size() > TRAIL_LENGTH) {
                a.trail.removeLast();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing happens only at this one stage, so each frame emits the batch once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }
        // Nothing is stored, so the frame skips building the matrix and layers.
        if (empty()) {
            return;
        }

        long now = level.getGameTime();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 view = event.getCamera().getPosition();
        // Moving by minus the camera position turns world coordinates into camera-relative ones.
        // Every draw call and the final emit use this same matrix.
        Matrix4f world = new Matrix4f().translate((float) -view.x, (float) -view.y, (float) -view.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Tempo field: drawn for its duration plus a fade tail.
        FIELDS.removeIf(f -> now - f.born() > f.packet().duration() + 8f + 2f || now < f.born());
        for (Timed f : FIELDS) {
            TimeMagicFxPacket p = f.packet();
            VFXHelper.Firing.timeTempoField(layers, world, view,
                    p.start(), p.value(), now - f.born() + pt, p.duration(), p.seed());
        }
        // Accelerate: speed lines along the caster's trail.
        ACCELS.values().removeIf(a -> now - a.born > a.life + 2f || now < a.born);
        for (Map.Entry<Integer, Live> en : ACCELS.entrySet()) {
            Live live = en.getValue();
            Entity caster = level.getEntity(en.getKey());
            if (caster == null) {
                continue;
            }
            // The interpolated position this frame comes first, then the stored ticks newest
            // first, so the line has at most TRAIL_LENGTH plus one points.
            List<Vec3> trail = new ArrayList<>(live.trail.size() + 1);
            trail.add(caster.getPosition(pt));
            trail.addAll(live.trail);
            VFXHelper.Firing.timeAccelerate(layers, world, view, trail, caster.getBbHeight(),
                    (now - live.born) + pt, live.life, live.packet.seed());
        }
        // Echo Phase: persistent aura on the caster.
        ECHOES.values().removeIf(e -> now - e.born > e.life + 8f || now < e.born);
        for (Map.Entry<Integer, Live> en : ECHOES.entrySet()) {
            Live live = en.getValue();
            Entity caster = level.getEntity(en.getKey());
            if (caster == null) {
                continue;
            }
            VFXHelper.Firing.timeEchoAura(layers, world, view, caster.getPosition(pt),
                    caster.getBbHeight(), (now - live.born) + pt, live.life, live.packet.seed());
        }
        // Chrono-Lock: falls back to the packet's position and size when the target isn't loaded.
        LOCKS.values().removeIf(l -> now - l.born > l.life + 8f || now < l.born);
        for (Map.Entry<Integer, Live> en : LOCKS.entrySet()) {
            Live live = en.getValue();
            Entity target = level.getEntity(en.getKey());
            TimeMagicFxPacket p = live.packet;
            Vec3 feet = target != null ? target.getPosition(pt) : p.start();
            // When the target is not loaded, the packet's end vector carries the size: x is the
            // width and y is the height.
            float w = target != null ? target.getBbWidth() : (float) p.end().x;
            float h = target != null ? target.getBbHeight() : (float) p.end().y;
            VFXHelper.Firing.timeChronoLock(layers, world, view, feet, w, h,
                    (now - live.born) + pt, live.life, p.seed());
        }
        // Entropy: drawn on the target.
        AGING.values().removeIf(a -> now - a.born > a.life + 8f || now < a.born);
        for (Map.Entry<Integer, Live> en : AGING.entrySet()) {
            Live live = en.getValue();
            Entity target = level.getEntity(en.getKey());
            if (target == null) {
                continue;
            }
            VFXHelper.Firing.timeEntropy(layers, world, view, target.getPosition(pt),
                    target.getBbWidth(), target.getBbHeight(), (now - live.born) + pt,
                    live.life, live.packet.seed());
        }
        // Time Stop: follows the caster when the packet's extra flag is set, else stays at the start point.
        STOPS.values().removeIf(s -> now - s.born > s.life + 8f + 2f || now < s.born);
        for (Map.Entry<Integer, Live> en : STOPS.entrySet()) {
            Live live = en.getValue();
            TimeMagicFxPacket p = live.packet;
            // extra is read as a flag. At 0.5 or below, or when the caster is not loaded, the
            // effect stays at the packet's start point.
            Entity caster = p.extra() > 0.5f ? level.getEntity(en.getKey()) : null;
            Vec3 at = caster != null
                    ? caster.getPosition(pt).add(0, caster.getBbHeight() * 0.5, 0)
                    : p.start();
            VFXHelper.Firing.timeStoppedWorld(layers, world, view, at, p.value(),
                    (now - live.born) + pt, live.life, p.seed());
        }
        // One-shots (flourish / rewind / echo hit).
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1f || now < b.born());
        for (Timed b : BURSTS) {
            TimeMagicFxPacket p = b.packet();
            float t = (now - b.born()) + pt;
            switch (p.kind()) {
                case 5 ->
                        VFXHelper.Firing.timeRewind(layers, world, view, p.path(), p.value(), t, p.seed());
                case 7 -> {
                    // An echo hit tracks its target if loaded and otherwise uses start; its two
                    // size values always come from end's x and y.
                    Entity target = level.getEntity(p.targetId());
                    Vec3 feet = target != null ? target.getPosition(pt) : p.start();
                    VFXHelper.Firing.timeEchoHit(layers, world, view, feet,
                            (float) p.end().x, (float) p.end().y, t, p.seed());
                }
                default -> {
                    Entity caster = level.getEntity(p.casterId());
                    // Centres the flourish at 0.55 of the caster's height, and uses the start
                    // point if the caster is not loaded.
                    Vec3 at = caster != null
                            ? caster.getPosition(pt).add(0, caster.getBbHeight() * 0.55, 0)
                            : p.start();
                    // value is raised to at least 0.4 before it is passed on.
                    VFXHelper.Firing.timeCastFlourish(layers, world, view, at, Math.max(0.4f, p.value()), t, p.seed());
                }
            }
        }

        // All effects share one batch, which is emitted and ended once per frame.
        MultiBufferSource.BufferSource bufs = mc.renderBuffers().bufferSource();
        layers.emit(bufs, world);
        VFXHelper.Layers.endBatch(bufs);
    }

}
