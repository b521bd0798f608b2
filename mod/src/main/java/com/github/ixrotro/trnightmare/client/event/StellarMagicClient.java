/*
 * Keeps client-side collections of timed stellar effects that handle fills from network packets.
 * Each frame after particles, onRenderLevelStage prunes expired entries and draws the rest through
 * VFXHelper.Firing. handle sorts a packet by kind into a list or a map keyed by caster or by
 * caster-target pair, and stamps it with the level's game time. Later packets with a matching
 * caster, target or seed replace or remove resident effects. Rendering computes each entry's age
 * from game time plus partial tick, collects all geometry into one Layers, then emits and flushes
 * it in one batch; every collection is emptied once no level is loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.space.star.StarConstellation;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.StellarMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The client-side stellar renderer: turns {@link StellarMagicFxPacket}s back into visuals via
 * {@link VFXHelper.Firing}.
 *
 * <p><b>State</b> (marks, black stars, the Dipper, rushes, blessings) and <b>events</b> (bursts)
 * are kept apart. Every entry is timed client-side and dropped once its lifetime has passed.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class StellarMagicClient {

    /** Ticks a stopped state lingers while it fades out. */
    private static final float STATE_FADE = 6F;

    /**
     * Pairs a packet with the game tick it arrived on; every lifetime check and age computation
     * subtracts born from the current game time.
     */
    private record Timed(StellarMagicFxPacket packet, long born) {}

    /** One-shot emissions: rush hits, detonations, implosions, impacts (age-based lifetime). */
    private static final List<Timed> BURSTS = new ArrayList<>();
    /** Resident black stars. */
    private static final List<Timed> BLACK_STARS = new ArrayList<>();
    /** The Dipper judgement. */
    private static final List<Timed> JUDGEMENTS = new ArrayList<>();
    /** Plunging meteors (lingering telegraph after impact, then gone). */
    private static final List<Timed> METEORS = new ArrayList<>();
    /** Resident local Star Rush field, by caster id. */
    private static final Map<Integer, Timed> RUSHES = new HashMap<>();
    /** Resident space blessing, by caster id. */
    private static final Map<Integer, Timed> BLESSINGS = new HashMap<>();
    /** Live mark arcs, by {@code (caster, target)}. */
    private static final Map<Long, Timed> MARKS = new HashMap<>();

    private StellarMagicClient() {}

    /**
     * Puts the caster id in the high 32 bits and the target id in the low 32. Masking the target
     * stops a negative id from sign-extending over the caster bits: caster 1 and target -1 give
     * 0x1FFFFFFFF rather than -1.
     */
    private static long markKey(int casterId, int targetId) {
        return ((long) casterId << 32) | (targetId & 0xFFFFFFFFL);
    }

    /** Network entry point (client main thread). */
    public static void handle(StellarMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no game time to stamp, so the packet is dropped.
        if (level == null) return;
        long now = level.getGameTime();
        Timed timed = new Timed(packet, now);
        // Kind 0 installs or replaces a caster's rush and kind 2 removes it; kinds 10 and 11 do
        // the same for blessings. Any kind not listed here, including 1, is stored as a one-shot
        // burst.
        switch (packet.kind()) {
            case 0 -> RUSHES.put(packet.casterId(), timed);
            case 2 -> RUSHES.remove(packet.casterId());
            case 3 -> BLACK_STARS.add(timed);
            case 4 -> {
                // The black star with the same seed ends and this packet's burst takes its place;
                // the seed is the only link between the two packets.
                BLACK_STARS.removeIf(star -> star.packet().seed() == packet.seed());
                BURSTS.add(timed);
            }
            case 5 -> JUDGEMENTS.add(timed);
            case 6 -> {
                long key = markKey(packet.casterId(), packet.targetId());
                // A non-positive value or duration cancels the mark instead of refreshing it.
                if (packet.value() <= 0F || packet.duration() <= 0) { MARKS.remove(key); break; }
                Timed old = MARKS.get(key);
                // A refresh keeps the first seed so the arc's look stays the same across updates,
                // while its timer restarts from now.
                long seed = old != null ? old.packet().seed() : packet.seed();
                MARKS.put(key, new Timed(new StellarMagicFxPacket(
                        packet.kind(), packet.casterId(), packet.targetId(),
                        packet.start(), packet.end(), packet.duration(), packet.value(), seed), now));
                // A short one-shot burst at the mark's position.
                BURSTS.add(new Timed(new StellarMagicFxPacket(1,
                        packet.casterId(), packet.targetId(), packet.start(), packet.start(),
                        0, 0.5F, packet.seed()), now));
            }
            case 7 -> {
                // The mark arc is removed and this packet is stored as a burst, drawn by the kind
                // 7 branch of the burst loop.
                MARKS.remove(markKey(packet.casterId(), packet.targetId()));
                BURSTS.add(timed);
            }
            case 8 -> METEORS.add(timed);
            case 9 -> {
                // Meteors are matched to their impact packet by seed, as with black stars.
                METEORS.removeIf(meteor -> meteor.packet().seed() == packet.seed());
                BURSTS.add(timed);
            }
            case 10 -> BLESSINGS.put(packet.casterId(), timed);
            case 11 -> BLESSINGS.remove(packet.casterId());
            default -> BURSTS.add(timed);
        }
    }

    // ===== Per-frame rendering =====================================================

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, and drawing only at this one keeps each
        // effect from being drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving a world drops every stored effect, so entries stamped with an old game time
        // never show up in the next level.
        if (level == null) { clear(); return; }
        if (empty()) return;

        long now = level.getGameTime();
        // Each age below is whole ticks since arrival plus this fraction, so motion stays smooth
        // between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // World space relative to the camera.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // --- One-shot bursts --------------------------------------------------------
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1f || now < b.born());
        // Bursts live for life(kind) plus one tick, and entries born after now are dropped too. A
        // kind 7 burst born at tick 100 survives through tick 125 and is removed at 126.
        for (Timed b : BURSTS) {
            StellarMagicFxPacket p = b.packet();
            float age = (now - b.born()) + partial;
            switch (p.kind()) {
                case 4 ->
                        VFXHelper.Firing.stellarImplode(layers, null, cam, p.start(), age, p.value(), p.seed());
                case 7 ->
                        VFXHelper.Firing.stellarDetonate(layers, null, cam, p.start(), Math.round(p.value()), age, p.seed());
                case 9 ->
                        VFXHelper.Firing.stellarImpact(layers, null, cam, p.start(), age, p.value(), p.seed());
                case 12 -> {
                    // Follow the live target for the first few ticks, then use the packet's end point.
                    Entity src = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
                    // A negative target id or a missing entity uses the fixed end from the first
                    // frame; otherwise the live centre is used while age is below 4, e.g. at 3.5
                    // but not at 4.0.
                    Vec3 to = (src != null && age < 4f) ? centerOf(src, partial) : p.end();
                    // Age is shifted back by duration, so the sparkle's own timeline starts
                    // duration ticks after arrival; life adds the same duration to keep the entry
                    // alive that long.
                    VFXHelper.Firing.stellarSparkle(layers, null, cam, p.start(), to,
                            age - p.duration(), p.value(), p.seed());
                }
                default ->
                        VFXHelper.Firing.stellarRushHit(layers, null, cam, p.start(), age, p.seed());
            }
        }

        // --- Black stars ---------------------------------------------------------------
        BLACK_STARS.removeIf(b -> now - b.born() > b.packet().duration() + 4L || now < b.born());
        // Black stars not ended by a kind 4 packet expire four ticks after their duration.
        for (Timed b : BLACK_STARS) {
            StellarMagicFxPacket p = b.packet();
            float age = (now - b.born()) + partial;
            VFXHelper.Firing.stellarBlackStar(layers, null, cam, p.start(), age,
                    p.duration(), p.value(), p.seed());
        }

        // --- Judgement -------------------------------------------------------------------
        JUDGEMENTS.removeIf(b -> now - b.born()
                > b.packet().duration() + 6L * Math.max(0, b.packet().targetId()) + 26F + 2F
                || now < b.born());
        // A judgement lives for duration plus 6 ticks per clamped targetId plus 28. Duration 40
        // with targetId 7 gives 40 + 42 + 28 = 110 ticks. Here targetId is never looked up as an
        // entity; its clamped value only scales the lifetime and goes to stellarJudgement.
        for (Timed b : JUDGEMENTS) {
            StellarMagicFxPacket p = b.packet();
            float age = (now - b.born()) + partial;
            Vec3 shape = p.end();
            // The end vector carries shape parameters rather than a position: x and y build the
            // ground points around start, and z goes to stellarJudgement separately.
            Vec3[] ground = StarConstellation.dipper(p.start(), (float) shape.x, shape.y);
            VFXHelper.Firing.stellarJudgement(layers, null, cam,
                    ground, StarConstellation.dipperLinks(), shape.z, age, p.duration(),
                    Math.max(0, p.targetId()), p.value(), p.seed());
        }

        // --- Plunging meteors (telegraph ring after impact) --------------------------
        METEORS.removeIf(b -> now - b.born() > b.packet().duration() + 6L || now < b.born());
        // Meteors stay for six ticks past duration, so the ground mark lingers after impact.
        for (Timed b : METEORS) {
            StellarMagicFxPacket p = b.packet();
            float age = (now - b.born()) + partial;
            // k is fall progress from 0 to 1 over duration, with Math.max preventing division by
            // zero. fall = k²(0.6 + 0.4k) eases in: k = 0.5 gives 0.25 × 0.8 = 0.2, and k = 1
            // gives exactly 1, so the meteor lands on end.
            float k = Mth.clamp(age / Math.max(1, p.duration()), 0F, 1F);
            float fall = k * k * (0.6F + 0.4F * k);
            Vec3 pos = p.start().add(p.end().subtract(p.start()).scale(fall));
            Vec3 dir = p.end().subtract(p.start());
            float radius = p.value() * 2.8F;
            VFXHelper.Firing.stellarMeteorMark(layers, null, cam, p.end(), k, radius, age);
            if (k < 1F) {
                // The meteor itself is drawn only until impact.
                VFXHelper.Firing.stellarMeteor(layers, null, cam, pos, dir, age, p.value(), Math.min(1F, age / 4F), p.seed());
            }
        }

        // --- Local Star Rush -------------------------------------------------------------
        RUSHES.values().removeIf(b -> now - b.born() > b.packet().duration() + STATE_FADE || now < b.born());
        // Rushes not stopped by kind 2 expire STATE_FADE ticks after their duration.
        for (Timed b : RUSHES.values()) {
            StellarMagicFxPacket p = b.packet();
            Entity e = level.getEntity(p.casterId());
            // Entries whose caster is missing or dead are skipped but stay stored until their time
            // runs out.
            if (e == null || !e.isAlive()) continue;
            float age = (now - b.born()) + partial;
            // Fades in over 3 ticks and out over the STATE_FADE ticks after duration; with
            // duration 40 at age 43 the alpha is 1 × (46 − 43) / 6 = 0.5.
            float alpha = Mth.clamp(age / 3F, 0F, 1F) * Mth.clamp((p.duration() + STATE_FADE - age) / STATE_FADE, 0F, 1F);
            // Motion is the last tick's displacement, taken from the previous-tick position
            // fields.
            Vec3 motion = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
            VFXHelper.Firing.stellarRush(layers, null, cam, centerOf(e, partial), motion,
                    age, e.getBbHeight(), alpha, p.seed());
        }

        // --- Space blessing -----------------------------------------------------------------
        BLESSINGS.values().removeIf(b -> now - b.born() > b.packet().duration() + STATE_FADE || now < b.born());
        for (Timed b : BLESSINGS.values()) {
            StellarMagicFxPacket p = b.packet();
            Entity e = level.getEntity(p.casterId());
            if (e == null || !e.isAlive()) continue;
            // Hidden for the camera entity in first person.
            if (e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) continue;
            float age = (now - b.born()) + partial;
            // Same fade-out as the rush, but the fade-in also spans STATE_FADE ticks.
            float alpha = Mth.clamp(age / STATE_FADE, 0F, 1F) * Mth.clamp((p.duration() + STATE_FADE - age) / STATE_FADE, 0F, 1F);
            VFXHelper.Firing.stellarBlessing(layers, null, cam, e.getPosition(partial), e.getBbHeight(), age, alpha, p.seed());
        }

        // --- Live mark arcs ----------------------------------------------------------------
        MARKS.values().removeIf(b -> now - b.born() > b.packet().duration() + 2L || now < b.born());
        // Marks expire two ticks after duration, after the alpha below has already reached zero.
        for (Timed b : MARKS.values()) {
            StellarMagicFxPacket p = b.packet();
            Entity target = level.getEntity(p.targetId());
            if (target == null || !target.isAlive()) continue;
            float age = (now - b.born()) + partial;
            float alpha = Mth.clamp((p.duration() - age) / 20F, 0F, 1F); // fade over the last second
            // The arc is animated on absolute game time rather than age, so its animation phase
            // does not depend on when the entry was last refreshed.
            VFXHelper.Firing.stellarMark(layers, null, cam, centerOf(target, partial),
                    target.getBbWidth(), Math.round(p.value()), level.getGameTime() + partial, alpha, p.seed());
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // All sections share one Layers, which is emitted once with the camera-relative matrix and
        // then flushed.
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Base lifetime (ticks) for timed one-shot bursts. */
    private static float life(StellarMagicFxPacket packet) {
        // Kind 12 lives 12 ticks plus its duration, with negative durations clamped to zero; kinds
        // not listed get 14.
        return switch (packet.kind()) {
            case 4 -> 30f;
            case 7 -> 24f;
            case 9 -> 64f;
            case 12 -> 12f + Math.max(0, packet.duration());
            default -> 14f;
        };
    }

    private static Vec3 centerOf(Entity e, float partial) {
        // Interpolated feet position raised by half the bounding-box height.
        return e.getPosition(partial).add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * Lets rendering skip building the matrix and layers when nothing is stored.
     */
    private static boolean empty() {
        return BURSTS.isEmpty() && BLACK_STARS.isEmpty() && JUDGEMENTS.isEmpty()
                && METEORS.isEmpty() && RUSHES.isEmpty() && BLESSINGS.isEmpty() && MARKS.isEmpty();
    }

    private static void clear() {
        BURSTS.clear(); BLACK_STARS.clear(); JUDGEMENTS.clear(); METEORS.clear();
        RUSHES.clear(); BLESSINGS.clear(); MARKS.clear();
    }
}
