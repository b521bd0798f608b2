/*
 * Queues lava-magic FX packets from the server by kind, stamping each with the level game time it
 * arrived, and redraws them every frame at the AFTER_PARTICLES stage. handle fills the shared
 * static lists and maps; onRenderLevelStage first drops entries whose time is up, then feeds the
 * rest to VFXHelper.Firing into one Layers set that is emitted once per frame. Magma armour is
 * kept per entity with its own fade-in and fade-out, which wornArmor also exposes to renderers
 * outside this class. When no level is loaded, every queue is cleared.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.client.vfx.WornFxLayer;
import com.github.ixrotro.trnightmare.network.play2client.LavaMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client scheduler for the server-sent lava-magic FX. Every queue ages only from
 * level game time plus partial tick and is drawn at the AFTER_PARTICLES stage.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class LavaMagicClient {
    /**
     * Packet plus the game tick it arrived on; every age below is now minus born plus the partial
     * tick.
     */
    private record Timed(LavaMagicFxPacket packet, long born) {}

    /** Magma armour worn by an entity; ended is set once the server ends it. */
    private static final class Worn {
        final long born;
        final long seed;
        /**
         * Game tick at which the armour stops unless refreshed; handle sets it right after
         * construction.
         */
        long until;
        /** -1 = still active; >=0 starts the 8-tick fade-out. */
        long ended = -1;

        Worn(long born, long seed) {
            this.born = born;
            this.seed = seed;
        }
    }

    /** Renderer-facing magma armour state. */
    public record WornArmor(float age, float alpha, long seed) {}

    /**
     * Also takes every kind without a queue of its own; these entries age by life() instead of the
     * packet duration.
     */
    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> METEORS = new ArrayList<>();
    private static final List<Timed> FLOWS = new ArrayList<>();
    private static final List<Timed> POOLS = new ArrayList<>();
    private static final List<Timed> VOLCANOES = new ArrayList<>();
    private static final List<Timed> WARNS = new ArrayList<>();
    /** shot seed -> in-flight fist, removed on impact. */
    private static final Map<Long, Timed> SHOTS = new HashMap<>();
    /** armour owner id -> worn magma while active / fading out. */
    private static final Map<Integer, Worn> ARMORS = new HashMap<>();

    private LavaMagicClient() {}

    /**
     * Renderer query for the magma armour of an entity; null when there is none
     * or it has fully faded out.
     */
    @Nullable
    public static WornArmor wornArmor(int entityId, float partial) {
        // Both the armour and a loaded level are needed because age is measured against level game
        // time.
        Worn worn = ARMORS.get(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        if (worn == null || level == null) return null;
        long now = level.getGameTime();
        float age = now - worn.born + partial;
        long end = worn.ended >= 0 ? worn.ended : worn.until;
        // Fades in over the first 6 ticks and out over 8 ticks past the end; e.g. born 100, until
        // 160, now 163, partial .5: age 63.5 gives a fade-in of 1, and (163.5 - 160) / 8 = .4375,
        // so alpha is .5625.
        float alpha = Mth.clamp(age / 6f, 0f, 1f)
                * (1f - Mth.clamp((now + partial - end) / 8f, 0f, 1f));
        // Also null before born, since the fade-in factor then clamps to zero.
        return alpha > 0f ? new WornArmor(age, alpha, worn.seed) : null;
    }

    public static void handle(LavaMagicFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        Timed timed = new Timed(p, now);
        switch (p.kind()) {
            // Kind 0 is a fist in flight, drawn until its duration runs out or its impact arrives.
            case 0 -> SHOTS.put(p.seed(), timed);
            case 1 -> {
                // The impact ends the flying fist with the same seed and plays as a burst.
                SHOTS.remove(p.seed());
                BURSTS.add(timed);
            }
            case 2 -> FLOWS.add(timed);
            case 3 -> POOLS.add(timed);
            case 4 -> {
                Worn worn = ARMORS.get(p.casterId());
                // A non-positive duration means the server ended the armour: an active one starts
                // its 8-tick fade from now, while a missing or already-fading one is left alone.
                if (p.duration() <= 0) {
                    if (worn != null && worn.ended < 0) worn.ended = now;
                    break;
                }
                /* A missing or already-ended entry starts a fresh armour;
                   an active one only has its end extended. */
                if (worn == null || worn.ended >= 0) {
                    worn = new Worn(now, p.seed());
                    ARMORS.put(p.casterId(), worn);
                }
                // Refresh or start: the end moves to now plus the new duration, whatever it was
                // before; an active armour keeps its first seed.
                worn.until = now + p.duration();
            }
            case 6 -> VOLCANOES.add(timed);
            case 7 -> METEORS.add(timed);
            case 9 -> WARNS.add(timed);
            // Kinds 5, 8, 10 and any other unlisted kind land here and are told apart again in the
            // burst loop.
            default -> BURSTS.add(timed);
        }
    }

    /**
     * Burst lifetime in ticks by kind, used when pruning BURSTS; the burst loop passes the same 18
     * and 22 to lavaFistImpact.
     */
    private static float life(LavaMagicFxPacket p) {
        return switch (p.kind()) {
            case 1 -> 18f;
            case 8 -> 22f;
            case 10 -> 46f;
            default -> 10f;
        };
    }

    /**
     * Lets a frame with nothing queued skip building the camera matrix and layers.
     */
    private static boolean empty() {
        return BURSTS.isEmpty() && METEORS.isEmpty() && FLOWS.isEmpty()
                && POOLS.isEmpty() && VOLCANOES.isEmpty() && WARNS.isEmpty()
                && SHOTS.isEmpty() && ARMORS.isEmpty();
    }

    private static void clear() {
        BURSTS.clear();
        METEORS.clear();
        FLOWS.clear();
        POOLS.clear();
        VOLCANOES.clear();
        WARNS.clear();
        SHOTS.clear();
        ARMORS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level there is no game time to age entries, so everything queued is
            // dropped.
            clear();
            return;
        }
        if (empty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Shifts world coordinates to camera-relative ones; every Firing call and the final emit
        // use this same matrix.
        Matrix4f world = new Matrix4f().translate(
                (float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Each queue drops entries past their duration plus a tail for the closing fade, and
        // entries born after now, which only occur if game time moves backwards; e.g. a pool born
        // at 100 with duration 40 goes once now exceeds 154.
        POOLS.removeIf(t -> now - t.born() > t.packet().duration() + 12f + 2f
                || now < t.born());
        for (Timed t : POOLS) {
            LavaMagicFxPacket p = t.packet();
            VFXHelper.Firing.lavaMoltenPool(layers, world, cam, level, p.start(),
                    p.value(), now - t.born() + partial, p.duration(), p.seed());
        }
        FLOWS.removeIf(t -> now - t.born() > t.packet().duration() + 40f + 2f
                || now < t.born());
        for (Timed t : FLOWS) {
            LavaMagicFxPacket p = t.packet();
            VFXHelper.Firing.lavaFlow(layers, world, cam, level, p.start(), p.end(),
                    p.value(), p.extra(), now - t.born() + partial, p.duration(),
                    p.seed());
        }
        /* Eruption warnings. */
        WARNS.removeIf(t -> now - t.born() > t.packet().duration() + 6f
                || now < t.born());
        for (Timed t : WARNS) {
            LavaMagicFxPacket p = t.packet();
            VFXHelper.Firing.lavaEruptionWarn(layers, world, cam, level, p.start(),
                    p.value(), now - t.born() + partial, p.duration(), p.seed());
        }
        VOLCANOES.removeIf(t -> now - t.born() > t.packet().duration() + 12f
                || now < t.born());
        for (Timed t : VOLCANOES) {
            LavaMagicFxPacket p = t.packet();
            VFXHelper.Firing.lavaVolcano(layers, world, cam, level, p.start(),
                    p.end(), p.value(), p.extra(), p.targetId(),
                    now - t.born() + partial, p.duration(), p.seed());
        }

        SHOTS.values().removeIf(t -> now - t.born() > t.packet().duration() + 2L
                || now < t.born());
        for (Timed t : SHOTS.values()) {
            LavaMagicFxPacket p = t.packet();
            // Here end is a per-tick velocity: start (0, 64, 0), end (.5, 0, 0) and age 4 put the
            // fist at (2, 64, 0).
            float age = now - t.born() + partial;
            VFXHelper.Firing.lavaMagmaFist(layers, world, cam,
                    p.start().add(p.end().scale(age)), p.end(), p.value(),
                    age, p.seed());
        }
        /* Meteor: straight fall from start to end over its duration. */
        METEORS.removeIf(t -> now - t.born() > t.packet().duration() + 1L
                || now < t.born());
        for (Timed t : METEORS) {
            LavaMagicFxPacket p = t.packet();
            float age = now - t.born() + partial;
            // Fraction of the fall done, held at 1 once the duration passes; Math.max keeps a zero
            // duration from dividing by zero. E.g. start y 100, end y 70, duration 20, age 10: k
            // is .5, y is 85 and the velocity passed is -1.5 per tick.
            float k = Mth.clamp(age / Math.max(1f, p.duration()), 0f, 1f);
            Vec3 path = p.end().subtract(p.start());
            VFXHelper.Firing.lavaMagmaFist(layers, world, cam,
                    p.start().add(path.scale(k)),
                    path.scale(1.0 / Math.max(1, p.duration())), .85f, age + 3f,
                    p.seed());
        }

        /* Magma armour around entities; hidden for the local player in first person. */
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        // Same limits as the alpha in wornArmor: entries go 8 ticks after an explicit end or after
        // until, so fully faded armour is not kept.
        ARMORS.values().removeIf(w -> (w.ended >= 0 && now - w.ended > 8f)
                || now > w.until + 8f || now < w.born);
        for (var entry : ARMORS.entrySet()) {
            // Armour for an entity not loaded on this client stays queued but is not drawn.
            Entity entity = level.getEntity(entry.getKey());
            if (entity == null || entity.isInvisible()
                    || (firstPerson && entity == mc.player)) continue;
            /* Skipped when WornFxLayer already draws it on this entity. */
            if (WornFxLayer.bound(entity.getId())) continue;
            Worn worn = entry.getValue();
            float age = now - worn.born + partial;
            long end = worn.ended >= 0 ? worn.ended : worn.until;
            float alpha = Mth.clamp(age / 6f, 0f, 1f)
                    * (1f - Mth.clamp((now + partial - end) / 8f, 0f, 1f));
            // Living entities turn with their interpolated body yaw, others with their entity yaw;
            // Firing gets the angle in radians.
            float yaw = entity instanceof LivingEntity living
                    ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                    : entity.getYRot();
            VFXHelper.Firing.lavaMagmaArmor(layers, world, cam,
                    entity.getPosition(partial), entity.getBbWidth(),
                    entity.getBbHeight(), yaw * Mth.DEG_TO_RAD, age, alpha,
                    worn.seed);
        }

        /* Impacts, splashes and eruptions. */
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1f
                || now < b.born());
        for (Timed b : BURSTS) {
            LavaMagicFxPacket p = b.packet();
            float age = now - b.born() + partial;
            switch (p.kind()) {
                case 1 ->
                        VFXHelper.Firing.lavaFistImpact(layers, world, cam,
                                p.start(), p.value(), age, 18f, p.seed());
                case 10 ->
                        VFXHelper.Firing.lavaEruption(layers, world, cam,
                                p.start(), p.value(), p.extra(), age, p.seed());
                // Kind 8 reuses the fist impact, raised .4 blocks, with the 22-tick span that
                // life() also gives it.
                case 8 ->
                        VFXHelper.Firing.lavaFistImpact(layers, world, cam,
                                p.start().add(0, .4, 0), p.value(), age, 22f,
                                p.seed());
                // Burst kinds other than 1, 8 and 10, such as 5, draw as an armour splash from
                // start and end.
                default -> VFXHelper.Firing.lavaArmorSplash(layers, world, cam,
                        p.start(), p.end(), p.value(), age, p.seed());
            }
        }

        /* Emit all layers into the level buffers and end this batch. */
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
