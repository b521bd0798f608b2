package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;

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

/** Client-side layer for the Explosion Magic skill:
 *  <ul>
 *    <li>{@link #handle} sorts incoming snapshots into bursts, bombs, sparks and per-caster
 *        clouds.</li>
 *    <li>{@link #onRenderLevelStage} re-emits all of it per frame from the cached packets
 *        through the {@link VFXHelper.Firing} emitters, with partial-tick interpolation for
 *        the moving parts.</li>
 *  </ul> */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ExplosionMagicClient {

    /** Fade band after the cloud's lifespan ends, so it dissipates instead of popping out. */
    private static final float CLOUD_FADE = 6.0f;

    private record Timed(ExplosionMagicFxPacket packet, long born) {}

    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> BOMBS = new ArrayList<>();
    private static final List<Timed> SPARKS = new ArrayList<>();
    /**
     * Keyed by caster id, so each caster has at most one cloud and a new kind-5 packet replaces
     * the old one.
     */
    private static final Map<Integer, Cloud> CLOUDS = new HashMap<>();

    private static final class Cloud {
        final ExplosionMagicFxPacket packet;
        final long born;
        /** The cloud's render anchor — updated each frame from the followed entity's
         *  interpolated position, keeping the last known one when it's gone. */
        Vec3 center;

        Cloud(ExplosionMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            // Starts at the packet's start point until a followed entity supplies a position.
            this.center = packet.start();
        }
    }

    private ExplosionMagicClient() {}

    public static void handle(ExplosionMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> {
                // The blast supersedes the in-flight bomb with the same seed, so stop drawing it.
                BOMBS.removeIf(b -> b.packet.seed() == packet.seed());
                BURSTS.add(new Timed(packet, now));
            }
            case 3 -> BOMBS.add(new Timed(packet, now));
            case 4 -> SPARKS.add(new Timed(packet, now));
            case 5 ->
                    CLOUDS.put(packet.casterId(), new Cloud(packet, now));
            case 6 -> {
                // The caster's cloud collapses — stop drawing it and play the burst instead.
                CLOUDS.remove(packet.casterId());
                BURSTS.add(new Timed(packet, now));
            }
            case 9 ->
                    CLOUDS.remove(packet.casterId());
            // Any other kind plays as a one-shot burst. Kinds 1, 2, 7 and 8 get their own emitter
            // and lifetime below.
            default -> BURSTS.add(new Timed(packet, now));
        }
    }

    /** Total animation lifetime of a snapshot, in ticks. */
    private static float life(ExplosionMagicFxPacket packet) {
        // Kind 7 lasts as long as the packet says; others use fixed lengths.
        return switch (packet.kind()) {
            case 1 -> 16.0f;
            case 2 -> 30.0f;
            case 6 -> 64.0f;
            case 7 -> packet.duration();
            case 8 -> 18.0f;
            default -> 28.0f;
        };
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // No level: drop every cached effect so none carries into the next world.
        if (level == null) {
            BURSTS.clear();
            BOMBS.clear();
            SPARKS.clear();
            CLOUDS.clear();
            return;
        }
        if (BURSTS.isEmpty() && BOMBS.isEmpty() && SPARKS.isEmpty() && CLOUDS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Bursts — one-shot snapshot windows re-emitted with their current age.
        BURSTS.removeIf(b -> now - b.born > life(b.packet) + 1.0f);
        // Bursts are kept one tick past life() before removal, so the age reaching the emitter can
        // slightly exceed life().
        for (Timed b : BURSTS) {
            ExplosionMagicFxPacket p = b.packet;
            float age = (now - b.born) + partial;
            switch (p.kind()) {
                case 1 -> VFXHelper.Firing.explosionStepCone(
                        layers, null, cam, p.start(), p.end(), age, p.value(), p.seed());
                case 2 -> {
                    // Anchored to the (possibly moving) caster, but only for the first 12 ticks.
                    Entity caster = level.getEntity(p.casterId());
                    // After 12 ticks, or once the caster is gone, the howitzer stays at the
                    // packet's start point.
                    Vec3 center = caster != null && age < 12.0f
                            ? caster.getPosition(partial).add(0.0, caster.getBbHeight() * 0.5, 0.0)
                            : p.start();
                    VFXHelper.Firing.explosionHowitzer(
                            layers, null, cam, center, age, p.value(), p.seed());
                }
                case 6 -> VFXHelper.Firing.explosionBloom(
                        layers, null, cam, p.start(), age, p.value(), p.seed());
                // A duration of at least 1 is passed so the emitter never gets zero.
                case 7 ->
                        VFXHelper.Firing.explosionBurningGround(layers, null, cam, p.start(), age,
                                Math.max(1, p.duration()), p.value(), p.seed());
                case 8 -> VFXHelper.Firing.explosionFizzle(
                        layers, null, cam, p.start(), age, p.value(), p.seed());
                default -> VFXHelper.Firing.explosionBlast(
                        layers, null, cam, p.start(), age, p.value(), p.seed());
            }
        }

        // Bombs — advanced from the start point by end() per tick, capped at the duration.
        BOMBS.removeIf(b -> now - b.born > b.packet.duration() + 2);
        for (Timed b : BOMBS) {
            ExplosionMagicFxPacket p = b.packet;
            // Capped, so the bomb stops at start + end × duration. With end (0,0.5,0) and duration
            // 20, it halts 10 blocks above the start and lingers 2 more ticks.
            float age = Math.min(p.duration(), (now - b.born) + partial);
            Vec3 pos = p.start().add(p.end().scale(age));
            VFXHelper.Firing.explosionBomb(layers, null, cam, pos, p.end(), age, p.seed());
        }

        // Sparks — from the start point to the live target, or to end() when it's gone.
        SPARKS.removeIf(s -> now - s.born > s.packet.duration());
        for (Timed s : SPARKS) {
            ExplosionMagicFxPacket p = s.packet;
            float age = (now - s.born) + partial;
            Entity target = level.getEntity(p.targetId());
            // Tracks the live target's mid-height; if the target is gone, it falls back to the
            // fixed end point.
            Vec3 to = target != null
                    ? target.getPosition(partial).add(0.0, target.getBbHeight() * 0.5, 0.0)
                    : p.end();
            // Progress runs from 0 to 1 over the duration; the divisor's floor of 1 avoids
            // division by zero.
            VFXHelper.Firing.explosionSpark(layers, null, cam, p.start(), to,
                    age / Math.max(1, p.duration()), age, p.seed());
        }

        // Clouds — follow their target while the duration lasts; removed once the lifespan
        // (endpoint.x), the fade band and a further 40 ticks have passed.
        CLOUDS.values().removeIf(c ->
                now - c.born > c.packet.end().x + CLOUD_FADE + 40.0);
        for (Cloud c : CLOUDS.values()) {
            ExplosionMagicFxPacket p = c.packet;
            float age = (now - c.born) + partial;
            // Follows only while the duration lasts and only when a target id is set. Afterwards
            // the cloud stays at its last centre.
            Entity follow = p.targetId() >= 0 && age <= p.duration()
                    ? level.getEntity(p.targetId()) : null;
            if (follow != null && follow.isAlive()) {
                c.center = follow.getPosition(partial).add(0.0, follow.getBbHeight() * 0.5, 0.0);
            }
            VFXHelper.Firing.explosionCloud(layers, null, cam, c.center, age,
                    p.value(), (float) p.end().y, 1.0f, p.seed());
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        // Ends the batch, or the emitted geometry is not drawn this frame.
        VFXHelper.Layers.endBatch(buffers);
    }
}
