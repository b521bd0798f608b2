/*
 * Holds client-side state for three kinds of timed Fortuna effect and draws them each frame.
 * receive applies server packets: domains and worlds are kept in maps keyed by entity id, and
 * flickers are appended to a list. onRenderLevelStage runs at the after-particles stage. It prunes
 * expired or ownerless entries, adds the survivors to one shared Layers, and flushes them in a
 * single batch. Both methods measure time in level game ticks, so start and until are comparable.
 * onLogout empties all three collections.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.FortunaFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FortunaClient {

    private static final class Fx {
        /**
         * start and until are game-time ticks; end is only set for flickers, and radius is not set
         * for them.
         */
        Vec3 pos; Vec3 end; float radius; long start; long until;
    }

    private static final Map<Integer, Fx> DOMAINS = new HashMap<>();
    private static final Map<Integer, Fx> WORLDS = new HashMap<>();
    private static final List<Fx> FLICKERS = new ArrayList<>();

    private FortunaClient() {}

    /** Applies a FortunaFxPacket to the client-side effect state. */
    public static void receive(FortunaFxPacket pkt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (pkt.kind()) {
            // domain update
            case 0 -> {
                // computeIfAbsent keeps the first start on repeated updates, so the fade-in is not
                // restarted. until is refreshed on each update, so a domain lives as long as
                // updates keep arriving. For example, life 20 at tick 100 gives until 120.
                Fx fx = DOMAINS.computeIfAbsent(pkt.entityId(), id -> { Fx f = new Fx(); f.start = now; return f; });
                fx.radius = pkt.radius();
                fx.pos = new Vec3(pkt.ax(), pkt.ay(), pkt.az());
                fx.until = now + pkt.life();
            }
            // domain end
            case 1 -> DOMAINS.remove(pkt.entityId());
            // world start
            case 2 -> {
                Fx fx = new Fx();
                fx.pos = new Vec3(pkt.ax(), pkt.ay(), pkt.az());
                fx.radius = pkt.radius();
                fx.start = now;
                fx.until = now + pkt.life();
                // put replaces any world already stored under this id, restarting its fade.
                WORLDS.put(pkt.entityId(), fx);
            }
            // world end
            case 3 -> WORLDS.remove(pkt.entityId());
            // flicker
            case 4 -> {
                Fx fx = new Fx();
                fx.pos = new Vec3(pkt.ax(), pkt.ay(), pkt.az());
                fx.end = new Vec3(pkt.bx(), pkt.by(), pkt.bz());
                fx.start = now;
                fx.until = now + pkt.life();
                FLICKERS.add(fx);
            }
            default -> { /* ignore */ }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps effects from one session from drawing in the next world.
        DOMAINS.clear();
        WORLDS.clear();
        FLICKERS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Returns before any matrix or buffer work when nothing is stored.
        if (DOMAINS.isEmpty() && WORLDS.isEmpty() && FLICKERS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        float t = now + partial;
        Vec3 camPos = event.getCamera().getPosition();
        // Translating by the negated camera position turns world-space vertices into
        // camera-relative ones.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        // domains stay centred on their owner as they move/fly
        Iterator<Map.Entry<Integer, Fx>> dit = DOMAINS.entrySet().iterator();
        while (dit.hasNext()) {
            Map.Entry<Integer, Fx> e = dit.next();
            Fx fx = e.getValue();
            Entity owner = level.getEntity(e.getKey());
            // A domain is dropped once its owner is no longer loaded on the client or its time is
            // up. It is drawn at the owner's interpolated position, not at the stored pos.
            if (owner == null || now > fx.until) { dit.remove(); continue; }
            // Fades in over 8 ticks: 4 ticks after start, fade is 0.5; it is capped at 1.
            float fade = Math.min(1f, ((now - fx.start) + partial) / 8f);
            VFXHelper.Firing.fortunaDomain(layers, world, camPos,
                    owner.getPosition(partial), fx.radius, t, fade);
        }

        Iterator<Fx> wit = WORLDS.values().iterator();
        while (wit.hasNext()) {
            Fx fx = wit.next();
            if (now > fx.until) { wit.remove(); continue; }
            // Ramps up over the first 14 ticks and down over the last 14. With life 40, alpha is
            // 0.5 both 7 ticks after start and 7 ticks before until.
            float alpha = Math.min(1f, Math.min(((now - fx.start) + partial) / 14f,
                    ((fx.until - now) - partial) / 14f));
            VFXHelper.Firing.fortunaWorld(layers, world, camPos, fx.pos, fx.radius, t, alpha);
        }

        Iterator<Fx> fit = FLICKERS.iterator();
        while (fit.hasNext()) {
            Fx fx = fit.next();
            if (now > fx.until) { fit.remove(); continue; }
            // Progress through the flicker's life: with life 10, five ticks in gives p = 0.5.
            float p = ((now - fx.start) + partial) / (float) (fx.until - fx.start);
            VFXHelper.Firing.fortunaFlicker(layers, world, camPos, fx.pos, fx.end, p);
        }

        // All three kinds go through one emit and one endBatch.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
