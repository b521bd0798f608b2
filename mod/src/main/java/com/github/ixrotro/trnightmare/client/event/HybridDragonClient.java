/*
 * Tracks which hybrid form each Hybrid Dragon entity is in and draws its aura and cast effects.
 * handle splits packets: kind 0 is a state sync stored per entity with the tick it arrived, and
 * any other kind is queued as a timed effect. slot exposes the color slot to other code while a
 * state is fresh. After particles each frame, the render hook drops stale states and draws an aura
 * on each loaded living entity still holding one. It then prunes expired effects, draws the rest
 * and emits everything camera-relative. Logging out empties both stores.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.HybridDragonFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client state and the effect emitters for the Hybrid Dragon: which hybrid each entity
 * is in, and the short lived FX packets they cast. Everything here reads the slot index
 * and VFXHelper does the drawing.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class HybridDragonClient {
    private HybridDragonClient() {
    }

    /** Ticks after the last sync before a state counts as stale. */
    private static final long STATE_TIMEOUT = 30L;

    /** Latest state per entity: {hybrid index, last game tick heard from it}. */
    private static final Map<Integer, long[]> STATES = new HashMap<>();

    /** Short lived effects waiting to be drawn, with the tick each one started. */
    private static final List<Timed> EFFECTS = new ArrayList<>();

    private record Timed(HybridDragonFxPacket packet, long born) {
    }

    @Nullable
    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** Color slot for {@code entityId}, or {@code -1} when it has no fresh state. */
    public static int slot(int entityId) {
        long[] state = STATES.get(entityId);
        ClientLevel level = level();
        if (state == null || level == null || level.getGameTime() - state[1] > STATE_TIMEOUT) {
            return -1;
        }
        // Slots are offset by 23: a packet with hybrid 2 is stored as index 1 and reads back as
        // slot 24.
        return 23 + (int) state[0];
    }

    public static void handle(HybridDragonFxPacket packet) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        if (packet.kind() == 0) {
            // A hybrid of 0 or less clears the entity's state; otherwise the index is stored one
            // lower and the arrival tick restarts the timeout.
            if (packet.hybrid() <= 0) {
                STATES.remove(packet.casterId());
            } else {
                STATES.put(packet.casterId(), new long[] {packet.hybrid() - 1, now});
            }
            return;
        }
        // Effect packets are stored whole and only read at draw time.
        EFFECTS.add(new Timed(packet, now));
    }

    /**
     * Breath lasts its duration plus a 14-tick tail, so duration 40 gives 54 ticks; other kinds
     * get short fixed lives.
     */
    private static float life(HybridDragonFxPacket p) {
        return switch (p.kind()) {
            case 1 -> 18f;
            case 2 -> p.duration() + 14f;
            default -> 16f;
        };
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || (STATES.isEmpty() && EFFECTS.isEmpty())) {
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // An attached camera counts as first person, which hides the viewer's own aura from their
        // view.
        boolean firstPerson = !event.getCamera().isDetached();
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // The standing aura on every entity with a fresh state, redrawn every frame.
        Iterator<Map.Entry<Integer, long[]>> states = STATES.entrySet().iterator();
        while (states.hasNext()) {
            Map.Entry<Integer, long[]> entry = states.next();
            // Stale states are removed through the iterator, the way to delete from a HashMap
            // during iteration without a ConcurrentModificationException.
            if (now - entry.getValue()[1] > STATE_TIMEOUT) {
                states.remove();
                continue;
            }
            // An unloaded or non-living entity is skipped but keeps its state until the timeout
            // removes it.
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity living)) {
                continue;
            }
            if (firstPerson && living == mc.getCameraEntity()) {
                continue;
            }
            VFXHelper.SlayerSchools.aura(layers, null, cam, living.getPosition(partial),
                    living.getBbWidth(), living.getBbHeight(), now + partial,
                    1f, 23 + (int) entry.getValue()[0], living.getId());
        }

        // Effects are pruned after the auras and before any effect is drawn; life returns a float,
        // so the age check compares as float.
        EFFECTS.removeIf(e -> now - e.born() > life(e.packet()));
        for (Timed timed : EFFECTS) {
            HybridDragonFxPacket p = timed.packet();
            float age = (now - timed.born()) + partial;
            // The effect school is 23 plus the hybrid value this packet carries.
            int school = 23 + p.hybrid();
            Entity caster = level.getEntity(p.casterId());
            switch (p.kind()) {
                case 1 ->
                        VFXHelper.SlayerSchools.modeBurst(layers, null, cam, p.start(), age,
                                2.6f, p.value(), school, p.seed());
                case 2 -> {
                    // While the caster is loaded, the breath starts 0.4 blocks ahead of its eyes
                    // and 0.15 below and follows its interpolated view every frame; otherwise the
                    // packet's fixed start and direction are used.
                    Vec3 mouth = caster != null
                            ? caster.getEyePosition(partial).add(caster.getViewVector(partial).scale(0.4))
                                    .add(0, -0.15, 0)
                            : p.start();
                    Vec3 dir = caster != null ? caster.getViewVector(partial) : p.dir();
                    VFXHelper.SlayerSchools.breath(layers, null, cam, mouth, dir, age,
                            p.duration(), p.value(), 26f, school, p.seed());
                }
                default ->
                        VFXHelper.SlayerSchools.shotHit(layers, null, cam, p.start(), age,
                                p.value(), school, p.seed());
            }
        }

        // The emitters above got no matrix; the camera-relative translation is applied only here
        // at emit time.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // States and effects are keyed by entity ids, so clearing them on logout stops them
        // carrying over to the next server.
        STATES.clear();
        EFFECTS.clear();
    }
}
