/*
 * Keeps legend gun tracer shots sent by the server and draws each for LIFE ticks after it arrives.
 * handle records the two end points, the heavy flag and the arrival game time; the render handler,
 * at AFTER_PARTICLES only, drops expired shots, passes each remaining shot's age to
 * VFXHelper.Firing.legendGunShot and emits through a VFXBuilder. The list is cleared whenever no
 * level is loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.LegendGunFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client queue for legend gun tracers. The server sends the from/to points of
 * each shot; every tracer is drawn for LIFE ticks.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class LegendGunClient {
    /**
     * In ticks; used both to prune shots and as the span given to legendGunShot.
     */
    private static final float LIFE = 10f;
    private record Shot(Vec3 from, Vec3 to, boolean heavy, long born) {}
    private static final List<Shot> SHOTS = new ArrayList<>();
    private LegendGunClient() {}

    public static void handle(LegendGunFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        SHOTS.add(new Shot(new Vec3(p.ax(), p.ay(), p.az()),
                new Vec3(p.bx(), p.by(), p.bz()), p.heavy(), level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SHOTS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { SHOTS.clear(); return; }
        long now = level.getGameTime();
        // Drops shots born after now or older than LIFE; one born at 500 is still drawn at 510 and
        // dropped at 511.
        SHOTS.removeIf(s -> now < s.born || now - s.born > LIFE);
        // Pruning may empty the list, so that frame touches no buffers.
        if (SHOTS.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(cam);
        // Tracers are collected in the builder's layers rather than a fresh Layers, and the
        // builder is what gets emitted below.
        VFXHelper.Layers layers = vfx.layers();
        for (Shot shot : SHOTS) {
            VFXHelper.Firing.legendGunShot(layers, world, cam, shot.from, shot.to,
                    now - shot.born + partial, LIFE, shot.heavy);
        }
        /* Emit into the level buffers and flush them. */
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
