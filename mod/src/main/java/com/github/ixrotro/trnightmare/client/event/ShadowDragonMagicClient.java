/*
 * Receives Shadow Dragon effect packets on the client and sorts them into three stores: per-entity
 * sustained state bits, one dive shadow per caster, and a list of one-shot effects. Packets only
 * record data together with the game tick they arrived on. Once per frame, after particles, the
 * render hook prunes entries by age and draws each group through VFXHelper into one shared Layers
 * batch, which it flushes at the end. Sustained bits expire unless another kind-0 packet refreshes
 * them within the timeout, and each trail is dropped along with its state entry.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ShadowDragonFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client half of the Shadow Dragon VFX (kinds 0-11). Sustained states are refreshed by server
 * packets and expire here if the refreshes stop; one-shot effects age out by their own lifetime.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ShadowDragonMagicClient {

    /** A sustained state survives this many ticks without a refresh, then quietly expires. */
    private static final long STATE_TIMEOUT = 30;
    /** Trail sample depth. */
    private static final int TRAIL_POINTS = 10;

    /**
     * Holds the bits from the latest kind-0 packet (its duration field) and the tick that packet
     * arrived on. Both state() and the render pass treat the entry as stale once more than
     * STATE_TIMEOUT ticks have passed.
     */
    private record State(int bits, long seen) {}
    /**
     * Pairs a stored packet with its receipt tick, so age is measured from born and the entry
     * needs no per-tick update.
     */
    private record Timed(ShadowDragonFxPacket packet, long born) {}

    /**
     * Keyed by caster entity id. Each new kind-0 packet replaces the whole entry, so bits are
     * never merged across packets.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Trail history per entity id. A trail is created lazily when bit 2 is drawn and pruned
     * whenever its id has no STATES entry.
     */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    /** One-shot event effects (born on receipt, aged by their own lifetime). */
    private static final List<Timed> EFFECTS = new ArrayList<>();
    /** Dive shadows, one per caster; expire a few ticks after the packet's duration. */
    private static final Map<Integer, Timed> DIVES = new HashMap<>();

    /** Sampled afterimage positions (newest first) plus the last sample time. */
    private static final class Trail {
        /**
         * Slot 0 holds the newest sample, and slots not yet filled stay null until enough samples
         * have shifted in.
         */
        final Vec3[] pts = new Vec3[TRAIL_POINTS];
        /**
         * MIN_VALUE marks a trail that has never been sampled, which forces its first sample.
         */
        long sampled = Long.MIN_VALUE;
    }

    private ShadowDragonMagicClient() {}

    /**
     * Returns null while no world is loaded; every caller either bails out or clears state on
     * null.
     */
    private static @Nullable ClientLevel level() { return Minecraft.getInstance().level; }

    /** Current state bits of an entity, or 0 when absent or stale. */
    public static int state(int entityId) {
        // Staleness is judged here without removing the entry, since removal happens only in the
        // render pass. Example: with seen 100, now 130 still returns the bits, while now 131 gives
        // 31 > 30 and returns 0. A tick earlier than seen also counts as stale.
        State s = STATES.get(entityId);
        ClientLevel level = level();
        if (s == null || level == null) return 0;
        long now = level.getGameTime();
        if (now - s.seen() > STATE_TIMEOUT || now < s.seen()) return 0;
        return s.bits();
    }

    /** S2C entry point — classify and store; emission happens in the render-stage hook. */
    public static void handle(ShadowDragonFxPacket packet) {
        ClientLevel level = level();
        if (level == null) return;
        long now = level.getGameTime();
        // Kind 0 sets or clears sustained state, kind 4 replaces the caster's single dive, and
        // every other kind is kept as a one-shot. Nothing is drawn here.
        switch (packet.kind()) {
            case 0 -> {
                // A zero duration clears both state and trail at once rather than waiting for the
                // timeout.
                if (packet.duration() == 0) {
                    STATES.remove(packet.casterId());
                    TRAILS.remove(packet.casterId());
                } else {
                    // The duration is stored as a bit mask: in the render pass, bit 1 drives the
                    // aura and bit 2 the trail.
                    STATES.put(packet.casterId(), new State(packet.duration(), now));
                }
            }
            // A newer dive for the same caster replaces the previous one and restarts its age.
            case 4 -> DIVES.put(packet.casterId(), new Timed(packet, now));
            default -> EFFECTS.add(new Timed(packet, now));
        }
    }

    /** Ticks a one-shot lives for, per kind. */
    private static float life(ShadowDragonFxPacket p) {
        // Kinds 1 and 6 last their packet duration plus 12 ticks. Kinds 0 and 4 never enter
        // EFFECTS, so the default covers only the remaining unlisted kinds.
        return switch (p.kind()) {
            case 2 -> 16f;
            case 5 -> 22f;
            case 9 -> 26f;
            case 3 -> 14f;
            case 11 -> 20f;
            case 7 -> 12f;
            case 8 -> 10f;
            case 6 -> p.duration() + 12f;
            case 1 -> p.duration() + 12f;
            case 10 -> 14f;
            default -> 20f;
        };
    }

    /** Chest height: 0.55 of the bounding-box height above the feet. */
    private static Vec3 chest(Entity e, float partial) {
        return e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several stages, so drawing only at AFTER_PARTICLES emits each effect
        // once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level loaded, all state is dropped so that nothing carries over into the
            // next world.
            STATES.clear(); TRAILS.clear(); DIVES.clear(); EFFECTS.clear();
            return;
        }
        long now = level.getGameTime();

        // expiry — sustains age by their refresh interval; one-shots by their life
        EFFECTS.removeIf(t -> (now - t.born()) > life(t.packet()) + 1f || now < t.born());
        // Dives live for duration+6 ticks, just past the point where the alpha fade below reaches
        // zero at duration+5.
        DIVES.values().removeIf(t -> (now - t.born()) > t.packet().duration() + 6 || now < t.born());
        // States use the same timeout as state(), so any entry removed here would already read as
        // 0.
        STATES.entrySet().removeIf(e -> (now - e.getValue().seen()) > STATE_TIMEOUT
            || now < e.getValue().seen());
        // Trails live only as long as their state entry, so a trail restarts empty after its state
        // expires.
        TRAILS.keySet().removeIf(id -> !STATES.containsKey(id));
        // TRAILS was just pruned to the STATES keys, so these three checks are enough to skip all
        // setup on frames with nothing to draw.
        if (EFFECTS.isEmpty() && DIVES.isEmpty() && STATES.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Vertices are given in world coordinates and shifted by the negated camera position.
        // Example: a point at x=105 with the camera at x=100 lands at 5.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        Entity viewer = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        // Continuous time in fractional ticks, used to animate the sustained effects.
        float t = now + partial;

        // ── one-shot event effects ──────────────────────────────────────────────────────────
        for (Timed fx : EFFECTS) {
            ShadowDragonFxPacket p = fx.packet();
            // Age in fractional ticks: born 200, now 203 and partial 0.4 give 3.4.
            float age = (now - fx.born()) + partial;
            switch (p.kind()) {
                case 2 -> {
                    Entity target = level.getEntity(p.targetId());
                    // Follows the live target when it is loaded. Otherwise the effect anchors at
                    // the midpoint of start and end, raised by 0.55 of value in the same way as
                    // chest().
                    Vec3 at = target != null ? chest(target, partial)
                        : p.start().lerp(p.end(), 0.5).add(0, p.value() * 0.55, 0);
                    VFXHelper.Firing.shadowDragonSlash(layers, null, cam,
                        p.start(), p.end(), at, p.value(), age, p.seed());
                }
                case 3 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // The center follows the caster at half its height, or falls back to the
                    // packet start when the caster is unloaded.
                    Vec3 center = caster != null
                        ? caster.getPosition(partial).add(0, caster.getBbHeight() * 0.5, 0) : p.start();
                    VFXHelper.Firing.shadowDragonWings(layers, null, cam,
                        center, p.end(), p.value(), age, p.seed());
                }
                case 5 ->
                    VFXHelper.Firing.shadowDragonCrash(layers, null, cam,
                        p.start(), p.value(), age, p.seed());
                case 1 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // Without a loaded caster this kind draws nothing, because the mouth position
                    // needs the caster's eyes and facing.
                    if (caster != null) {
                        Vec3 dir = caster.getViewVector(partial);
                        // The mouth point sits 0.45 blocks ahead of the eyes along the view vector
                        // and 0.12 blocks lower.
                        Vec3 mouth = caster.getEyePosition(partial).add(dir.scale(0.45)).add(0, -0.12, 0);
                        VFXHelper.Firing.shadowDragonRoar(layers, null, cam,
                            mouth, dir, age, p.duration(), p.value(), (float) p.end().x, p.seed());
                    }
                }
                case 11 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // This break leaves only the switch case, skipping the effect for a missing
                    // caster or for the local viewer in first person.
                    if (caster == null || (caster == viewer && firstPerson)) break;
                    VFXHelper.Firing.shadowDragonFeed(layers, null, cam,
                        caster.getPosition(partial), p.value(), age, p.seed());
                }
                case 8 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // The effect converges from start to the caster's live chest, or to end when
                    // the caster is unloaded.
                    Vec3 to = caster != null ? chest(caster, partial) : p.end();
                    VFXHelper.Firing.shadowDragonMerge(layers, null, cam, p.start(), to, age, p.seed());
                }
                case 7 ->
                    VFXHelper.Firing.shadowDragonCloneStrike(layers, null, cam,
                        p.start(), p.end(), p.value(), age, p.seed());
                case 6 -> {
                    Entity target = level.getEntity(p.targetId());
                    Vec3 center = target != null ? target.getPosition(partial) : p.start();
                    VFXHelper.Firing.shadowDragonGrief(layers, null, cam,
                        center, p.value(), age, p.duration(), p.seed());
                }
                case 9 -> {
                    Entity caster = level.getEntity(p.casterId());
                    Entity target = level.getEntity(p.targetId());
                    Vec3 from = caster != null ? chest(caster, partial) : p.start();
                    // The target is aimed at its bounding-box centre rather than its feet.
                    Vec3 at = target != null ? target.getBoundingBox().getCenter() : p.end();
                    VFXHelper.Firing.shadowDragonFinale(layers, null, cam,
                        from, at, p.value(), age, p.seed());
                }
                case 10 ->
                    VFXHelper.Firing.shadowDragonDodge(layers, null, cam,
                        p.start(), (float) p.end().x, (float) p.end().y, p.value(), age, p.seed());
                default -> {}
            }
        }

        // ── dive shadows ────────────────────────────────────────────────────────────────────
        for (var entry : DIVES.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            // Skips the shadow for an unloaded caster and for the viewer's own entity in first
            // person; the entry itself still ages out.
            if (caster == null || (caster == viewer && firstPerson)) continue;
            ShadowDragonFxPacket p = entry.getValue().packet();
            float age = (now - entry.getValue().born()) + partial;
            // Alpha stays full until age duration-1, then fades smoothly to zero at duration+5.
            // With duration 10, alpha is 1 at age 9 and 0 at age 15.
            float alpha = 1f - VFXHelper.MathHelper.smoothstep(
                p.duration() - 1f, p.duration() + 5f, age);
            Vec3 pos = caster.getPosition(partial).add(0, caster.getBbHeight() * 0.5, 0);
            Entity target = level.getEntity(p.targetId());
            // The heading points toward the target's centre, and falls back to the caster's motion
            // vector when there is no target.
            Vec3 dir = target != null
                ? target.getBoundingBox().getCenter().subtract(pos) : caster.getDeltaMovement();
            VFXHelper.Firing.shadowDragonDive(layers, null, cam, pos, dir, age, alpha, p.seed());
        }

        // ── sustained states ────────────────────────────────────────────────────────────────
        for (var entry : STATES.entrySet()) {
            Entity e = level.getEntity(entry.getKey());
            // Only entities that are living, alive and visible draw. The state entry itself is
            // kept and expires only by timeout.
            if (!(e instanceof LivingEntity living) || !living.isAlive() || living.isInvisible()) continue;
            int bits = entry.getValue().bits();
            // self hides only the aura; the trail still draws in first person.
            boolean self = e == viewer && firstPerson;

            // feet-anchored drive aura, hidden from the viewer's own first-person camera
            Vec3 feet = e.getPosition(partial);
            if ((bits & 1) != 0 && !self)
                VFXHelper.Firing.shadowDragonDriveAura(layers, null, cam, feet,
                    e.getBbWidth(), e.getBbHeight(), t, 1f, e.getId());

            if ((bits & 2) != 0) {
                // The trail is created on first use, so an entity without bit 2 never allocates
                // one.
                Trail trail = TRAILS.computeIfAbsent(e.getId(), id -> new Trail());
                // A sample is taken at most every 2 ticks, so 10 points span about 20 ticks. A new
                // trail, or a clock that runs backwards, forces a sample.
                if (trail.sampled == Long.MIN_VALUE || now - trail.sampled >= 2
                        || now < trail.sampled) {
                    // shift newest-first, sample the current position
                    System.arraycopy(trail.pts, 0, trail.pts, 1, TRAIL_POINTS - 1);
                    // Samples the tick position rather than the interpolated one, so each trail
                    // point sits on a whole-tick location.
                    trail.pts[0] = e.position();
                    // Sampling then waits at least 2 ticks, unless the clock runs backwards.
                    trail.sampled = now;
                }
                VFXHelper.Firing.shadowDragonTrail(layers, null, cam,
                    trail.pts, e.getBbHeight(), t, 1f);
            }
        }

        // Every effect of this frame goes into one Layers batch, which is emitted with the camera
        // transform and flushed so it draws during this stage.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
