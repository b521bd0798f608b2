/*
 * Receives effect packets on the client, sorts them by kind into four stores, and draws them each
 * frame after particles. handle routes a packet: kind 0 updates per-entity state bits, packets
 * taken by FruitBodyClient stop there, shot kinds go to SHOTS keyed by seed, kind 30 goes to ROOMS
 * keyed by caster, and the rest join EFFECTS, some also ending a shot or starting camera shake.
 * onRenderLevelStage drops expired entries from each store and collects all drawing into one
 * Layers batch, emitted once with a camera-relative matrix. The client tick counts shake down and
 * clears every store when no level is loaded; all ages are in level game time.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.client.vfx.GearFifthStyle;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Client side drawing and camera shake for {@link FruitFxPacket}s. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FruitFxClient {

    /**
     * Game ticks a state entry stays valid after its last kind 0 packet; state() and the render
     * pruning both compare against it.
     */
    private static final long STATE_TIMEOUT = 60;

    /**
     * Keyed by entity id; each array holds the state bits at index 0 and the game time of the last
     * update at index 1.
     */
    private static final Map<Integer, long[]> STATES = new HashMap<>();

    /**
     * Effects in arrival order, removed once their age exceeds life() of their packet.
     */
    private static final List<Timed> EFFECTS = new ArrayList<>();
    /**
     * Keyed by packet seed, so a new shot with the same seed replaces the old one, and an impact
     * packet carrying that seed ends it.
     */
    private static final Map<Long, Timed> SHOTS = new HashMap<>();

    /**
     * At most one room per caster id, dropped when older than its packet's duration or cancelled
     * by a kind 30 packet with non-positive duration.
     */
    private static final Map<Integer, Timed> ROOMS = new HashMap<>();

    /**
     * Remaining shake ticks, decremented once per client tick.
     */
    private static float shakeTicks;

    /**
     * Strongest amplitude requested while a shake is running; reset to zero when the ticks run
     * out.
     */
    private static float shakePower;

    /**
     * Pairs a packet with the game time it arrived, from which every age is measured.
     */
    private record Timed(FruitFxPacket packet, long born) {}

    private FruitFxClient() {}

    @Nullable
    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** Accumulated state bits for an entity, zero once the caster went quiet. */
    public static long state(int entityId) {
        // The bits are returned only when an entry exists, a level is loaded and the entry is at
        // most 60 ticks old: an entry stamped at 1000 still answers at 1060 but yields 0 at 1061.
        // Stale entries are not removed here; rendering removes them.
        long[] s = STATES.get(entityId);
        ClientLevel level = level();
        if (s != null && level != null && level.getGameTime() - s[1] <= STATE_TIMEOUT) return s[0];
        return 0L;
    }

    public static void handle(FruitFxPacket p) {
        ClientLevel level = level();
        // With no level there is no game time to stamp the packet with, so it is dropped.
        if (level == null) return;
        long now = level.getGameTime();
        int kind = p.kind();
        if (kind == 0) {
            // Kind 0 carries the state bits in seed; a seed of 0 removes the entry rather than
            // storing zero bits, and any other seed refreshes the timestamp.
            if (p.seed() == 0L) STATES.remove(p.casterId());
            else STATES.put(p.casterId(), new long[] {p.seed(), now});
            return;
        }
        try {
            // FruitBodyClient sees the packet first; when it returns true none of the stores below
            // get it, and if it throws the packet is dropped after logging.
            if (FruitBodyClient.handle(p, now)) return;
        } catch (RuntimeException exception) {
            reportDrawFailure(exception);
            return;
        }
        // Shots are stored instead of drawn as effects because their position is recomputed from
        // their age every frame.
        if (FruitFxPacket.shot(kind)) {
            SHOTS.put(p.seed(), new Timed(p, now));
            return;
        }
        if (kind == 11 || kind == 17
                || kind == 41 || kind == 52
                || kind == 61) {
            // These kinds end the shot with the matching seed and then carry on to be stored as
            // ordinary effects.
            SHOTS.remove(p.seed());
        }
        if (kind == 30) {
            // A non-positive duration cancels the caster's room; otherwise a new room replaces any
            // earlier one from the same caster.
            if (p.duration() <= 0) ROOMS.remove(p.casterId());
            else ROOMS.put(p.casterId(), new Timed(p, now));
            return;
        }
        if (kind == 70 || kind == 71
                || kind == 72 || kind == 17) {
            Entity cam = Minecraft.getInstance().getCameraEntity();
            // Shake starts only when the camera entity is within 40 blocks of the packet's start.
            if (cam != null && cam.position().distanceTo(p.start()) < 40) {
                float power = kind == 71 ? 1.6f
                        : kind == 17 ? 0.9f : 0.7f;
                // Taking the maximum keeps a running stronger or longer shake from being cut
                // short: kind 71 with duration 20 gives power at least 1.6 and at least 50 ticks,
                // kind 17 gives 0.9 and 12 ticks.
                shakePower = Math.max(shakePower, power);
                shakeTicks = Math.max(shakeTicks, kind == 71
                        ? p.duration() + 30f : 12f);
            }
        }
        // Shaking kinds reach this point as well, so they are also drawn.
        EFFECTS.add(new Timed(p, now));
    }

    /**
     * Ticks an effect stays in EFFECTS; some kinds use a fixed span, others duration plus a tail.
     * The default treats a duration of 0 or less as 1, so it is at least 5 ticks; a duration of 20
     * gives 24.
     */
    private static float life(FruitFxPacket p) {
        return switch (p.kind()) {
            case 11, 13 -> 24f;
            case 14 -> p.duration() + 12f;
            case 17 -> 40f;
            case 18, 23, 41, 45, 47, 52, 61, 64 -> 12f;
            case 25 -> 40f;
            case 31, 35, 73 -> 16f;
            case 50 -> p.duration() + 8f;
            case 53, 62, 70, 72 -> 24f;
            case 54 -> 30f;
            case 65 -> p.duration() + 26f;
            case 71 -> p.duration() + 30f;
            default -> Math.max(1, p.duration()) + 4f;
        };
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = level();
        // Without a level every store and the shake are cleared, so nothing carries into the next
        // world.
        if (level == null) {
            STATES.clear();
            EFFECTS.clear();
            SHOTS.clear();
            ROOMS.clear();
            shakeTicks = 0f;
            shakePower = 0f;
            return;
        }
        // Counts down only while positive; once it reaches zero the power is zeroed, which makes
        // the camera handler return early.
        if (shakeTicks > 0f && --shakeTicks <= 0f) shakePower = 0f;
    }

    /** Camera rumble: falls off in the last ten ticks. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (shakeTicks <= 0f || shakePower <= 0f) return;
        // The phase uses game time plus the partial tick, or the partial tick alone when no level
        // is loaded.
        float t = (float) event.getPartialTick()
                + (level() != null ? level().getGameTime() : 0);
        // Above ten remaining ticks k equals the full power; below that it scales linearly, e.g. 5
        // ticks at power 1.6 gives 0.8. The three sines use different rates and phases so yaw,
        // pitch and roll do not move in step.
        float k = Math.min(1f, shakeTicks / 10f) * shakePower;
        event.setYaw(event.getYaw() + Mth.sin(t * 2.7f) * 1.4f * k);
        event.setPitch(event.getPitch() + Mth.sin(t * 3.3f + 1f) * 1.1f * k);
        event.setRoll(event.getRoll() + Mth.sin(t * 2.1f + 2f) * 1.6f * k);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The same event fires for every stage; drawing happens only once, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Reads as level == null || (all four stores empty), skipping batch setup when there is
        // nothing to draw.
        if (level == null || STATES.isEmpty() && EFFECTS.isEmpty()
                && SHOTS.isEmpty() && ROOMS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = now + partial;
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negated camera position turns the world-space vertices the helpers
        // write into camera-relative ones.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        Iterator<Map.Entry<Integer, long[]>> states = STATES.entrySet().iterator();
        while (states.hasNext()) {
            Map.Entry<Integer, long[]> entry = states.next();
            // Expired states are removed here, which state() does not do.
            if (now - entry.getValue()[1] > STATE_TIMEOUT) {
                states.remove();

                continue;
            }
            // Entities that are not loaded or not living are skipped but kept, so they can draw
            // again if loaded before the timeout.
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity living)) continue;
            // Only the first person view of the wearer skips the state visuals.
            try {
                drawState(layers, mc, cam, living, entry.getValue()[0], partial, t);
            } catch (RuntimeException exception) {
                reportDrawFailure(exception);
                // A failing draw removes the entry so the error does not repeat every frame; a
                // later kind 0 packet can add it back.
                states.remove();
            }
        }

        // Rooms anchor where they were cast and draw in first person too.
        ROOMS.values().removeIf(p -> now - p.born() > p.packet().duration());
        for (Timed p : ROOMS.values()) {
            VFXHelper.Fruits.room(layers, null, cam, p.packet().start(),
                    p.packet().value(), (now - p.born()) + partial, p.packet().duration(), p.packet().seed());
        }

        Iterator<Timed> shots = SHOTS.values().iterator();
        while (shots.hasNext()) {
            Timed shot = shots.next();
            FruitFxPacket p = shot.packet();
            float age = (now - shot.born()) + partial;
            // The position advances linearly: travel = age × value, with end() used as the
            // direction, so value 1.5 at age 10 puts the shot 15 blocks along end() from start().
            double travel = age * p.value();
            // Shots are removed once they pass extra() plus 4 blocks or after 200 ticks, whichever
            // comes first.
            if (travel > p.extra() + 4.0 || age > 200) {
                shots.remove();

                continue;
            }
            Vec3 dir = p.end();
            Vec3 pos = p.start().add(dir.scale(travel));
            // Duration is read as a size in hundredths: 150 gives 1.5.
            float size = p.duration() / 100f;
            switch (p.kind()) {
                case 10 -> VFXHelper.Fruits.hiken(layers, null, cam, pos, dir, t, size, p.seed());
                case 51 -> VFXHelper.Fruits.kaifu(layers, null, cam, pos, dir, t, size, p.seed());
                case 16 -> VFXHelper.Fruits.fireSun(layers, null, cam, pos, size, t, p.seed());
                // Any shot kind not listed draws as bat.
                default -> VFXHelper.Fruits.bat(layers, null, cam, pos, dir, t, p.seed());
            }
        }

        // Expired effects are dropped before drawing; an effect that throws while drawing is
        // removed as well.
        EFFECTS.removeIf(p -> now - p.born() > life(p.packet()));
        Iterator<Timed> effects = EFFECTS.iterator();
        while (effects.hasNext()) {
            Timed e = effects.next();
            try {
                drawEffect(layers, level, mc, cam, e.packet(), (now - e.born()) + partial, partial, t);
            } catch (RuntimeException exception) {
                reportDrawFailure(exception);
                effects.remove();
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Everything collected this frame is emitted together, and ending the batch flushes it
        // within this stage.
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    private static long lastFailureLog;

    private static void reportDrawFailure(RuntimeException exception) {
        long now = System.currentTimeMillis();
        // Wall-clock rate limit: at most one warning per ten seconds; failures in between are not
        // logged.
        if (now - lastFailureLog > 10_000) {
            lastFailureLog = now;
            TRNightmare.LOGGER.warn("Devil fruit effect failed to draw", exception);
        }
    }

    private static boolean firstPerson(Minecraft mc, Entity entity) {
        // True only when the entity is the camera entity and the camera is in first person.
        return entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    private static void drawState(VFXHelper.Layers layers, Minecraft mc, Vec3 cam, LivingEntity living,
                                  long bits, float partial, float t) {
        Vec3 feet = living.getPosition(partial);
        float w = living.getBbWidth();
        float h = living.getBbHeight();
        boolean self = firstPerson(mc, living);
        if (self) return;
        // Each bit selects an overlay and several can draw together: bits 1 or 2 draw steam with
        // bit 2 passed as its flag, 0x40 the aura, 8 the wisps and 0x10 the fists.
        if ((bits & 3L) != 0) VFXHelper.Fruits.steam(layers, null, cam, feet, w, h, t,
                (bits & 2L) != 0, living.getId());
        if ((bits & 0x40L) != 0) {
            // The style comes from the entity id, so the same entity draws with the same style
            // every frame.
            GearFifthStyle style = GearFifthStyle.of(living.getId());
            VFXHelper.Fruits.nikaAura(layers, null, cam, feet, w, h, Mth.rotLerp(partial,
                    living.yBodyRotO, living.yBodyRot), t, living.getId(),
                    style.edgeA(), style.edgeB(), style.bolts(), style.glow(),
                    style.beat(), style.sparkles());
        }
        if ((bits & 8L) != 0)
            VFXHelper.Firing.shadowCloneWisps(layers, null, feet, w, h, t, 1f, living.getId());
        if ((bits & 0x10L) != 0) VFXHelper.Fruits.bubbleFists(layers, null,
                cam, feet, living.yBodyRot, h, t, living.getId());
    }

    private static void drawEffect(VFXHelper.Layers layers, ClientLevel level, Minecraft mc,
                                   Vec3 cam, FruitFxPacket p, float age, float partial, float t) {
        // Caster and target are looked up again each frame; a negative id means none, and an
        // unloaded entity falls back to positions carried in the packet.
        Entity caster = p.casterId() >= 0 ? level.getEntity(p.casterId()) : null;
        Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
        // Clamped to at least 1 so ratios such as age / life stay finite.
        float life = Math.max(1, p.duration());
        switch (p.kind()) {
            case 11 -> VFXHelper.Firing.flameExplosion(layers, null, cam, p.start(),
                    age, 24f, 4f, false, p.seed());
            case 12 -> {
                Vec3 at = caster != null ? caster.getPosition(partial) : p.start();
                VFXHelper.Fruits.fireflies(layers, null, cam, at, age, life,
                        (int) p.value(), p.extra(), p.seed());
            }
            case 13 -> {
                Vec3 at = target != null ? target.getBoundingBox().getCenter() : p.start();
                VFXHelper.Firing.fireDragonBurst(layers, null, cam, at, age, p.value(), p.seed());
            }
            case 14 -> VFXHelper.Fruits.fireWall(layers, null, cam, p.start(),
                    p.value(), age, life, p.seed());
            case 15 -> {
                Vec3 at = caster != null ? caster.getPosition(partial).add(0, caster.getBbHeight() + 4.5, 0)
                        : p.start().add(0, 6, 0);
                VFXHelper.Fruits.fireSun(layers, null, cam, at,
                        p.value() * Mth.clamp(age / life, 0.15f, 1f), t, p.seed());
            }
            case 17 -> VFXHelper.Firing.flameExplosion(layers, null, cam, p.start(),
                    age, 40f, 10f, true, p.seed());
            case 18 -> VFXHelper.Firing.fireDragonBurst(layers, null, cam, p.start(), age, 1f, p.seed());

            case 23 -> VFXHelper.Fruits.ripple(layers, null, cam, p.start(),
                    age, 0xF2C090, p.seed());
            case 25 -> {
                Entity owner = level.getEntity(p.casterId());
                Vec3 at = owner != null ? owner.getPosition(partial).add(0, owner.getBbHeight() * 0.6, 0)
                        : p.start();
                VFXHelper.Fruits.drumsOfLiberation(layers, null, cam, at, age, p.value(), p.seed());
            }
            case 31 -> VFXHelper.Fruits.shambles(layers, null, cam, p.start(),
                    p.end(), p.value(), p.extra(), age);
            case 32 -> {
                Vec3 feet = target != null ? target.getPosition(partial) : p.start();
                VFXHelper.Fruits.takt(layers, null, cam, feet, p.value(), p.extra(), age, life);
            }
            case 33 -> {
                Vec3 to = caster instanceof LivingEntity l ? shoulder(l, partial)
                        : p.end();
                VFXHelper.Fruits.heartCube(layers, null, cam, p.start(), to, age, life);
            }
            case 34 -> {
                // The beam follows the target while it is alive and otherwise ends at the packet's
                // fixed end point.
                Vec3 to = target != null && target.isAlive() ? target.getBoundingBox().getCenter() : p.end();
                Vec3 from = caster instanceof LivingEntity l ? shoulder(l, partial) : p.start();
                VFXHelper.Fruits.gammaKnife(layers, null, cam, from, to, age, life, p.seed());
            }
            case 35 -> {
                VFXHelper.Firing.lightningDragonImpact(layers, null, cam, p.end(), age, p.value(), p.seed());
                VFXHelper.Fruits.counterArc(layers, null, cam, p.start(), p.end(), age, p.seed());
            }
            case 41, 45, 47, 52 ->
                    VFXHelper.Firing.albionPunchShock(layers, null, cam, p.start(), p.end(), age, p.value(), p.seed());
            case 50 -> VFXHelper.Fruits.boloBreath(layers, null, cam, p.start(), p.end(),
                    age, life, p.value(), p.seed());
            case 53 -> VFXHelper.Firing.lightningDragonStrike(layers, null, cam,
                    p.start(), age, p.value(), p.seed());
            case 54 -> VFXHelper.Firing.flameExplosion(layers, null, cam, p.start(),
                    age, 30f, p.value(), true, p.seed());
            case 61 -> VFXHelper.Firing.shadowStrike(layers, null, cam, p.start(), 1f, age, p.seed());
            case 62 -> {
                Vec3 feet = target != null ? target.getPosition(partial) : p.start();
                VFXHelper.Fruits.scissors(layers, null, cam, feet, p.value(), age, p.seed());
            }
            case 63 -> {
                // Drawn only while the caster is loaded and living; otherwise this effect draws
                // nothing but stays until its life ends.
                if (caster instanceof LivingEntity l)
                    VFXHelper.Fruits.doppelman(layers, null, cam, l.getPosition(partial),
                            l.yBodyRot, p.value(), age, life, p.seed());
            }
            case 64 -> VFXHelper.Fruits.lunge(layers, null, cam, p.start(),
                    p.end(), p.value(), age, p.seed());
            case 65 -> VFXHelper.Fruits.tokage(layers, null, cam,
                    p.start(), age, life, p.value(), p.extra(), p.seed());
            case 70, 72, 73 -> VFXHelper.Fruits.quakeCrack(layers,
                    null, cam, p.start(), p.end(), age, p.value(), p.seed());
            case 71 -> VFXHelper.Fruits.shimaYurashi(layers, null, cam,
                    p.start(), age, life, p.value(), p.seed());
            // Unknown kinds draw nothing but still sit in EFFECTS until life() expires.
            default -> { }
        }
    }

    private static Vec3 shoulder(LivingEntity living, float partial) {
        Vec3 look = living.getViewVector(partial);
        // The cross product with up gives a horizontal vector perpendicular to the look direction;
        // for a look along +z it points along −x. Looking straight up or down makes it near zero,
        // so +x is used instead.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // Offsets scale with height relative to 1.8, so a 1.8-tall entity gets 0.35 sideways and
        // 0.4 down; the 0.2 forward along the look vector is not scaled.
        double s = living.getBbHeight() / 1.8;
        return living.getEyePosition(partial).add(side.scale(0.35 * s)).add(0, -0.4 * s, 0)
                .add(look.scale(0.2));
    }
}
