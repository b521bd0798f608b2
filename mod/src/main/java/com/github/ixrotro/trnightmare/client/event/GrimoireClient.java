/*
 * Keeps a client-side timed record of each Grimoire effect packet and draws the records after
 * particles on every frame. handle() routes each packet by kind. One-shot marks go to a list,
 * while resonance, soulmass, comet hold and rain sit in maps keyed by entity id, so a newer packet
 * for the same entity replaces the older one. Some kinds remove or rewrite existing entries
 * instead of adding a new one. Each frame the render handler prunes entries by age and returns
 * when every store is empty. Otherwise it draws the list, then each map, into one layer batch and
 * emits it under a camera-relative translation.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.GrimoireFxPacket;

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
 * Client render state for Grimoire effects: one-shot marks play for their life; steady marks
 * (resonance, soulmass, comet hold, violent rain) are kept per entity until ended or expired.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GrimoireClient {

    /**
     * Ramp length in ticks for fade(); it also pads the default life and the rain expiry.
     */
    private static final int FADE = 10;

    /**
     * One-shot marks, pruned by life(); any kind handle() does not route elsewhere lands here.
     */
    private static final List<Timed> ACTIVE = new ArrayList<>();
    /**
     * Keyed by target entity id.
     */
    private static final Map<Integer, Timed> RESONANT = new HashMap<>();
    /**
     * Keyed by targetId, which the renderer treats as the caster whose eyes centre the effect.
     */
    private static final Map<Integer, Timed> SOULMASS = new HashMap<>();
    /**
     * Keyed by caster.
     */
    private static final Map<Integer, Timed> COMETS = new HashMap<>();
    // Keyed by caster.
    private static final Map<Integer, Timed> RAINS = new HashMap<>();

    private record Timed(GrimoireFxPacket packet, long born) {}

    private GrimoireClient() {}

    /**
     * Stamps the packet with the level's game time; with no level loaded the packet is dropped.
     */
    public static void handle(GrimoireFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            // A second resonance-on packet for the same target restarts its clock.
            case 9 -> RESONANT.put(packet.targetId(), new Timed(packet, now)); // resonance on
            case 10 -> RESONANT.remove(packet.targetId()); // resonance off
            case 11 -> { // resonance burst
                // The burst ends the steady resonance and then plays as a one-shot mark.
                RESONANT.remove(packet.targetId());
                ACTIVE.add(new Timed(packet, now));
            }
            case 13 -> {
                // The ice burst replaces the coffin on the same target.
                ACTIVE.removeIf(t -> t.packet().kind() == 12
                    && t.packet().targetId() == packet.targetId());
                // The filter matches only kind 12, so the new kind-13 burst is kept and plays its
                // own 18-tick life.
                ACTIVE.add(new Timed(packet, now));
            }
            // A newer hold from the same caster replaces the old one and restarts its clock.
            case 20 -> COMETS.put(packet.casterId(), new Timed(packet, now)); // comet hold
            case 24 -> { // soulmass
                // A value of zero or below clears the entry; a positive value replaces it, and the
                // renderer passes it on as an int.
                if (packet.value() <= 0) {
                    SOULMASS.remove(packet.targetId());
                } else {
                    SOULMASS.put(packet.targetId(), new Timed(packet, now));
                }
            }
            case 32 ->
                // Ends the caster's fairy sphere.
                ACTIVE.removeIf(t -> t.packet().kind() == 31
                    && t.packet().casterId() == packet.casterId());
            case 33 -> {
                // A re-sent rain with the same seed keeps its original clock.
                Timed old = RAINS.get(packet.casterId());
                // Keeping the old born tick stops the fade-in from replaying: with a rain born at
                // 500 and re-sent at 520 with the same seed, the age carries on from 20. A
                // different seed restarts at now.
                long born = (old != null && old.packet().seed() == packet.seed())
                    ? old.born() : now;
                RAINS.put(packet.casterId(), new Timed(packet, born));
            }
            // With no stored rain this packet is ignored.
            case 34 -> {
                Timed old = RAINS.get(packet.casterId());
                if (old != null) {
                    // Cut the rain's duration down to the ticks already run, keeping its clock.
                    GrimoireFxPacket p = old.packet();
                    int ran = (int) Math.max(0L, now - old.born());
                    // Example: a rain born at 500 with duration 200 that ends at 560 gets duration
                    // 60, fades out over ages 60 to 70 and is removed at tick 573. If the rain has
                    // already run its full duration, nothing changes.
                    if (ran < p.duration()) {
                        RAINS.put(packet.casterId(), new Timed(new GrimoireFxPacket(p.kind(),
                            p.casterId(), p.targetId(), p.start(), p.end(), ran, p.value(), p.seed()),
                            old.born()));
                    }
                }
            }
            // Includes kinds the renderer skips in its default branch.
            default -> ACTIVE.add(new Timed(packet, now));
        }
    }

    /**
     * Lifetime in ticks for one-shot marks: hellfire with duration 40 lives 56 ticks, and any
     * unlisted kind lives for its duration plus FADE.
     */
    private static float life(GrimoireFxPacket p) {
        return switch (p.kind()) {
            case 1 -> 24f; // raise
            case 3, 11 -> 16f; // bloom, resonance burst
            case 5 -> p.duration(); // soul
            case 6, 13 -> 18f; // bloom, ice burst
            case 8 -> 12f; // note
            case 15 -> 9f; // zoltraak
            case 16 -> 44f; // flowers
            case 17 -> p.duration() + 16f; // hellfire
            case 18 -> 8f; // bolt
            case 19 -> 20f; // nova
            case 20 -> p.duration(); // comet
            case 21 -> p.duration() + 22f; // dark moon
            case 22 -> 3f; // seeker
            case 23 -> 8f; // seeker hit
            case 25 -> 12f; // flies
            case 26 -> 14f; // bleed
            case 27 -> p.duration() + 16f; // fire pillar
            case 28 -> 14f; // wrath
            case 29 -> p.duration() + 40f; // fairy law
            case 30 -> p.duration() + 18f; // fairy glitter
            default -> p.duration() + FADE;
        };
    }

    /** Short blend in/out so marks don't pop. */
    private static float fade(float age, int duration) {
        // Rises over the first FADE ticks and falls after the duration: with duration 40, age 5
        // gives 0.5, ages 10 to 40 give 1, age 45 gives 0.5 and age 50 or more gives 0.
        return Math.min(1f, age / FADE) * Math.min(1f, Math.max(0f, duration + FADE - age) / FADE);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Other stages return at once, so pruning and drawing happen once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            ACTIVE.clear();
            RESONANT.clear();
            SOULMASS.clear();
            COMETS.clear();
            RAINS.clear();
            return;
        }
        long now = level.getGameTime();
        // Same rule as the other stores: entries older than life plus 1 tick, or stamped after the
        // current game time, are dropped.
        ACTIVE.removeIf(t -> now < t.born() || now - t.born() > life(t.packet()) + 1f);
        // Steady marks expire shortly after their duration if no end packet arrives.
        RESONANT.values().removeIf(t -> now < t.born() || now - t.born() > t.packet().duration() + 2);
        SOULMASS.values().removeIf(t -> now < t.born() || now - t.born() > t.packet().duration() + 2);
        COMETS.values().removeIf(t -> now < t.born() || now - t.born() > t.packet().duration() + 2);
        // Rain gets an extra FADE ticks so that fade() can finish its fade-out after the duration
        // before the entry is removed.
        RAINS.values().removeIf(t -> now < t.born()
            || now - t.born() > t.packet().duration() + FADE + 2);
        // Skips the matrix, layer and buffer work when nothing is left to draw.
        if (ACTIVE.isEmpty() && RESONANT.isEmpty() && SOULMASS.isEmpty()
            && COMETS.isEmpty() && RAINS.isEmpty()) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translates world coordinates into camera-relative ones for the final emit.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        for (Timed t : ACTIVE) {
            GrimoireFxPacket p = t.packet();
            float age = (now - t.born()) + partial;
            // Progress from 0 to 1 over the mark's life, capped at 1; for example, life 16 at age
            // 8 gives 0.5. The floor of 1 avoids division by zero when life is 0.
            float k = Math.min(1f, age / Math.max(1f, life(p)));
            // Marks bound to a target follow it; otherwise they use the sent position.
            Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
            // Of the one-shot kinds, only 0, 12 and 30 use feet; the rest draw at the sent start.
            Vec3 feet = target != null ? target.getPosition(partial) : p.start();
            // Kinds given k finish over their life(), while kinds given age with a duration or a
            // fade() alpha keep their own timing.
            switch (p.kind()) {
                case 0 ->
                    VFXHelper.Firing.grimoireAnchor(layers, null, cam, feet, p.value(),
                        age, fade(age, p.duration()));
                case 1 ->
                    VFXHelper.Firing.grimoireRaise(layers, null, cam, p.start(), k, p.seed());
                case 2 ->
                    VFXHelper.Firing.grimoireDanse(layers, null, cam, p.start(),
                        p.value(), age, fade(age, p.duration()), p.seed());
                case 3, 6 ->
                    VFXHelper.Firing.grimoireBloom(layers, null, cam, p.start(),
                        p.value(), k, p.seed());
                case 4 ->
                    VFXHelper.Firing.grimoireToll(layers, null, cam, p.start(), p.value(),
                        age, fade(age, p.duration()));
                case 5 -> {
                    // The soul line ends at the target's eyes while the target is loaded.
                    Vec3 to = target != null ? target.getEyePosition(partial) : p.end();
                    VFXHelper.Firing.grimoireSoul(layers, null, cam, p.start(), to, k);
                }
                case 7 ->
                    VFXHelper.Firing.grimoireSilence(layers, null, cam, p.start(), p.value(),
                        age, fade(age, p.duration()));
                case 8 ->
                    VFXHelper.Firing.grimoireNote(layers, null, cam, p.start(), p.end(), k);
                case 11 ->
                    VFXHelper.Firing.grimoireResonanceBurst(layers, null, cam, p.start(),
                        p.value(), k);
                case 12 ->
                    VFXHelper.Firing.grimoireCoffin(layers, null, cam, feet, p.value(),
                        age, fade(age, p.duration()), p.seed());
                case 13 ->
                    VFXHelper.Firing.grimoireIceBurst(layers, null, cam, p.start(), p.value(), k, p.seed());
                case 14 ->
                    VFXHelper.Firing.grimoireZero(layers, null, cam, p.start(), p.value(),
                        age, fade(age, p.duration()), p.seed());
                case 15 ->
                    VFXHelper.Firing.grimoireZoltraak(layers, null, cam, p.start(), p.end(), p.value(), k);
                case 16 ->
                    VFXHelper.Firing.grimoireFlowers(layers, null, cam, p.start(),
                        p.value(), k, p.seed());
                case 17 ->
                    VFXHelper.Firing.grimoireHellfire(layers, null, cam, p.start(), p.value(), age, p.duration(), p.seed());
                case 18 ->
                    VFXHelper.Firing.grimoireBolt(layers, null, cam, p.start(), p.value(), k, p.seed());
                case 19 ->
                    VFXHelper.Firing.grimoireNova(layers, null, cam, p.start(), p.value(), k, p.seed());
                case 20 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // Starts 0.7 in front of the caster's eyes and 0.25 lower, falling back to
                    // start when the caster is not loaded; its time argument is absolute game
                    // time, not age.
                    Vec3 from = caster != null
                        ? caster.getEyePosition(partial).add(caster.getViewVector(partial).scale(0.7)).add(0, -0.25, 0)
                        : p.start();
                    VFXHelper.Firing.grimoireComet(layers, null, cam, from, p.end(), p.value(),
                        now + partial);
                }
                case 21 ->
                    VFXHelper.Firing.grimoireDarkMoon(layers, null, cam, p.start(), p.value(), age, p.duration(), p.seed());
                case 22 ->
                    VFXHelper.Firing.grimoireSeeker(layers, null, cam, p.start(), p.end(), (int) p.value(), k);
                case 23 ->
                    VFXHelper.Firing.grimoireSeekerHit(layers, null, cam, p.start(), (int) p.value(), k);
                case 25 ->
                    VFXHelper.Firing.grimoireFlies(layers, null, cam, p.start(), p.end(), k, p.seed());
                case 26 ->
                    VFXHelper.Firing.grimoireBleed(layers, null, cam, p.start(), p.value(), k, p.seed());
                case 27 ->
                    VFXHelper.Firing.grimoireFirePillar(layers, null, cam, p.start(), p.value(), age, p.duration(), p.seed());
                case 28 ->
                    VFXHelper.Firing.grimoireWrath(layers, null, cam, p.start(), p.value(), k);
                case 29 ->
                    VFXHelper.Firing.grimoireFairyLaw(layers, null, cam, p.start(), p.value(), age, p.duration(), p.seed());
                case 30 ->
                    VFXHelper.Firing.grimoireFairyGlitter(layers, null, cam, feet.add(0, 1.0, 0), p.value(), age, p.duration(), p.seed());
                case 31 ->
                    VFXHelper.Firing.grimoireFairySphere(layers, null, cam, p.start(), p.value(), age, fade(age, p.duration()), p.seed());
                default -> {
                    /* steady marks are drawn below */
                }
            }
        }

        // Resonance is drawn only while its target is loaded, centred at half its height and sized
        // from its width.
        for (Timed t : RESONANT.values()) {
            GrimoireFxPacket p = t.packet();
            Entity target = level.getEntity(p.targetId());
            if (target != null) {
                float age = (now - t.born()) + partial;
                VFXHelper.Firing.grimoireResonance(layers, null, cam,
                    target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0),
                    target.getBbWidth(), p.value(), age);
            }
        }

        for (Timed t : SOULMASS.values()) {
            // Soulmass is drawn only while its entity is loaded.
            Entity caster = level.getEntity(t.packet().targetId());
            if (caster != null) {
                // Centered on the caster's eyes.
                VFXHelper.Firing.grimoireSoulmass(layers, null, cam, caster.getEyePosition(partial),
                    (int) t.packet().value(), now % 24000L + partial);
            }
        }

        for (Timed t : COMETS.values()) {
            GrimoireFxPacket p = t.packet();
            // Held in front of the caster, tracking it every frame.
            Entity caster = level.getEntity(p.casterId());
            Vec3 from = caster != null
                ? caster.getEyePosition(partial).add(caster.getViewVector(partial).scale(0.7)).add(0, -0.25, 0)
                : p.start();
            // Wrapping the tick count keeps the time value small, so the partial-tick fraction
            // survives in float; soulmass uses the same time value.
            VFXHelper.Firing.grimoireComet(layers, null, cam, from, p.end(), p.value(), now % 24000L + partial);
        }

        for (Timed t : RAINS.values()) {
            GrimoireFxPacket p = t.packet();
            Entity caster = level.getEntity(p.casterId());
            // Follow the caster when it is loaded; otherwise use the sent position.
            Vec3 feet = caster != null ? caster.getPosition(partial) : p.start();
            float age = (now - t.born()) + partial;
            VFXHelper.Firing.grimoireViolentRain(layers, null, cam, feet, age,
                fade(age, p.duration()), (float) p.end().x, p.value(), p.seed());
        }

        // Everything queued in layers is written into the level buffers with the camera-relative
        // matrix, then the batch is ended.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
