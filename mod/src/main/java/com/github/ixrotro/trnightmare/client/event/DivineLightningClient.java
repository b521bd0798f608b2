/*
 * Draws divine lightning effects from DivineLightningFxPacket and tracks per-entity state bits.
 * handle() stores kind-5 packets as state and every other kind as a timed Fx. The AFTER_PARTICLES
 * render handler prunes expired effects and dispatches each one by kind to a Firing draw call,
 * using its age in ticks plus partial tick. state() lets other client code read the bits and
 * evicts them once stale.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Firing;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Layers;
import com.github.ixrotro.trnightmare.network.play2client.DivineLightningFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DivineLightningClient {

    private record Fx(DivineLightningFxPacket packet, long born) {
        /**
         * Lifetime in ticks by kind: a rod with life 20 lasts 30 ticks, while unknown kinds get 0
         * and are pruned after one tick.
         */
        int life() {
            return switch (packet.kind()) {
                case 0 -> packet.life() + 2;
                case 1 -> packet.life() + 10;
                case 2 -> 8;
                case 3 -> 44;
                case 4 -> packet.life() > 0 ? 16 : 10;
                default -> 0;
            };
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Sky flashes appear only when the camera is within this many blocks of the strike segment.
     */
    private static final double FLASH_RANGE = 96.0;
    private static final long STATE_TIMEOUT = 40;

    private record State(int bits, long seen) { }

    private DivineLightningClient() {}

    /** State bits last reported for this entity, or 0 once stale. */
    public static int state(int entityId) {
        // A stale entry, or one stamped after the current game time, is removed on read, so later
        // calls also return 0.
        State s = STATES.get(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        if (s == null || level == null) return 0;
        if (level.getGameTime() - s.seen() > STATE_TIMEOUT || level.getGameTime() < s.seen()) {
            STATES.remove(entityId);
            return 0;
        }
        return s.bits();
    }

    public static void handle(DivineLightningFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Kind 5 carries state bits in life(): 0 clears the entry, and any other value replaces it
        // with a fresh timestamp.
        if (packet.kind() == 5) {
            if (packet.life() == 0) STATES.remove(packet.entityId());
            else STATES.put(packet.entityId(), new State(packet.life(), level.getGameTime()));
            return;
        }
        // A rod replaces the spear flight with the same seed.
        if (packet.kind() == 1) {
            EFFECTS.removeIf(fx -> fx.packet.kind() == 0
                    && fx.packet.seed() == packet.seed());
        }
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving the world clears both effects and state.
        if (level == null) {
            EFFECTS.clear();
            STATES.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Vector3f lookF = event.getCamera().getLookVector();
        Vec3 look = new Vec3(lookF.x(), lookF.y(), lookF.z());
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        Layers layers = new Layers();

        // Expired effects are pruned before drawing, and so are any born after the current time,
        // as after a time jump back.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        for (Fx fx : EFFECTS) {
            float age = now - fx.born + partial;
            DivineLightningFxPacket p = fx.packet;
            switch (p.kind()) {
                case 0 -> Firing.baalSpearFlight(layers, world, cam,
                        p.a(), p.b(), age, p.life(), p.seed());
                case 1 -> Firing.baalRod(layers, world, cam,
                        p.a(), p.b(), age, p.life(), p.size(), p.seed());
                case 2 -> Firing.baalZap(layers, world, cam,
                        p.a(), p.b(), age, p.size(), p.seed());
                // The flash strength falls linearly with distance to the strike: 48 blocks gives 1
                // - 48/96 = 0.5.
                case 3 -> {
                    Firing.baalSaiga(layers, world, cam, p.a(), p.b(), age, p.size(), p.seed());
                    double d = segmentDistance(cam, p.a(), p.b());
                    if (d < FLASH_RANGE) {
                        Firing.baalSkyFlash(layers, world, cam, look, age,
                                (float) Mth.clamp(1.0 - d / FLASH_RANGE, 0.0, 1.0));
                    }
                }
                case 4 -> {
                    // For kind 4, a positive life selects a surge at a(); otherwise an arc is
                    // drawn from a() to b().
                    if (p.life() > 0) {
                        Firing.baalSurge(layers, world, cam, p.a(), age, p.size(), p.seed());
                    } else {
                        Firing.baalArc(layers, world, cam, p.a(), p.b(), age, p.size(), p.seed());
                    }
                }
                default -> { }
            }
        }

        MultiBufferSource.BufferSource buffers = Layers.levelBuffers();
        layers.emit(buffers, world);
        Layers.endBatch(buffers);
    }

    /**
     * Projects the point onto the segment and clamps t to [0, 1]. A segment shorter than 0.001
     * blocks is treated as the point a.
     */
    private static double segmentDistance(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        if (len < 1.0E-6) return point.distanceTo(a);
        double t = Mth.clamp(point.subtract(a).dot(ab) / len, 0.0, 1.0);
        return point.distanceTo(a.add(ab.scale(t)));
    }
}
