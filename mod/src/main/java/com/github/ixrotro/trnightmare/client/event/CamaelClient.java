/*
 * Keeps world swords and timed cuts on the client and draws them each frame. receive() turns each
 * packet into an Fx with a start and expiry tick. Kind 0 goes to a map keyed by entity, where a
 * newer sword replaces an older one. Kind 1 removes that entity's sword, and any other kind
 * becomes a cut. The render handler prunes expired entries, fades swords in and out, advances cuts
 * along their path, and emits everything as one batch; logout clears both collections.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.CamaelFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side renderer for the Sword of Camael: world swords keyed by entity, and timed cuts drawn from one
 * point to another.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class CamaelClient {
    private static final class Fx {
        Vec3 from;
        Vec3 to;
        float size;
        long start;
        long until;
        long seed;
    }

    /** World swords, keyed by entity id (a newer one replaces an older for the same entity). */
    private static final Map<Integer, Fx> WORLDS = new HashMap<>();
    /** Timed cuts, each from one point to another. */
    private static final List<Fx> CUTS = new ArrayList<>();

    private CamaelClient() {
    }

    /**
     * Apply an inbound packet.
     */
    public static void receive(CamaelFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return;
        long now = level.getGameTime();
        // Kind 1 removes the entity's world sword.
        if (packet.kind() == 1) {
            WORLDS.remove(packet.entityId());
            return;
        }
        Fx fx = new Fx();
        fx.from = new Vec3(packet.ax(), packet.ay(), packet.az());
        fx.to = new Vec3(packet.bx(), packet.by(), packet.bz());
        fx.size = packet.size();
        fx.start = now;
        fx.until = now + packet.life();
        // Seed mixes entity id and arrival tick, so a replaced sword gets a fresh seed.
        fx.seed = packet.entityId() * 31L + now;
        // Kind 0 is a world sword; any other kind is a cut.
        if (packet.kind() == 0) {
            WORLDS.put(packet.entityId(), fx);
        } else {
            CUTS.add(fx);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        WORLDS.clear();
        CUTS.clear();
    }

    /**
     * Render every active world sword and cut.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        if (WORLDS.isEmpty() && CUTS.isEmpty())
            return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // An entry is removed once the tick passes until, so it is drawn through its final tick.
        WORLDS.values().removeIf(fx -> now > fx.until);
        CUTS.removeIf(fx -> now > fx.until);

        for (Fx fx : WORLDS.values()) {
            // Alpha ramps up over the first 14 ticks and down over the last 14. For example, start
            // 100, until 160, now 105 and partial 0.5 give min(5.5/14, 54.5/14) ≈ 0.39.
            float alpha = Math.min(1f, Math.min(((now - fx.start) + partial) / 14f,
                    ((fx.until - now) - partial) / 14f));
            // The cast fraction reaches 1 after 20 ticks, separately from the fade.
            float cast = Math.min(1f, ((now - fx.start) + partial) / 20f);
            VFXHelper.Firing.camaelSwordWorld(layers, world, camPos, fx.from, fx.size, cast, alpha, fx.seed);
        }
        for (Fx fx : CUTS) {
            // The span is floored at 1 so a zero life cannot divide by zero; progress then runs
            // from 0 to about 1 over the cut's life.
            float progress = ((now - fx.start) + partial) / Math.max(1L, fx.until - fx.start);
            VFXHelper.Firing.camaelWorldCut(layers, world, camPos, fx.from, fx.to, fx.size, progress);
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
