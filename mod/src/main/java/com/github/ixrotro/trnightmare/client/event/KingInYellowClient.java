/*
 * Queues sunfall effects from packets and draws each one every frame after particles until its
 * afterglow ends. add stamps each fall with its arrival game time. The render hook first drops
 * finished falls. Until the last impact, it moves the burst spot onto the target while the target
 * is a living, alive entity, then passes the elapsed time to the sunfall drawing. All falls share
 * one set of layers, emitted and ended once per frame, and the queue is cleared whenever no level
 * is loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.KingInYellowFxPacket;

import java.util.ArrayList;
import java.util.List;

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

import org.joml.Matrix4f;

/** Client side of the Carcosa sunfall: queues falls from packets and draws each with
 * {@link VFXHelper.Firing#carcosaSunfall}, following the living target until the last impact. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class KingInYellowClient {
    /**
     * Number of ticks a fall stays drawn after its last impact.
     */
    private static final int AFTERGLOW_TICKS = 40;

    private static final class Fall {
        final int targetId, fallTicks, gapTicks;
        final long seed, born;
        /** Where to burst — the last shown target spot, frozen once the target dies. */
        Vec3 at;

        Fall(KingInYellowFxPacket p, long now) {
            this.targetId = p.targetId();
            this.fallTicks = p.fallTicks();
            this.gapTicks = p.gapTicks();
            this.seed = p.seed();
            this.born = now;
            this.at = p.at();
        }

        /** Game time of the last impact. */
        long lastImpact() {
            // For born 100, fallTicks 20 and gapTicks 10, the last impact is at tick 130 and the
            // fall is kept through tick 170.
            return born + fallTicks + (long) gapTicks;
        }
    }

    private static final List<Fall> FALLS = new ArrayList<>();

    private KingInYellowClient() {}

    /**
     * Packets that arrive while no level is loaded are dropped.
     */
    public static void add(KingInYellowFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) FALLS.add(new Fall(packet, level.getGameTime()));
    }

    /** Whether any sunfall is still queued. */
    public static boolean sunsAreFalling() {
        return !FALLS.isEmpty();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            FALLS.clear();
            return;
        }
        if (FALLS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Also drops any fall whose born time is ahead of the current game time.
        FALLS.removeIf(f -> now > f.lastImpact() + AFTERGLOW_TICKS || now < f.born);
        for (Fall fall : FALLS) {
            // After the last impact the spot stops following the target, so the afterglow stays
            // where the last burst landed.
            if (now < fall.lastImpact()) {
                Entity target = level.getEntity(fall.targetId);
                // If the target is missing, not living or dead, the last stored spot is kept.
                if (target instanceof LivingEntity living && living.isAlive())
                    fall.at = target.getPosition(partial);
            }
            // Ticks elapsed since arrival, smoothed by the partial tick.
            float t = (now - fall.born) + partial;
            VFXHelper.Firing.carcosaSunfall(layers, world, cam, fall.at, t, fall.fallTicks, fall.gapTicks, AFTERGLOW_TICKS, fall.seed);
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
