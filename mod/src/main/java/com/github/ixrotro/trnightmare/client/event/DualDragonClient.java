/*
 * Draws the dual dragon visuals from two static stores filled by `handle`. `STATES` maps an entity
 * id to its aura bits and the game tick they were last refreshed. `EFFECTS` lists the other packet
 * kinds with their arrival tick. Each frame, at the after-particles stage, stale entries are
 * pruned, auras are drawn around loaded living casters, and each queued effect is drawn at its
 * current age. All geometry gathers in one `VFXHelper.Layers` and is emitted once. `state` reads
 * the same aura cache and prunes stale entries as it reads.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.DualDragonFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
 * Client-side keeper for the dual dragon visuals: the cached flame/shadow aura
 * state per entity (kind 0 packets) plus the timed one-shot effects.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DualDragonClient {

    /**
     * `bits` holds the aura flags (1 flame, 2 shadow); `seen` is the game tick of the last kind 0
     * packet for that entity.
     */
    private record State(int bits, long seen) {}

    /**
     * `born` is the game tick the packet arrived; every effect's age is measured from it.
     */
    private record Timed(DualDragonFxPacket packet, long born) {}

    /**
     * Auras have no length of their own and stay only while kind 0 packets keep refreshing `seen`,
     * e.g. with `seen` at 100 the entry is dropped from tick 131 on.
     */
    private static final long STATE_TIMEOUT = 30L; // ~1.5 s: flame/auras live until packets stop.

    /**
     * Keyed by entity id and resolved through `level.getEntity` at render time, so a caster that
     * is not loaded is simply skipped.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    private static final List<Timed> EFFECTS = new ArrayList<>();

    private DualDragonClient() {
    }

    @Nullable
    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** The cached aura state bits for an entity, or 0 when absent or stale. */
    public static int state(int entityId) {
        if (STATES.isEmpty()) {
            return 0;
        }
        var s = STATES.get(entityId);
        var level = level();
        if (s == null || level == null) {
            return 0;
        }
        long now = level.getGameTime();
        // `now < s.seen` covers game time moving backwards; either way the stale entry is removed,
        // so a query also prunes the cache.
        if (now - s.seen > STATE_TIMEOUT || now < s.seen) {
            STATES.remove(entityId);
            return 0;
        }
        return s.bits;
    }

    public static void handle(DualDragonFxPacket packet) {
        var level = level();
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> {
                // For kind 0 the duration field carries the aura bits, not a length; 0 clears the
                // aura, and `put` replaces the bits and refreshes `seen`.
                if (packet.duration() == 0) {
                    STATES.remove(packet.casterId());
                } else {
                    STATES.put(packet.casterId(), new State(packet.duration(), now));
                }
            }
            // Every other kind is queued, including unknown ones, which draw nothing and expire
            // after the default life.
            default -> EFFECTS.add(new Timed(packet, now));
        }
    }

    /** True when the entity is the camera entity viewed in first person. */
    private static boolean firstPersonSelf(Minecraft mc, Entity entity) {
        return entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** Mouth origin: eye position pushed 0.45 along the view vector and slightly down. */
    private static Vec3 mouth(Entity caster, float partial) {
        Vec3 dir = caster.getViewVector(partial);
        return caster.getEyePosition(partial).add(dir.scale(0.45)).add(0.0, -0.12, 0.0);
    }

    /**
     * Ticks an effect stays queued; kinds with a duration add a tail, e.g. kind 3 with duration 40
     * lives 50 ticks, and kind 4 takes the default 14.
     */
    private static float life(DualDragonFxPacket p) {
        return switch (p.kind()) {
            case 1 -> 22.0F;
            case 2 -> 10.0F;
            case 3 -> p.duration() + 10.0F;
            case 9 -> 24.0F;
            case 5 -> p.duration() + 12.0F;
            case 6 -> p.duration() + 18.0F;
            case 7 -> 14.0F;
            case 8 -> p.duration() + 10.0F;
            default -> 14.0F;
        };
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing only at this one stage keeps each effect to a single draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            // Without a level, ids and ticks mean nothing, so both stores are emptied.
            STATES.clear();
            EFFECTS.clear();
            return;
        }
        long now = level.getGameTime();
        // The extra tick lets the final partial tick still render, e.g. kind 2 born at 100 is
        // removed at tick 112.
        EFFECTS.removeIf(p -> now - p.born > life(p.packet) + 1.0F || now < p.born);
        if (EFFECTS.isEmpty() && STATES.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Passed to `emit`, this matrix shifts world coordinates to camera-relative ones.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        var layers = new VFXHelper.Layers();

        /* Persistent auras per cached entity: bit 1 flame, bit 2 shadow. */
        float t = now + partial;

        var stIt = STATES.entrySet().iterator();
        while (stIt.hasNext()) {
            var entry = stIt.next();
            var st = entry.getValue();
            // Same staleness test as `state`, applied while iterating so removal goes through the
            // iterator.
            if (now - st.seen > STATE_TIMEOUT || now < st.seen) {
                stIt.remove();
                continue;
            }
            var e = level.getEntity(entry.getKey());
            // No aura for unloaded, dead or invisible casters, nor for the player's own
            // first-person view.
            if (!(e instanceof LivingEntity caster) || !caster.isAlive() || caster.isInvisible() || firstPersonSelf(mc, caster)) {
                continue;
            }
            Vec3 feet = caster.getPosition(partial);
            if ((st.bits & 1) != 0) {
                VFXHelper.Firing.dualDragonFlameAura(layers, null, cam, feet,
                        caster.getBbWidth(), caster.getBbHeight(), t, 1.0F, caster.getId());
            }
            if ((st.bits & 2) != 0) {
                VFXHelper.Firing.dualDragonShadowAura(layers, null, cam, feet,
                        caster.getBbWidth(), caster.getBbHeight(), t, 1.0F, caster.getId());
            }
        }

        /* One-shot effects. */
        for (var fx : EFFECTS) {
            var p = fx.packet;
            // Age in ticks plus the partial tick, so effects animate smoothly between ticks.
            float age = (now - fx.born) + partial;
            switch (p.kind()) {
                case 1 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // A duration of 2 or more selects the variant that leaves the caster's mouth
                    // along its view; otherwise it centres on the body and uses packet direction
                    // `b`, and an unloaded caster falls back to packet point `a`.
                    boolean eat = p.duration() >= 2;
                    Vec3 at = caster == null ? p.a()
                            : eat ? mouth(caster, partial)
                            : caster.getPosition(partial).add(0.0, caster.getBbHeight() * 0.5, 0.0);
                    Vec3 dir = caster != null && eat ? caster.getViewVector(partial) : p.b();
                    VFXHelper.Firing.dualDragonEnter(layers, null, cam, at, dir, age,
                            p.value(), p.duration(), p.seed());
                }
                case 2 -> VFXHelper.Firing.dualDragonArc(
                        layers, null, cam, p.a(), p.b(), age, p.value(), p.seed());
                case 9 -> VFXHelper.Firing.dualDragonFangBlast(
                        layers, null, cam, p.a(), age, p.value(), p.seed());
                case 6 -> {
                    // A negative target id means no target, so the spike stays at `a`.
                    Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
                    /* Follow while the attach phase runs, then freeze at detach. */
                    Vec3 feet = target != null && age < p.duration()
                            ? target.getPosition(partial) : p.a();
                    VFXHelper.Firing.dualDragonShadowSpike(layers, null, cam, feet,
                            age, p.duration(), p.value(), p.seed());
                }
                case 3 -> VFXHelper.Firing.dualDragonFlameRoar(layers, null, cam, p.a(), p.b(),
                        age, p.duration(), p.value(), p.seed());
                case 5 -> {
                    Entity caster = level.getEntity(p.casterId());
                    Vec3 from = caster != null ? mouth(caster, partial) : p.a();
                    Vec3 dir = caster != null ? caster.getViewVector(partial) : p.b();
                    VFXHelper.Firing.dualDragonIronShadowRoar(layers, null, cam, from, dir,
                            age, p.duration(), p.value(), (float) p.c().x, p.seed());
                }
                case 4 -> VFXHelper.Firing.dualDragonFlameHit(
                        layers, null, cam, p.a(), age, p.value(), p.seed());
                case 7 -> VFXHelper.Firing.dualDragonDash(
                        layers, null, cam, p.a(), p.b(), age, p.value(), p.seed());
                case 8 -> {
                    Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
                    /* Aim at the target's body centre while it is loaded, else the packet's end point. */
                    Vec3 to = target != null ? target.getBoundingBox().getCenter() : p.c();
                    VFXHelper.Firing.dualDragonFlashFang(layers, null, cam, p.a(), p.b(),
                            to, age, p.duration(), p.seed());
                }
                default -> {
                }
            }
        }

        // All layers go to the shared buffer source, and the batch is ended here so the geometry
        // draws at this stage.
        var buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
