/*
 * Receives paper-magic FX packets on the client, files each one by kind into static collections
 * keyed by seed or caster id, and draws them every frame after particles. handle stamps each
 * packet with the level's game time on arrival. onClientTick advances butterflies one steered step
 * per tick and drops wing timelines once they have folded. onRenderLevelStage prunes expired
 * shuriken, bursts, releases and seas, interpolates with the partial tick, and emits everything
 * into one camera-relative VFXHelper.Layers batch. wingsOpen reads the wing timelines for a
 * separate render layer.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperArt;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.PaperMagicFxPacket;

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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client FX consumer for {@link PaperMagicFxPacket}s: steered butterflies,
 * shuriken, scrap bursts, page releases, the paper sea and caster wings.
 * Renders from {@link RenderLevelStageEvent} AFTER_PARTICLES.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PaperMagicClient {

    /**
     * born is the game time of arrival; ages are now - born, and any entry whose born lies ahead
     * of now is pruned.
     */
    private record Timed(PaperMagicFxPacket packet, long born) {}

    /**
     * prev keeps the position from before the last tick so rendering can lerp between ticks; vel
     * is the per-tick displacement and age counts ticks.
     */
    private static final class Fly {
        final long key;
        final int life;
        final double speed;
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        int targetId;
        int age;

        /**
         * The age argument lets an update for an unknown key spawn a butterfly that is already
         * part-way through its life.
         */
        Fly(Vec3 pos, Vec3 dir, int targetId, int age, int life, double speed, long key) {
            this.pos = pos;
            this.prev = pos;
            this.vel = dir;
            this.targetId = targetId;
            this.age = age;
            this.life = life;
            this.speed = speed;
            this.key = key;
        }
    }

    private static final double BUTTERFLY_SIZE = 0.9;
    private static final double SHURIKEN_SIZE = 0.85;

    /**
     * Butterflies and shuriken are keyed by packet seed so later packets can find and replace or
     * remove them; the lists allow duplicates.
     */
    private static final Map<Long, Fly> BUTTERFLIES = new HashMap<>();
    private static final Map<Long, Timed> SHURIKEN = new HashMap<>();
    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> RELEASES = new ArrayList<>();
    private static final List<Timed> SEAS = new ArrayList<>();

    /**
     * Ticks used both for the opening ramp and for the folding ramp.
     */
    private static final float WINGS_FOLD = 8f;
    private static final Map<Integer, Wings> WINGS = new HashMap<>();

    /** Paper wings on a caster entity — an open/fold timeline; closing starts
     *  the fold. */
    private static final class Wings {
        final long born;
        long until;
        /**
         * -1 means no explicit close; otherwise the game time the fold began.
         */
        long closing = -1;

        Wings(long born, long until) {
            this.born = born;
            this.until = until;
        }
    }

    private PaperMagicClient() {}

    /** Folded-open 0..1 for the wing render layer (0 once fully folded/gone). */
    public static float wingsOpen(int entityId, float partial) {
        Wings w = WINGS.isEmpty() ? null : WINGS.get(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        if (w == null || level == null) {
            return 0f;
        }
        long now = level.getGameTime();
        // Example: born 100, now 104, partial 0.5 gives 4.5 / 8 = 0.5625 open.
        float open = Mth.clamp((now - w.born + partial) / WINGS_FOLD, 0f, 1f);
        if (w.closing >= 0) {
            // Taking the min with the opening ramp keeps a wing closed before it fully opened from
            // jumping; closing at 200, now 203 gives 1 - 3/8 = 0.625.
            open = Math.min(open, Mth.clamp(1f - (now - w.closing + partial) / WINGS_FOLD, 0f, 1f));
        } else if (now > w.until) {
            // Without an explicit close, the wing folds the same way starting from its until
            // deadline.
            open = Math.min(open, Mth.clamp(1f - (now - w.until + partial) / WINGS_FOLD, 0f, 1f));
        }
        return open;
    }

    /** Re-entering a world must not inherit old butterflies. */
    private static void clear() {
        BUTTERFLIES.clear();
        SHURIKEN.clear();
        BURSTS.clear();
        RELEASES.clear();
        SEAS.clear();
        WINGS.clear();
    }

    /**
     * WINGS is left out because wings are drawn through wingsOpen, not by this class's level
     * render.
     */
    private static boolean empty() {
        return BUTTERFLIES.isEmpty() && SHURIKEN.isEmpty() && BURSTS.isEmpty()
                && RELEASES.isEmpty() && SEAS.isEmpty();
    }

    public static void handle(PaperMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        Timed timed = new Timed(packet, now);
        switch (packet.kind()) {
            // For a new butterfly, start is its position, end its initial velocity, value its
            // speed and duration its life; a reused seed replaces the old one.
            case 0 ->
                BUTTERFLIES.put(packet.seed(), new Fly(packet.start(), packet.end(),
                        packet.targetId(), 0, packet.duration(), packet.value(), packet.seed()));
            case 1 -> {
                // An update for an unknown key spawns it instead of being dropped.
                Fly live = BUTTERFLIES.get(packet.seed());
                if (live == null) {
                    // The spawned butterfly starts at age duration with life duration + 100, so it
                    // lives 110 more ticks; for duration 40 it is removed once age passes 150.
                    BUTTERFLIES.put(packet.seed(), new Fly(packet.start(), packet.end(),
                            packet.targetId(), packet.duration(), packet.duration() + 100,
                            packet.value(), packet.seed()));
                } else {
                    live.pos = packet.start();
                    // Resetting prev as well makes the snap to the corrected position instant
                    // instead of an interpolated streak.
                    live.prev = packet.start();
                    live.vel = packet.end();
                    live.targetId = packet.targetId();
                }
            }
            case 2, 3 -> {
                // Kinds 2 and 3 both end the butterfly in a scrap burst; kind 3 later draws at
                // strength 0.3.
                BUTTERFLIES.remove(packet.seed());
                BURSTS.add(timed);
            }
            case 4 -> SHURIKEN.put(packet.seed(), timed);
            case 5 -> {
                SHURIKEN.remove(packet.seed());
                BURSTS.add(timed);
            }
            case 6 -> SEAS.add(timed);
            case 7 -> {
                Wings w = WINGS.get(packet.casterId());
                // An open wing that is not closing and not yet past its deadline is extended
                // instead of restarted.
                if (w != null && w.closing < 0 && now <= w.until) {
                    // Extend the existing open timeline instead of replaying the fold-in.
                    w.until = now + Math.max(1, packet.duration());
                } else {
                    WINGS.put(packet.casterId(),
                            new Wings(now, now + Math.max(1, packet.duration())));
                }
            }
            case 8 -> {
                Wings w = WINGS.get(packet.casterId());
                if (w != null && w.closing < 0) {
                    // If the deadline already passed, the fold is dated from until so it continues
                    // the passive fold rather than restarting it.
                    w.closing = Math.min(now, w.until);
                }
            }
            case 9 -> RELEASES.add(timed);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, state is wiped, but only when butterflies or wings are present.
            if (!BUTTERFLIES.isEmpty() || !WINGS.isEmpty()) {
                clear();
            }
            return;
        }
        // Nothing advances while paused, so butterflies freeze in place.
        if (mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();
        if (!WINGS.isEmpty()) {
            // A timeline is removed one fold length after closing or after its deadline, or when
            // game time is earlier than its birth.
            WINGS.values().removeIf(w -> w.closing >= 0 && now - w.closing > WINGS_FOLD
                    || w.closing < 0 && now - w.until > WINGS_FOLD
                    || now < w.born);
        }
        if (BUTTERFLIES.isEmpty()) {
            return;
        }
        Iterator<Fly> it = BUTTERFLIES.values().iterator();
        while (it.hasNext()) {
            Fly fly = it.next();
            fly.age++;
            // The extra 10 ticks match the 10-tick fade-out in rendering, whose alpha reaches 0 at
            // life + 10.
            if (fly.age > fly.life + 10) {
                it.remove();
                continue;
            }
            Entity target = fly.targetId >= 0 ? level.getEntity(fly.targetId) : null;
            // goal is null when there is no target id or the target is missing or dead, and steer
            // then gets no goal.
            Vec3 goal = target != null && target.isAlive() ? target.getBoundingBox().getCenter() : null;
            // prev must be captured before pos moves so rendering interpolates across this tick's
            // step.
            fly.prev = fly.pos;
            fly.vel = PaperArt.steer(fly.pos, fly.vel, goal, fly.speed, fly.age, fly.key);
            fly.pos = fly.pos.add(fly.vel);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || empty()) {
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negative camera position makes world coordinates camera-relative for
        // emission.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Live flutter — fade-in and fade-out scale every wing.
        for (Fly fly : BUTTERFLIES.values()) {
            Vec3 pos = fly.prev.lerp(fly.pos, partial);
            float t = fly.age + partial;
            // Fade-in over 3 ticks times fade-out over the last 10: with life 40, t 1.5 gives 0.5
            // and t 45 gives (50 - 45) / 10 = 0.5.
            float alpha = Mth.clamp(t / 3f, 0f, 1f)
                    * Mth.clamp((fly.life + 10 - t) / 10f, 0f, 1f);
            VFXHelper.Firing.paperButterfly(layers, null, pos, fly.vel, t, BUTTERFLY_SIZE, alpha, fly.key);
        }

        // Shuriken.
        SHURIKEN.values().removeIf(s -> now < s.born() || now - s.born() > s.packet().duration() + 2);
        // Shuriken are pruned 2 ticks after their duration.
        for (Timed sp : SHURIKEN.values()) {
            PaperMagicFxPacket p = sp.packet();
            float age = now - sp.born() + partial;
            // end is the per-tick velocity, so motion is linear: start (0,64,0), end (0.5,0,0),
            // age 4 gives (2,64,0).
            Vec3 pos = p.start().add(p.end().scale(age));
            VFXHelper.Firing.paperShuriken(layers, null, cam, pos, p.end(), age, SHURIKEN_SIZE,
                    Mth.clamp(age / 1.5f, 0f, 1f));
        }

        // Scrap bursts.
        BURSTS.removeIf(b -> now < b.born() || now - b.born() > 15f);
        // Bursts are pruned after 15 ticks.
        for (Timed bp : BURSTS) {
            PaperMagicFxPacket p = bp.packet();
            float age = now - bp.born() + partial;
            // Kind 3 bursts are faint (0.3); others are full strength when value exceeds 0.5,
            // otherwise 0.45.
            float strength = p.kind() == 3
                    ? 0.3f : p.value() > 0.5f ? 1f : 0.45f;
            VFXHelper.Firing.paperScraps(layers, null, cam, p.start(), p.end(), age, strength, p.seed());
        }

        // Page release, anchored to the caster's live feet.
        RELEASES.removeIf(r -> now < r.born() || now - r.born() > 21f);
        // Releases are pruned after 21 ticks.
        for (Timed rp : RELEASES) {
            PaperMagicFxPacket p = rp.packet();
            Entity caster = level.getEntity(p.casterId());
            // Falls back to the packet start and a 1.8 height while the caster entity is not
            // loaded.
            Vec3 feet = caster != null ? caster.getPosition(partial) : p.start();
            float height = caster != null ? caster.getBbHeight() : 1.8f;
            VFXHelper.Firing.paperRelease(layers, null, cam, feet, height,
                    now - rp.born() + partial, p.value(), p.seed());
        }

        // The sea.
        SEAS.removeIf(s -> now < s.born() || now - s.born() > s.packet().duration()
                + Math.max(1, s.packet().targetId()) * s.packet().end().x + s.packet().end().x
                + 20.0 + 28.0 + 2.0);
        // A sea stays until duration + max(1, targetId) * end.x + end.x + 50 ticks; duration 40,
        // targetId 3, end.x 5 gives 40 + 15 + 5 + 50 = 110.
        for (Timed sp : SEAS) {
            PaperMagicFxPacket p = sp.packet();
            // targetId is passed as a count clamped to at least 1, end.x as a float, and end.y as
            // a separate parameter.
            VFXHelper.Firing.paperSea(layers, null, cam, p.start(), p.value(), p.end().y,
                    now - sp.born() + partial, p.duration(), Math.max(1, p.targetId()),
                    (float) p.end().x, p.seed());
        }

        // All effects above go out in one batch, emitted and ended once per frame.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
