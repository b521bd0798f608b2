package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.DarknessMagicFxPacket;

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
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The client side of Darkness Magic: the {@link #bladeActive dark blade} state
 * and the {@link RenderLevelStageEvent particle-stage} renderer for the
 * effects carried by each {@link DarknessMagicFxPacket}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DarknessMagicClient {

    /** How fast the black hole closes once it ends. */
    private static final float CLOSE_TICKS = 8f;

    /** Per-caster dark blade window: caster id -> game tick the blade lights out. */
    private static final Map<Integer, Long> BLADES = new HashMap<>();

    /** A one-shot effect pinned to the tick it arrived. */
    private record Timed(DarknessMagicFxPacket packet, long born) {}

    /**
     * A live sustained effect — the Dark Black Hole, the Slashing Realm —
     * refreshed by re-sends with the same seed until an end packet arrives.
     */
    private static final class Sustained {
        /**
         * Replaced in place when a live effect is refreshed with the same seed, so later
         * parameters take effect while born, and so the animation's age, stay put.
         */
        DarknessMagicFxPacket packet;
        /** When the end packet landed, or {@code <0} while it is alive. */
        long ended = -1;
        float endedAge;
        /** The last known position of the effect, kept when the caster is gone. */
        @Nullable
        Vec3 last;
        /** The game tick the effect started. */
        long born;

        Sustained(DarknessMagicFxPacket packet, long now) {
            this.packet = packet;
            this.born = now;
        }
    }

    /**
     * One-shot effects are kept in arrival order. Entries are dropped only by the age pruning at
     * the top of the render pass.
     */
    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> BOLTS = new ArrayList<>();
    /**
     * Keyed by caster id, so each caster has at most one black hole and one realm. A start with a
     * new seed replaces the old one outright, even mid-fade.
     */
    private static final Map<Integer, Sustained> HOLES = new HashMap<>();
    private static final Map<Integer, Sustained> REALMS = new HashMap<>();

    private DarknessMagicClient() {
    }

    /** Whether {@code entityId} has an active dark blade. */
    public static boolean bladeActive(int entityId) {
        // Expired blades are pruned lazily, here, as they are queried.
        Long until = BLADES.get(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        if (until == null || level == null) {
            return false;
        }
        // The blade is on while the game time is below until. A duration of 20 set at tick 100 is
        // active through tick 119 and off from tick 120.
        if (level.getGameTime() >= until) {
            BLADES.remove(entityId);
            return false;
        }
        return true;
    }

    /** Server -> client dispatch for one {@link DarknessMagicFxPacket}. */
    public static void handle(DarknessMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            // Blade: a non-positive duration clears it.
            case 0 -> {
                if (packet.duration() <= 0) {
                    BLADES.remove(packet.casterId());
                } else {
                    BLADES.put(packet.casterId(), now + packet.duration());
                }
            }
            case 2 -> sustain(HOLES, packet, now);
            case 3 -> end(HOLES, packet.casterId(), now);
            case 6 -> BOLTS.add(new Timed(packet, now));
            // An impact replaces the bolt with the same seed.
            case 7 -> {
                // Every bolt with that seed is removed, whatever its age.
                BOLTS.removeIf(bolt -> bolt.packet().seed() == packet.seed());
                BURSTS.add(new Timed(packet, now));
            }
            // A dimension slash with a seed already shown is not added twice.
            case 8 -> {
                // Only kind 8 entries still alive are checked. Once one is pruned, about 41 ticks
                // in, the same seed would draw again.
                for (Timed burst : BURSTS) {
                    if (burst.packet().kind() == 8
                            && burst.packet().seed() == packet.seed()) {
                        return;
                    }
                }
                BURSTS.add(new Timed(packet, now));
            }
            case 9 -> sustain(REALMS, packet, now);
            case 10 -> end(REALMS, packet.casterId(), now);
            default -> BURSTS.add(new Timed(packet, now));
        }
    }

    /**
     * Starts — or refreshes — one sustained effect. The same seed on a live
     * effect only replaces its packet; otherwise a new effect starts, dated
     * back by {@code targetId} ticks.
     */
    private static void sustain(Map<Integer, Sustained> map, DarknessMagicFxPacket packet, long now) {
        // targetId carries ticks already elapsed, and a negative value counts as 0. At tick 200
        // with targetId 5, born is 195, so age starts at 5.
        long born = now - Math.max(0, packet.targetId());
        Sustained old = map.get(packet.casterId());
        // Keeping the old entry keeps born, so the animation does not restart. An ended effect or
        // a new seed starts fresh instead.
        if (old != null && old.ended < 0 && old.packet.seed() == packet.seed()) {
            old.packet = packet;
            return;
        }
        map.put(packet.casterId(), new Sustained(packet, born));
    }

    /** Marks one sustained effect as ended, starting its fade. */
    private static void end(Map<Integer, Sustained> map, int casterId, long now) {
        Sustained sustained = map.get(casterId);
        // A second end, or an end with nothing live, does nothing, so the fade timestamps are
        // never reset.
        if (sustained != null && sustained.ended < 0) {
            sustained.ended = now;
            sustained.endedAge = now - sustained.born;
        }
    }

    /** How many ticks a one-shot effect of this kind is drawn. */
    private static float life(DarknessMagicFxPacket p) {
        return switch (p.kind()) {
            case 4 -> 7f;
            case 5 -> 16f;
            case 7 -> 12f;
            case 8 -> 40f;
            default -> 9f;
        };
    }

    /**
     * Missing and dead entities both come back null, so callers fall back to stored positions.
     */
    private static @Nullable Entity caster(ClientLevel level, int id) {
        Entity entity = level.getEntity(id);
        return entity == null || !entity.isAlive() ? null : entity;
    }

    /** Leaving a world drops all state, since the render pass does not run without a level. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        BLADES.clear();
        BURSTS.clear();
        BOLTS.clear();
        HOLES.clear();
        REALMS.clear();
    }

    /** Draws all live effects after particles, in camera-relative world space. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, every map and list is emptied, so nothing carries over into the next
            // world.
            BLADES.clear();
            BURSTS.clear();
            BOLTS.clear();
            HOLES.clear();
            REALMS.clear();
            return;
        }
        long now = level.getGameTime();
        // A kind 4 burst born at tick 100, with a life of 7, is removed once now passes 108.
        // Entries born after now are dropped as well, which covers game time going backwards.
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1f || now < b.born());
        // A bolt is kept for its duration plus 2 ticks.
        BOLTS.removeIf(b -> now - b.born() > b.packet().duration() + 2 || now < b.born());
        if (BURSTS.isEmpty() && BOLTS.isEmpty() && HOLES.isEmpty() && REALMS.isEmpty()) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Positions handed to the effects are in world space. This translation by minus the camera
        // makes them camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // The Dark Black Hole, placed in front of its caster's eyes.
        Iterator<Map.Entry<Integer, Sustained>> holes = HOLES.entrySet().iterator();
        while (holes.hasNext()) {
            Map.Entry<Integer, Sustained> entry = holes.next();
            Sustained hole = entry.getValue();
            DarknessMagicFxPacket p = hole.packet;
            float age = (now - hole.born) + partial;
            // Opens over the first ticks, closes over CLOSE_TICKS once ended.
            float open;
            if (hole.ended >= 0) {
                float since = (now - hole.ended) + partial;
                // Fades from 1 to 0 over CLOSE_TICKS. Two ticks after the end, open is 0.75.
                if (since > CLOSE_TICKS || now < hole.ended) {
                    holes.remove();
                    continue;
                }
                open = 1f - since / CLOSE_TICKS;
            } else {
                // With no end packet, the hole is dropped at duration + 40 ticks. The -1 bound
                // drops effects born after now.
                if (age > p.duration() + 40f || age < -1f) {
                    holes.remove();
                    continue;
                }
                // Opens over 6 ticks. At age 3 the clamp gives 0.5 before easing.
                open = VFXHelper.MathHelper.easeOutCubic(Mth.clamp(age / 6f, 0f, 1f));
            }
            Vec3 facing;
            Entity owner = caster(level, entry.getKey());
            if (owner != null) {
                facing = owner.getViewVector(partial);
                // The hole sits end().x blocks along the view vector from the eyes. It is updated
                // only while the caster is alive, so afterwards it stays at last with a +Z facing.
                hole.last = owner.getEyePosition(partial).add(facing.scale(p.end().x));
            } else {
                facing = new Vec3(0, 0, 1);
            }
            // If the caster was never seen alive, the hole is skipped but kept until its timeout.
            if (hole.last == null) {
                continue;
            }
            VFXHelper.Firing.darkBlackHole(layers, null, cam, hole.last, facing,
                    age, open, p.value(), (int) p.end().y, p.seed());
        }

        Iterator<Map.Entry<Integer, Sustained>> realms = REALMS.entrySet().iterator();
        while (realms.hasNext()) {
            Map.Entry<Integer, Sustained> entry = realms.next();
            Sustained realm = entry.getValue();
            DarknessMagicFxPacket p = realm.packet;
            float age = (now - realm.born) + partial;
            float alpha;
            if (realm.ended >= 0) {
                float since = (now - realm.ended) + partial;
                // Realms fade over a fixed 12 ticks.
                if (since > 12f || now < realm.ended) {
                    realms.remove();
                    continue;
                }
                alpha = 1f - since / 12f;
            } else {
                if (age > p.duration() + 40f || age < -1f) {
                    realms.remove();
                    continue;
                }
                alpha = 1f;
            }

            // Follow its caster live; without one it stays at the last known position.
            Entity caster = caster(level, entry.getKey());
            if (caster != null) {
                // Uses the caster's feet position, not the eyes.
                realm.last = caster.getPosition(partial);
            }
            if (realm.last == null) {
                continue;
            }
            VFXHelper.Firing.darkSlashingRealm(layers, null, cam,
                    realm.last, age, alpha, p.value(), p.seed());
        }

        // The bolt travels from its start along its velocity, stopping at its duration.
        for (Timed bolt : BOLTS) {
            DarknessMagicFxPacket p = bolt.packet();
            // end() is a per-tick velocity, and age stops at the duration. With end (0, 0, 0.5)
            // and a duration of 20, the bolt halts 10 blocks from start.
            float age = Math.min(p.duration(), (now - bolt.born()) + partial);
            VFXHelper.Firing.darkBolt(layers, null, cam, p.start().add(p.end().scale(age)), p.end(), age, p.seed());
        }

        for (Timed burst : BURSTS) {
            DarknessMagicFxPacket p = burst.packet();
            float age = (now - burst.born()) + partial;
            switch (p.kind()) {
                case 4 -> VFXHelper.Firing.darkSwallow(layers, null, cam,
                        p.start(), p.end(), age, p.seed());
                case 5 -> VFXHelper.Firing.darkRelease(layers, null, cam,
                        p.start(), p.end(), age, p.value(), p.duration(), p.seed());
                case 7 -> VFXHelper.Firing.darkImpact(layers, null, cam,
                        p.start(), age, p.value(), p.seed());
                case 8 -> VFXHelper.Firing.darkDimensionSlash(layers, null, cam,
                        p.start(), p.end(), age, p.value(), p.seed());
                default -> VFXHelper.Firing.darkCut(layers, null, cam,
                        p.start(), age, p.value(), p.seed());
            }
        }

        // All effects share one Layers and are emitted once with the world matrix.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
