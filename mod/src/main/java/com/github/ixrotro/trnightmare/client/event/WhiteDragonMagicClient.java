/*
 * Keeps client-side White Dragon effect state and redraws it every frame after particles, timing
 * everything by level game time. handle() sorts packets by kind: kind 0 sets or clears per-entity
 * state bits, 3 and 4 add and remove caster–target marks, 7 starts a homing lance, 8 retires a
 * nearby lance and queues a detonation, and any other kind is queued as a timed effect. The render
 * handler prunes stale entries from all four static collections, steps each lance tick by tick up
 * to the current game time, then collects geometry in one VFXHelper.Layers and flushes it in a
 * single batch. When no level is loaded, every collection is cleared.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.WhiteDragonFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 * Client renderer for the White Dragon effects. On the viewer's own first-person camera, cues drawn on
 * the viewer itself (drive aura, mark, feed) are suppressed; third-person viewers still see them.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class WhiteDragonMagicClient {

    /**
     * Ticks a State stays valid after its last packet; both state() and the render-time prune use
     * this window.
     */
    private static final long STATE_TIMEOUT = 30L;

    /**
     * bits is taken from the packet's duration field; seen is the game time the packet arrived.
     */
    private record State(int bits, long seen) {
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    /** State bits last received for the entity, or 0 once they are stale. */
    public static int state(int entityId) {
        State s = STATES.get(entityId);
        ClientLevel level = level();
        if (s == null || level == null) return 0;
        long now = level.getGameTime();
        // With seen 100, bits survive up to now 130 (30 ≤ 30) and read 0 from 131; a seen later
        // than now, as after a game-time reset, also reads 0.
        return (now - s.seen() <= STATE_TIMEOUT && now >= s.seen()) ? s.bits() : 0;
    }

    private record Timed(WhiteDragonFxPacket packet, long born) {
    }

    /**
     * until is born plus the packet's duration; rendering fades the mark out toward it.
     */
    private record Mark(int casterId, int targetId, long born, long until, long seed) {
    }

    /** A homing lance, simulated per game tick on the client. */
    private static final class LanceFx {
        final WhiteDragonFxPacket packet;
        final long born;
        /**
         * prev holds the position before the last step so rendering can interpolate; vel starts as
         * packet.end(), so for lances end() carries the initial velocity, not an end point.
         */
        Vec3 pos, prev, vel;
        /**
         * Next game tick not yet simulated; starts at born so the first step runs on the following
         * tick.
         */
        long tick;

        LanceFx(WhiteDragonFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            this.pos = packet.start();
            this.prev = packet.start();
            this.vel = packet.end();
            this.tick = born;
        }

        /**
         * Set on hit, lost target, timeout or a matching kind 8 packet; the lance is then removed
         * on the next render pass.
         */
        boolean done;
    }

    private static final Map<Long, Mark> MARKS = new HashMap<>();
    private static final List<LanceFx> LANCES = new ArrayList<>();
    private static final List<Timed> EFFECTS = new ArrayList<>();

    private WhiteDragonMagicClient() {
    }

    private static @Nullable ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    private static long key(int caster, int target) {
        // Target goes in the high 32 bits and caster in the low 32; the mask stops a negative
        // caster id from sign-extending over the target, e.g. caster -1, target 2 gives
        // 0x00000002FFFFFFFF. A repeated kind 3 for the same pair replaces the mark.
        return ((long) target << 32) | (caster & 0xffffffffL);
    }

    public static void handle(WhiteDragonFxPacket packet) {
        ClientLevel level = level();
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> {
                // A zero duration acts as an explicit clear for that caster.
                if (packet.duration() == 0) STATES.remove(packet.casterId());
                else STATES.put(packet.casterId(), new State(packet.duration(), now));
            }
            case 3 -> MARKS.put(key(packet.casterId(), packet.targetId()),
                    new Mark(packet.casterId(), packet.targetId(), now, now + packet.duration(), packet.seed()));
            case 4 -> MARKS.remove(key(packet.casterId(), packet.targetId()));
            case 7 -> LANCES.add(new LanceFx(packet, now));
            case 8 -> {
                // Retire the nearest matching in-flight lance and let the detonation show where it struck.
                LanceFx best = null;
                // Squared distance, so only lances within 4 blocks of the impact point qualify;
                // strict less-than keeps the first lance found on ties.
                double bd = 16.0;
                for (LanceFx l : LANCES) {
                    if (l.done || l.packet.casterId() != packet.casterId()) continue;
                    double d = l.pos.distanceToSqr(packet.start());
                    if (d < bd) {
                        bd = d;
                        best = l;
                    }
                }
                if (best != null) best.done = true;
                // The detonation is queued even when no lance matched.
                EFFECTS.add(new Timed(packet, now));
            }
            default -> EFFECTS.add(new Timed(packet, now));
        }
    }

    /**
     * Lifetime in ticks per kind; kinds 1 and 5 scale with the packet duration and unknown kinds
     * get 20.
     */
    private static float life(WhiteDragonFxPacket p) {
        return switch (p.kind()) {
            case 1 -> p.duration();
            case 2 -> 10f;
            case 5 -> p.duration() + 12f;
            case 6 -> 20f;
            case 8 -> 12f;
            case 9 -> 20f;
            case 10 -> 20f;
            default -> 20f;
        };
    }

    private static Vec3 chest(Entity e, float partial) {
        // Interpolated feet position raised to 55% of bounding-box height.
        return e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Dropping everything here keeps entries from one world from surfacing in the next.
        if (level == null) {
            STATES.clear();
            MARKS.clear();
            LANCES.clear();
            EFFECTS.clear();
            return;
        }

        long now = level.getGameTime();

        // One tick of slack past life; entries born in the future are dropped too.
        EFFECTS.removeIf(f -> now - f.born() > life(f.packet()) + 1 || now < f.born());
        MARKS.values().removeIf(m -> now > m.until() || now < m.born());
        STATES.entrySet().removeIf(e -> now - e.getValue().seen() > STATE_TIMEOUT || now < e.getValue().seen());

        // Simulate lances on the client tick; a lance dies when the simulation says it detonates.
        for (Iterator<LanceFx> it = LANCES.iterator(); it.hasNext(); ) {
            LanceFx l = it.next();
            // Catches up after stalls: at tick 100 with now 103, three steps run in this frame, so
            // flight follows game time rather than frame rate.
            while (!l.done && l.tick < now) {
                step(level, l);
                l.tick++;
            }
            // Backstop removal at duration + 10 ticks even if the simulation never finished.
            if (l.done || now - l.born > l.packet.duration() + 10 || now < l.born) it.remove();
        }

        // Checked after pruning, so a frame whose last entries just expired draws nothing.
        if (EFFECTS.isEmpty() && MARKS.isEmpty() && LANCES.isEmpty() && STATES.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Shifts world coordinates into camera-relative space for emit().
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers L = new VFXHelper.Layers();

        Entity self = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        // Continuous time shared by lance, mark and aura animations.
        float t = now + partial;
        for (Timed fx : EFFECTS) {
            WhiteDragonFxPacket p = fx.packet();
            float age = (now - fx.born()) + partial;
            switch (p.kind()) {
                case 1 -> VFXHelper.Firing.whiteDragonRoar(L, null, cam,
                        p.start(), p.end(), p.value(), age, p.duration(), p.seed());
                case 2 -> VFXHelper.Firing.whiteDragonClaw(L, null, cam,
                        p.start(), p.end(), p.value(), age, p.seed());
                case 5 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // break leaves only the switch; the effect is skipped while the caster is
                    // unloaded but still expires by life().
                    if (caster == null) break;
                    Vec3 dir = caster.getViewVector(partial);
                    Vec3 mouth = caster.getEyePosition(partial).add(dir.scale(0.45)).add(0, -0.12, 0);
                    // Only the x component of end() is passed on for breath.
                    VFXHelper.Firing.whiteDragonBreath(L, null, cam, mouth, dir, age, p.duration(),
                            p.value(), (float) p.end().x, p.seed());
                }
                case 6 -> VFXHelper.Firing.whiteDragonNova(L, null, cam,
                        p.start(), p.end(), p.value(), age, p.seed());
                case 8 -> VFXHelper.Firing.whiteDragonHit(L, null, cam,
                        p.start(), p.end(), p.value(), age, p.seed());
                case 9 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // Falls back to the packet's start and end when the caster is not loaded.
                    Vec3 eye = caster != null ? caster.getEyePosition(partial) : p.start();
                    Vec3 look = caster != null ? caster.getViewVector(partial) : p.end();
                    VFXHelper.Firing.whiteDragonRay(L, null, cam, eye, look, age, p.seed());
                }
                case 10 -> {
                    Entity caster = level.getEntity(p.casterId());
                    if (caster == null || (caster == self && firstPerson)) break;
                    VFXHelper.Firing.whiteDragonFeed(L, null, cam, caster.getPosition(partial), p.value(), age, p.seed());
                }
                default -> {
                }
            }
        }

        for (LanceFx l : LANCES) {
            // Blends the last two simulated positions by the partial tick.
            Vec3 head = l.prev.lerp(l.pos, partial);
            VFXHelper.Firing.whiteDragonLance(L, null, cam, head, l.vel, t, l.packet.seed());
        }

        for (Mark m : MARKS.values()) {
            Entity target = level.getEntity(m.targetId());
            if (target == null || !target.isAlive()) continue;
            // Fades in over the first 4 ticks after born and out over the last 8 ticks before
            // until.
            float life = VFXHelper.MathHelper.smoothstep(0f, 4f, (now - m.born()) + partial)
                    * (1f - VFXHelper.MathHelper.smoothstep(m.until() - 8f, m.until(), t));
            Vec3 at = chest(target, partial);
            // Only the mark itself is hidden on the viewer's own first-person camera; the tether
            // below is still drawn.
            if (target != self || !firstPerson)
                VFXHelper.Firing.whiteDragonMark(L, null, cam, at, target.getBbWidth(), target.getBbHeight(),
                        t, life, m.seed());
            Entity caster = level.getEntity(m.casterId());
            if (caster != null) {
                Vec3 from = chest(caster, partial);
                // The last argument flags tethers longer than 5 blocks.
                VFXHelper.Firing.whiteDragonTether(L, null, cam, from, at, t, life, from.distanceTo(at) > 5.0D);
            }
        }

        // Drive aura on every living entity in drive state, hidden on the viewer's own first-person camera.
        for (var e : STATES.entrySet()) {
            Entity pe = level.getEntity(e.getKey());
            // Skips unloaded, non-living, dead and invisible entities.
            if (!(pe instanceof LivingEntity le) || !le.isAlive() || le.isInvisible()) continue;
            if (pe == self && firstPerson) continue;
            // Bit 0 marks the drive state.
            if ((e.getValue().bits() & 1) == 0) continue;
            VFXHelper.Firing.whiteDragonDriveAura(L, null, cam, pe.getPosition(partial),
                    pe.getBbWidth(), pe.getBbHeight(), t, 1f, pe.getId());
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        L.emit(buffers, world);
        // Flushes the batched buffers once emit() has written all layers.
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Re-aims the lance at its target and advances it by one tick. */
    private static void step(ClientLevel level, LanceFx l) {
        Entity target = level.getEntity(l.packet.targetId());
        if (target == null || !target.isAlive()) {
            l.done = true;
            return;
        }
        // Ticks since spawn; drives the homing rate.
        long age = l.tick - l.born;
        // Blocks per tick, floored at 0.2.
        double speed = Math.max(0.2, l.packet.value());
        Vec3 aim = target.getBoundingBox().getCenter();
        Vec3 to = aim.subtract(l.pos);
        double d = to.length();
        // Blend factor rises 0.04 per tick, 0.1 at spawn and reaching 1 by tick 23, after which
        // velocity snaps straight onto the desired vector.
        double hr = 0.1 + age * 0.04;
        // Avoids dividing by zero when the lance sits exactly on the aim point.
        Vec3 desired = d < 1.0E-4 ? l.vel : to.scale(speed / d);
        l.vel = l.vel.lerp(desired, Math.min(1.0, hr));
        l.prev = l.pos;
        // Hit radius is half the target width plus 0.6 plus the current speed, so a lance that
        // would pass the target this tick snaps to it instead; width 0.6 at speed 1 gives 1.9.
        // Reaching duration also snaps it to the aim point.
        if (d <= target.getBbWidth() * 0.5 + 0.6 + l.vel.length() || age >= l.packet.duration()) {
            l.pos = aim;
            l.done = true;
        } else {
            l.pos = l.pos.add(l.vel);
        }
    }
}
