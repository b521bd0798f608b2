/*
 * Receives Wind Spirit effect packets on the client and keeps them in three static collections,
 * which the level renderer draws each frame. handle() sorts packets by kind: kind 0 refreshes a
 * per-caster chant, kind 1 ends that chant and starts a flight, and kind 2 drops flights with the
 * same seed and starts a dome. At the after-particles stage, onRenderLevelStage prunes entries by
 * game time, queues every effect into one camera-relative VFXBuilder, then emits and flushes them
 * together. The collections are cleared whenever no level is loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.WindSpiritFxPacket;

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

import org.joml.Matrix4f;

/**
 * Client-side reception of the Wind Spirit's cast effects. Chant aura renders onto the caster; flight and
 * dome persist until their scheduled end, falling back to the packet's positions when the target is gone.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class WindSpiritClient {
    /**
     * A chant lives this many ticks after its latest packet, so one pinged at tick 100 is dropped
     * once the game time passes 106.
     */
    private static final int CHANT_LINGER = 6;
    /**
     * Extra ticks a flight stays drawn past its duration, held at its end point: duration 20 born
     * at 50 is pruned at tick 77.
     */
    private static final int FLIGHT_GRACE = 6;
    private static final float EDGE_SIZE = 1.1f;

    /**
     * Keyed by caster id, so a repeated chant packet replaces the earlier entry instead of
     * stacking.
     */
    private static final Map<Integer, Chant> CHANTS = new HashMap<>();
    private static final List<Timed> FLIGHTS = new ArrayList<>();
    private static final List<Timed> DOMES = new ArrayList<>();

    private WindSpiritClient() {}

    private record Chant(float progress, long ping, long seed) {}
    /**
     * born is the game time the packet arrived; all ages are measured from it.
     */
    private record Timed(WindSpiritFxPacket packet, long born) {}

    public static void handle(WindSpiritFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no clock to timestamp against, so the packet is dropped.
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> CHANTS.put(packet.casterId(), new Chant(packet.value(), now, packet.seed()));
            case 1 -> {
                CHANTS.remove(packet.casterId());
                FLIGHTS.add(new Timed(packet, now));
            }
            case 2 -> {
                // The seed links a cast's flight to its dome, so the dome replaces the blade.
                FLIGHTS.removeIf(f -> f.packet().seed() == packet.seed());
                DOMES.add(new Timed(packet, now));
            }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Stored timestamps belong to the old level's clock, so everything is discarded when
            // the level goes away.
            CHANTS.clear(); FLIGHTS.clear(); DOMES.clear();
            return;
        }
        if (CHANTS.isEmpty() && FLIGHTS.isEmpty() && DOMES.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = now + partial;
        Vec3 camPos = event.getCamera().getPosition();
        // Positions stay in world coordinates; this matrix shifts them relative to the camera.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // ---- Charge: drawn at the palm in first person, overhead otherwise ----
        CHANTS.values().removeIf(c -> now < c.ping() || now - c.ping() > CHANT_LINGER);
        // Just before this, chants whose ping lies in the future or is older than the linger
        // window were removed.
        CHANTS.forEach((id, chant) -> {
            Entity entity = level.getEntity(id);
            // A caster that is not loaded or not living is skipped but kept until its entry
            // expires.
            if (!(entity instanceof LivingEntity caster)) return;
            // Scales by height against 1.8, so a 3.6-tall caster gets 2.
            float scale = caster.getBbHeight() / 1.8f;
            Vec3 look = caster.getViewVector(partial);
            boolean own = caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            Vec3 palm;
            Vec3 flat;
            if (own) {
                // First person: place the palm ahead of and to the right of the view.
                Vec3 right = look.cross(new Vec3(0, 1, 0));
                // Looking straight up or down makes the cross product vanish, so a fixed x axis
                // stands in.
                right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
                palm = caster.getEyePosition(partial).add(look.scale(1.3)).add(right.scale(0.45))
                        .add(0.0D, 0.2D, 0.0D);
                flat = new Vec3(0.0D, 0.8D, 0.0D).subtract(look.scale(0.6)).normalize();
            } else {
                palm = overhead(caster, partial);
                flat = new Vec3(0.0D, 1.0D, 0.0D);
            }
            // Size is 1.1 × scale × 0.45 = 0.495 in first person at scale 1, and 0.88 otherwise.
            vfx.time(time).seed(chant.seed()).effects().reapingCharge(palm, flat, chant.progress(),
                    EDGE_SIZE * scale * (own ? 0.45f : 0.8f));
        });

        // ---- Flight: blade and wake, following a living target or else flying to the packet's end ----
        FLIGHTS.removeIf(f -> now < f.born()
                || now - f.born() > f.packet().duration() + FLIGHT_GRACE);
        for (Timed timed : FLIGHTS) {
            WindSpiritFxPacket packet = timed.packet();
            // Math.max keeps a zero duration from dividing by zero; duration 10, 5 ticks elapsed
            // and partial 0.5 gives 0.55, and the clamp holds k at 1 during the grace ticks.
            float k = Mth.clamp((now - timed.born() + partial) / Math.max(1, packet.duration()), 0.0f, 1.0f);
            Entity target = packet.targetId() >= 0 ? level.getEntity(packet.targetId()) : null;
            // A live target is tracked each frame so the blade homes on it; otherwise the packet's
            // end is used.
            Vec3 end = target != null && target.isAlive() ? target.getBoundingBox().getCenter() : packet.end();
            Vec3 head = packet.start().lerp(end, k);
            Vec3 dir = end.subtract(packet.start());
            // A near-zero direction has no basis, so plain up is used; otherwise the basis up is
            // tilted back against travel.
            Vec3 flat = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0)
                    : VFXHelper.MathHelper.Basis.of(dir).up().scale(0.85)
                    .subtract(dir.normalize().scale(0.5)).normalize();
            vfx.time(time).seed(packet.seed()).effects()
                    .reapingWake(head, dir, EDGE_SIZE, 1.0f)
                    .reapingEdge(head, flat, EDGE_SIZE, 1.0f, time * 0.9f, 1.0f);
        }

        // ---- Dome ----
        DOMES.removeIf(d -> now < d.born() || now - d.born() > d.packet().duration());
        // Domes get no grace period and are pruned exactly at their duration.
        for (Timed timed : DOMES) {
            WindSpiritFxPacket packet = timed.packet();
            vfx.time(time).seed(packet.seed()).effects()
                    .reapingDome(packet.start(), now - timed.born() + partial, packet.duration(), packet.value());
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // All effects queued above are emitted once and then flushed into the shared buffer
        // source.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }

    /**
     * Places the effect 2.35 × scale above the feet, 0.10 forward along the lerped body yaw and
     * −0.30 along the vector named right.
     */
    private static Vec3 overhead(LivingEntity caster, float partial) {
        float bodyYaw = Mth.rotLerp(partial, caster.yBodyRotO, caster.yBodyRot) * Mth.DEG_TO_RAD;
        float scale = caster.getBbHeight() / 1.8f;
        Vec3 forward = new Vec3(-Mth.sin(bodyYaw), 0.0D, Mth.cos(bodyYaw));
        Vec3 right = new Vec3(Mth.cos(bodyYaw), 0.0D, Mth.sin(bodyYaw));
        return caster.getPosition(partial)
                .add(forward.scale(0.10D * scale))
                .add(right.scale(-0.30D * scale))
                .add(0.0D, 2.35D * scale, 0.0D);
    }
}
