package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.GravityMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client half of Anti-Gravity Magic's VFX. {@link GravityMagicFxPacket}
 * is pure state-push; this translates it into {@link VFXHelper.Firing}
 * calls.
 * <p>
 * Each kind of effect is kept in its own collection:
 * <ul>
 *   <li>{@link #BURSTS one-shots} — finish on their own clocks.</li>
 *   <li>{@link #SHOTS resends} — heads in flight, keyed by seed and
 *   extrapolated along the packet's velocity.</li>
 *   <li>{@link #ZONES weightless zones} — re-emitted for the packet's duration.</li>
 *   <li>{@link #DROPS heaven drops} — re-emitted for the packet's duration.</li>
 *   <li>{@link #ORBITS orbiting debris} and {@link #DOMAINS crushing domains}
 *   — keyed by caster id.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GravityMagicClient {

    private GravityMagicClient() {}

    private record Timed(GravityMagicFxPacket packet, long born) {}

    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> ZONES = new ArrayList<>();
    private static final List<Timed> DROPS = new ArrayList<>();
    /** Resend-driven heads, keyed by seed. */
    private static final Map<Long, Timed> SHOTS = new HashMap<>();
    /** Gathered debris around casters, keyed by entity id. */
    private static final Map<Integer, Live> ORBITS = new HashMap<>();
    /** Crushing Domains by caster id — ended early by kind 14, or run out their duration. */
    private static final Map<Integer, Live> DOMAINS = new HashMap<>();

    /** Ticks an orbit lingers after its end packet. */
    private static final float EXIT_TICKS = 6;

    /** An effect living around a particular caster. */
    private static final class Live {
        final GravityMagicFxPacket packet;
        /** Local birth tick. */
        final long born;
        /** Rendered age at which the effect should be gone. */
        float life;
        /** Bit set of debris slots already lifted off. */
        int mask;
        Live(GravityMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            this.life = packet.duration();
        }
    }

    public static void handle(GravityMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // every age in this file is local: birth is our game time at receipt
        long now = level.getGameTime();
        Timed timed = new Timed(packet, now);
        switch (packet.kind()) {
            // A resend with the same seed replaces the head and restarts its age from the new
            // start point.
            case 3, 9 -> SHOTS.put(packet.seed(), timed);
            case 4, 10 -> {
                // Kind 4 ends a kind-3 head and kind 10 ends a kind-9 head. Each clears the head
                // by seed and leaves a one-shot in its place.
                SHOTS.remove(packet.seed());
                BURSTS.add(timed);
            }
            case 5 -> ZONES.add(timed);
            case 11 -> DROPS.add(timed);
            // A new cast replaces any orbit this caster already had, mask included.
            case 6 -> ORBITS.put(packet.casterId(), new Live(packet, now));
            case 7 -> {
                Live orbit = ORBITS.get(packet.casterId());
                // Only slot bits 0 to 30 are set. A shift of 31 would hit the sign bit, and larger
                // shifts wrap around.
                if (orbit != null && packet.targetId() >= 0 && packet.targetId() < 31) orbit.mask |= 1 << packet.targetId();
                // A non-positive value also leaves a break burst, drawn by the default branch with
                // a per-slot seed.
                if (packet.value() <= 0.0f) {
                    BURSTS.add(timed);
                }
            }
            case 8 -> {
                // shorten the orbit to a short linger, only if it is the same cast
                Live orbit = ORBITS.get(packet.casterId());
                if (orbit != null && orbit.packet.seed() == packet.seed()) {
                    // Ends the orbit at most EXIT_TICKS from now and never lengthens it. With
                    // duration 100 and age 30, life becomes 36.
                    orbit.life = Math.min(orbit.life, (now - orbit.born) + EXIT_TICKS);
                }
            }
            // Replaces any domain already running for this caster.
            case 13 -> DOMAINS.put(packet.casterId(), new Live(packet, now));
            case 14 -> {
                // end the domain now, only if it is the same cast
                Live crush = DOMAINS.get(packet.casterId());
                if (crush != null && crush.packet.seed() == packet.seed()) {
                    // Never lengthens the domain: life drops to the current age, and the entry
                    // lingers 10 more ticks before removal.
                    crush.life = Math.min(crush.life, now - crush.born);
                }
            }
            // Any other kind is a one-shot whose length comes from life().
            default -> BURSTS.add(timed);
        }
    }

    /**
     * One-shot lengths in ticks; unlisted kinds get 16. An entry is removed once its age passes
     * this value plus 1.
     */
    private static float life(GravityMagicFxPacket packet) {
        return switch (packet.kind()) {
            case 0 -> 20;
            case 1 -> 16;
            case 2 -> 8;
            case 4 -> 22;
            case 12 -> 26;
            default -> 16;
        };
    }

    private static boolean empty() {
        return BURSTS.isEmpty() && ZONES.isEmpty() && DROPS.isEmpty() && SHOTS.isEmpty() && ORBITS.isEmpty() && DOMAINS.isEmpty();
    }

    private static void clear() {
        BURSTS.clear();
        ZONES.clear();
        DROPS.clear();
        SHOTS.clear();
        ORBITS.clear();
        DOMAINS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }
        if (empty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        // Fresh layers each frame. Everything below is queued, then emitted and batch-ended once
        // at the end.
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // ---- weightless zones ----
        ZONES.removeIf(z -> now - z.born() > z.packet().duration() + 8F + 2F
                || now < z.born()); // a birth after now means the clock went back
        // Zones linger 10 ticks past their duration.
        for (Timed zone : ZONES) {
            GravityMagicFxPacket p = zone.packet();
            float t = (now - zone.born()) + partial;
            VFXHelper.Firing.gravityWeightlessZone(layers, world, cam, p.start(), p.value(), p.extra(), t, p.duration(), p.seed());
        }

        // ---- heaven drops ----
        DROPS.removeIf(d -> now - d.born() > d.packet().duration() + 12F + 2F
                || now < d.born());
        // Drops linger 14 ticks past their duration.
        for (Timed drop : DROPS) {
            GravityMagicFxPacket p = drop.packet();
            float t = (now - drop.born()) + partial;
            VFXHelper.Firing.gravityHeavenDrop(layers, world, cam, p.start(), p.value(), p.extra(), t, p.duration(), p.seed());
        }

        // ---- heads in flight, extrapolated along the packet's velocity ----
        SHOTS.values().removeIf(s -> now - s.born() > s.packet().duration() + 2L || now < s.born());
        // Shots are removed 2 ticks past their duration, counted from the last resend.
        for (Timed shot : SHOTS.values()) {
            GravityMagicFxPacket p = shot.packet();
            float age = (now - shot.born()) + partial;
            // For shots, end holds a per-tick velocity, not an end point. Start (0,64,0), end
            // (0.5,0,0) and age 4 give (2,64,0).
            Vec3 head = p.start().add(p.end().scale(age));
            if (p.kind() == 9) {
                VFXHelper.Firing.gravityDebrisShot(layers, world, cam, head, p.end(), age, p.seed());
            } else {
                VFXHelper.Firing.gravityGravitonOrb(layers, world, cam, head, p.end(), p.value(), age, p.seed());
            }
        }

        // ---- debris orbiting their casters ----
        ORBITS.values().removeIf(o -> now - o.born > o.life + 2 || now < o.born);
        // Orbits are removed 2 ticks after their life.
        for (Map.Entry<Integer, Live> entry : ORBITS.entrySet()) {
            Live orbit = entry.getValue();
            Entity caster = level.getEntity(entry.getKey());
            // An unloaded caster hides the orbit but keeps the entry, so it shows again if the
            // caster returns before expiry.
            if (caster == null) continue;
            GravityMagicFxPacket p = orbit.packet;
            VFXHelper.Firing.gravityOrbitalDebris(layers, world, cam, caster.getPosition(partial),
                    caster.getBbHeight(), p.value(), Math.round(p.extra()), orbit.mask,
                    (now - orbit.born) + partial, orbit.life, p.seed());
        }

        // ---- crushing domains around their casters ----
        DOMAINS.values().removeIf(d -> now - d.born > d.life + 8F + 2F || now < d.born);
        // Kind 14 can cut a domain's life to the age at which it arrived.
        for (Map.Entry<Integer, Live> entry : DOMAINS.entrySet()) {
            Live d = entry.getValue();
            Entity caster = level.getEntity(entry.getKey());
            // the packet's own position is the fallback when the caster is not loaded
            Vec3 centre = caster != null ? caster.getPosition(partial) : d.packet.start();
            VFXHelper.Firing.gravityCrushingDomain(layers, world, cam, centre, d.packet.value(),
                    (now - d.born) + partial, d.life, d.packet.seed());
        }

        // ---- one-shots ----
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1 || now < b.born());
        for (Timed burst : BURSTS) {
            GravityMagicFxPacket p = burst.packet();
            float age = (now - burst.born()) + partial;
            switch (p.kind()) {
                case 0 -> {
                    // follow the target while it is loaded
                    Entity victim = level.getEntity(p.targetId());
                    Vec3 at = victim != null ? victim.getPosition(partial) : p.start();
                    // Kind 0 carries two scalar parameters in end.x and end.y rather than a
                    // position.
                    VFXHelper.Firing.gravityPress(layers, world, cam, at, (float) p.end().x, (float) p.end().y, age, p.seed());
                }
                case 1 -> VFXHelper.Firing.gravityRepulse(layers, world, cam, p.start(), p.value(), age, p.seed());
                case 2 -> VFXHelper.Firing.gravityDeflect(layers, world, cam, p.start(), p.end(), age, p.seed());
                case 4 -> VFXHelper.Firing.gravityGravitonPop(layers, world, cam, p.start(), p.value(), age, p.seed());
                case 10 -> VFXHelper.Firing.gravityDebrisBreak(layers, world, cam,
                        p.start(), 1.4f, age, p.seed());
                case 12 -> VFXHelper.Firing.gravityHeavenImpact(layers, world, cam,
                        p.start(), p.value(), p.extra(), age, p.seed());
                // This branch also draws the kind-7 slot breaks; mixing targetId into the seed
                // varies each slot's break.
                default -> VFXHelper.Firing.gravityDebrisBreak(layers, world, cam, p.start(), 1.0f, age,
                        p.seed() * 7L + p.targetId());
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
