/*
 * Receives Merlin effect packets through add and files each by kind: cubes, drawn rays and flying
 * balls go into maps keyed by packet id, and all other kinds go into a list of one-shot effects.
 * On every AFTER_PARTICLES render stage the handler prunes expired entries from all four stores.
 * It computes each entry's fractional age from the level's game time and queues its draw into one
 * shared VFXHelper.Layers, which is emitted to the level buffers once per frame. Both add and the
 * render handler read the same game clock, so every stored birth and expiry time is in game ticks.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.MerlinElement;
import com.github.ixrotro.trnightmare.client.render.MerlinProjectionRenderer;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.MerlinMagics;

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
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side receiver and renderer for the Merlin magic family.
 * <p>
 * Everything Merlin draws travels in {@link MerlinFxPacket}s; this class files
 * each one by kind and draws it after the particle pass. Cubes, drawn rays and
 * flying balls are tracked by id and refreshed by later packets; one-shot
 * effects play out from their shipped lengths.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class MerlinClient {
    /**
     * One-shot effects in arrival order; each is dropped once its age passes span plus one tick.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();
    /**
     * Live cubes keyed by packet id; the render pass also looks the key up as an entity id to find
     * the cube's occupant.
     */
    private static final Map<Integer, Cube> CUBES = new HashMap<>();

    /** One in-flight effect; used both for one-shot fx and as a registry record. */
    private static final class Fx {
        final int kind;
        final int id;
        final long seed;
        /**
         * Game time at arrival; render ages are measured from here, so a refresh that keeps the
         * record keeps the animation phase.
         */
        final long born;
        Vec3 start;
        Vec3 end;
        int life;
        float power;
        int aux;
        long until;

        Fx(MerlinFxPacket p, long now) {
            kind = p.kind();
            id = p.id();
            seed = p.seed();
            born = now;
            start = p.start();
            end = p.end();
            life = p.life();
            power = p.power();
            aux = p.aux();
            until = now + p.life();
        }
    }

    /** A living container, refreshed by the server while it exists and left to fade when it stops. */
    private static final class Cube {
        final long born;
        final long seed;
        Vec3 size;
        Vec3 min;
        Vec3 max;
        boolean prison;
        boolean sealed;
        long until;

        Cube(MerlinFxPacket p, long now) {
            this.born = now;
            this.seed = p.seed();
            update(p, now);
        }

        /**
         * Called for both a new cube and each refresh. For example, aux 3 sets both prison and
         * sealed. With life 0 at game time 100, until becomes 100 + 1 + 2 = 103.
         */
        void update(MerlinFxPacket p, long now) {
            this.min = p.start();
            this.max = p.end();
            // Cached so a non-prison cube can be re-centred on its occupant while keeping the
            // shipped extent.
            this.size = max.subtract(min);
            // aux bit 0: prison, bit 1: sealed
            this.prison = (p.aux() & 1) != 0;
            this.sealed = (p.aux() & 2) != 0;
            // 2 ticks of slack past the last refresh.
            this.until = now + Math.max(1, p.life()) + 2;
        }
    }

    /**
     * Drawn rays keyed by packet id, which the render pass treats as the caster's entity id.
     */
    private static final Map<Integer, Fx> RAYS = new HashMap<>();
    /**
     * Balls in flight; start holds the origin and end the per-tick velocity, and entries are
     * replaced rather than updated.
     */
    private static final Map<Integer, Fx> BALLS = new HashMap<>();

    private MerlinClient() {}

    /**
     * A nested subscriber is needed because renderer registration is a mod-bus event, while the
     * outer class listens on the game bus.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MerlinMagics.PROJECTION_ENTITY.get(), MerlinProjectionRenderer::new);
    }
    }

    /** Files a fresh packet by its kind. */
    public static void add(MerlinFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no clock to stamp the packet with, so it is dropped.
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (p.kind()) {
            case 0 -> { // cube
                // A refresh keeps the existing born and seed, so only the corners, flags and
                // expiry move.
                Cube cube = CUBES.get(p.id());
                if (cube == null) {
                    CUBES.put(p.id(), new Cube(p, now));
                } else {
                    cube.update(p, now);
                }
            }
            case 1 -> { // cube break
                CUBES.remove(p.id());
                EFFECTS.add(new Fx(p, now)); // shatter
            }
            case 3 -> { // ray
                // aux 0 is a persistent beam updated in place; any other aux value is a one-shot
                // firing that goes to EFFECTS.
                if (p.aux() == 0) { // draw
                    Fx ray = RAYS.get(p.id());
                    if (ray == null) {
                        RAYS.put(p.id(), new Fx(p, now));
                    } else {
                        ray.start = p.start();
                        ray.end = p.end();
                        ray.power = p.power();
                        // born is left untouched, so the beam's animation time keeps running
                        // across refreshes.
                        ray.until = now + p.life();
                    }
                } else {
                    EFFECTS.add(new Fx(p, now)); // fire
                }
            }
            // put replaces any earlier ball with the same id, restarting its age and origin.
            case 8, 9 -> BALLS.put(p.id(), new Fx(p, now)); // random ball, fake ball in flight
            case 10 -> { // ball stop
                BALLS.remove(p.id());
                // The stop always removes the ball, but a burst is only played when power is
                // positive.
                if (p.power() > 0) {
                    EFFECTS.add(new Fx(p, now));
                }
            }
            // Kinds 2, 4 to 7, 11 to 13 and any unknown kind land here and are aged out by span.
            default -> EFFECTS.add(new Fx(p, now));
        }
    }

    /** The hidden element's color stored in aux bits 8-15 (offset by one), or -1 when absent. */
    private static int truthRgb(int aux) {
        // For example, aux 0x0300 gives truth 3 and so element id 2; an aux with bits 8 to 15 all
        // zero yields -1.
        int truth = (aux >> 8) & 0xFF;
        return truth == 0 ? -1 : MerlinElement.byId(truth - 1).rgb();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, every store is emptied so entries filed under one level are never drawn
        // in the next.
        if (level == null) {
            EFFECTS.clear();
            CUBES.clear();
            RAYS.clear();
            BALLS.clear();
            return;
        }
        if (EFFECTS.isEmpty() && CUBES.isEmpty() && RAYS.isEmpty() && BALLS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negated camera position turns world coordinates into camera-relative
        // ones for every draw below.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers L = new VFXHelper.Layers();

        // Cubes: a non-prison cube follows its occupant at render rate; otherwise
        // it stays at the shipped corners.
        CUBES.entrySet().removeIf(e -> now > e.getValue().until + 40);
        for (Map.Entry<Integer, Cube> e : CUBES.entrySet()) {
            Cube c = e.getValue();
            float t = (now - c.born) + partial;
            // Example: until 103, now 100, partial 0.5 gives (103 - 100 - 0.5) / 4 = 0.625.
            float fade = java.lang.Math.min(1f, java.lang.Math.max(0f, (c.until - now - partial) / 4f));
            Vec3 min = c.min;
            Vec3 max = c.max;
            Entity occupant = level.getEntity(e.getKey());
            if (!c.prison && occupant != null) {
                // Centres the box at the occupant's mid-height, interpolated by partial, while
                // keeping the shipped size.
                Vec3 center = occupant.getPosition(partial).add(0.0, occupant.getBbHeight() * 0.5, 0.0);
                Vec3 half = c.size.scale(0.5);
                min = center.subtract(half);
                max = center.add(half);
            }
            VFXHelper.Firing.merlinCube(L, world, cam, min, max, t, fade, c.prison, c.sealed, c.seed);
        }

        // The exterminate beam: anchored to the caster's hand while he's loaded,
        // to the shipped origin otherwise.
        RAYS.values().removeIf(r -> now > r.until);
        for (Fx r : RAYS.values()) {
            float t = (now - r.born) + partial;
            Vec3 start = r.start;
            Entity caster = level.getEntity(r.id);
            if (caster instanceof LivingEntity living) {
                start = handPoint(mc, living, partial);
            }
            // The end-time argument is the current age plus the remaining lifetime (at least 1)
            // plus 1. For example, t 5 with 3 ticks left gives 9.
            VFXHelper.Firing.merlinExterminateRay(L, world, cam, start, r.end, t,
                    t + java.lang.Math.max(1f, r.until - now - partial) + 1f, r.power, r.seed);
        }

        // Balls in flight: start is the origin, end the per-tick velocity.
        BALLS.values().removeIf(b -> (now - b.born) > b.life + 2L);
        for (Fx b : BALLS.values()) {
            float t = (now - b.born) + partial;
            // Linear flight: with start (0,64,0), velocity (0.5,0,0) and t 4, pos is (2,64,0). The
            // tail sits 2.5 ticks of travel behind, at (0.75,64,0).
            Vec3 pos = b.start.add(b.end.scale(t));
            Vec3 tail = pos.subtract(b.end.scale(2.5));
            if (b.kind == 8) {
                VFXHelper.Firing.merlinRandomBall(L, world, cam, pos, tail, b.power, t,
                        MerlinElement.byId(b.aux & 0xFF).rgb(), b.seed);
            } else {
                // Kind 9 passes the shown element's ordinal and colour along with the hidden
                // colour from truthRgb.
                MerlinElement shown = MerlinElement.byId(b.aux & 0xFF);
                VFXHelper.Firing.merlinFakeBall(L, world, cam, pos, tail, b.power, t, shown.ordinal(),
                        shown.rgb(), truthRgb(b.aux), b.seed);
            }
        }

        // One-shot and moving effects.
        EFFECTS.removeIf(f -> now < f.born || (now - f.born) > span(f) + 1L);
        for (Fx f : EFFECTS) {
            float t = (now - f.born) + partial;
            // A negative id means the effect has no entity anchor.
            Entity e = f.id >= 0 ? level.getEntity(f.id) : null;
            switch (f.kind) {
                case 2 ->
                        VFXHelper.Firing.merlinCubeSpark(L, world, cam, f.start, t, f.life);
                case 1 ->
                        VFXHelper.Firing.merlinCubeShatter(L, world, cam, f.start, f.end, t, f.seed);
                case 3 ->
                        VFXHelper.Firing.merlinExterminateRay(L, world, cam, f.start, f.end, t, f.life,
                                f.power, f.seed);
                case 4 ->
                        VFXHelper.Firing.merlinShockStinger(L, world, cam, f.start, f.end, t, f.life,
                                f.aux * 1.5f, f.power, f.seed);
                case 5 ->
                        VFXHelper.Firing.merlinFireStorm(L, world, cam, f.start, (float) f.end.x,
                                (float) f.end.y, t, f.life, f.seed);
                case 6 ->
                        VFXHelper.Firing.merlinTeleportMark(L, world, cam, f.start, t, f.life, f.seed);
                case 7 ->
                        VFXHelper.Firing.merlinTeleportFlash(L, world, cam, f.start, (float) f.end.x,
                                (float) f.end.y, t, f.life, f.aux == 1 ? 16728004 : 11898111, f.seed);
                case 10 -> {
                    // Bit 16 of aux marks a fake ball. A fake burst takes its shown element's
                    // colour plus the hidden colour, and a real one uses a fixed colour with no
                    // hidden colour.
                    boolean fake = (f.aux & 0x10000) != 0;
                    MerlinElement element = MerlinElement.byId(f.aux & 0xFF);
                    int rgb = fake ? element.rgb() : 16728004;
                    VFXHelper.Firing.merlinBallBurst(L, world, cam, f.start, f.power, t, f.life, rgb,
                            fake, fake ? truthRgb(f.aux) : -1, f.seed);
                }
                case 11 ->
                        VFXHelper.Firing.merlinTeleportFlash(L, world, cam, f.start, (float) f.end.x,
                                (float) f.end.y, t, f.life, 15128319, f.seed);
                case 12 -> {
                    Vec3 anchor = e instanceof LivingEntity living
                            ? handPoint(mc, living, partial) : f.start;
                    VFXHelper.Firing.merlinWeave(L, world, cam, anchor, f.end, t, f.life, f.seed);
                }
                case 13 -> {
                    Vec3 anchor = e != null ? e.getPosition(partial) : f.start;
                    VFXHelper.Firing.merlinSeal(L, world, cam, anchor, (float) f.end.x,
                            (float) f.end.y, t, f.life, f.seed);
                }
                // Unknown kinds draw nothing but are still aged out by their life.
                default -> {
                }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // All queued draws go out in one pass, and the batch is then closed so they render this
        // frame.
        L.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /** A one-shot's total age before it may be dropped. */
    private static long span(Fx f) {
        return switch (f.kind) {
            case 1 -> 12L;
            // For example, life 10 and aux 4 give 10 + 6 + 1 = 17 ticks, matching the extra length
            // passed to merlinShockStinger.
            case 4 -> (long) f.life + (long) (f.aux * 1.5f) + 1L;
            case 5 -> f.life + 10L;
            default -> f.life;
        };
    }

    /**
     * The firing point for visual effects: in first person, a point ahead of
     * and to the right of the camera's eye; otherwise the body's hand point.
     */
    private static Vec3 handPoint(Minecraft mc, LivingEntity entity, float partial) {
        // In first person the point sits 1 block along the look vector, 0.35 to the right and 0.35
        // down. When looking nearly straight up or down the cross product almost vanishes, so the
        // x axis stands in for right.
        if (entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = entity.getViewVector(partial);
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
            return entity.getEyePosition(partial).add(look.scale(1.0)).add(right.scale(0.35))
                    .add(0.0, -0.35, 0.0);
        }
        return NapalmBurstMagic.hand(entity, partial);
    }
}
