/*
 * Stores each Gaster Blaster effect packet with the client game time it arrived and redraws it on
 * every level render after particles. A charge lives its packet life plus 40 ticks and a fire its
 * life plus 10. A fire packet removes any charge with the same seed, so only the fire is drawn.
 * Expired entries are pruned while rendering, and the list is cleared once there is no level.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.GasterBlasterFxPacket;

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

/** Client-side Gaster Blaster charge and fire effects; a fire packet replaces the charge with the same seed. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GasterBlasterClient {
    /**
     * Filled by handle and read and pruned by the render handler; entries stay in arrival order.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private record Fx(GasterBlasterFxPacket packet, long born) {
        /**
         * Example: packet life 20 gives 30 ticks for kind 1 and 60 for any other kind; a life of
         * zero or below counts as 1.
         */
        int life() {
            int warmup = Math.max(1, packet.life());
            return packet.kind() == 1 ? warmup + 10 : warmup + 40;
        }
    }

    private GasterBlasterClient() {
    }

    public static void handle(GasterBlasterFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Only charges with a matching seed are dropped, so charges from other blasters keep
        // running.
        if (packet.kind() == 1) {
            EFFECTS.removeIf(fx -> fx.packet.kind() == 0
                    && fx.packet.seed() == packet.seed());
        }
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        // Translating by the negative camera position makes world coordinates camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        VFXHelper.Layers layers = vfx.layers();

        // Drop expired effects (or ones from a later game time) before drawing.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        for (Fx fx : EFFECTS) {
            // The partial tick keeps the animation smooth between ticks; born 100, now 103 and
            // partial 0.25 give an age of 3.25.
            float age = (now - fx.born) + partial;
            GasterBlasterFxPacket p = fx.packet;
            // Only kind 1 draws the fire; every other kind is drawn as a charge.
            if (p.kind() == 1) {
                VFXHelper.Firing.gasterBlasterFire(layers, world, camPos,
                        p.a(), p.b(), age, p.life(), p.scale(),
                        p.beamColor(), p.eyeColor(), p.seed());
            } else {
                VFXHelper.Firing.gasterBlasterCharge(layers, world, camPos,
                        p.a(), p.b(), age, p.life(), p.scale(),
                        p.beamColor(), p.eyeColor(), p.seed());
            }
        }
        // Effects are batched into layers during the loop and only sent to the level buffers here,
        // once all of them have been added.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
