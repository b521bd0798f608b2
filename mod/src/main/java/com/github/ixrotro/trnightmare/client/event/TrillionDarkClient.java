/*
 * Keeps the client-side state for one entity's charge and its released barrage, fed by packets and
 * drawn each frame after particles. receive routes on the packet phase: phase 2 drops the entity's
 * charge, phase 0 creates or refreshes a charge keyed by entity id, and any other phase drops the
 * charge and queues a barrage timed from the current game time. The render handler prunes stale
 * charges and expired barrages, draws the rest into one shared layer set and emits it as a single
 * batch. Both collections are cleared on logout, or at render time when no level is loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.TrillionDarkPacket;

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
public final class TrillionDarkClient {

    /**
     * Ticks allowed between heartbeats before a charge is dropped at render time; with a last beat
     * at tick 100 the charge goes once the game time reaches 126.
     */
    private static final long HEARTBEAT_TIMEOUT = 25L;

    private static final class Charge {
        long start;
        long lastBeat;
        int orbs;
        long seed;
    }

    /**
     * Barrages live in a list, not a map keyed by owner, so several from one owner can fly at
     * once.
     */
    private static final class Barrage {
        int owner;
        int target;
        // Refreshed each frame while the entities are alive; otherwise the last known place is used.
        Vec3 ownerPos;
        Vec3 aim;
        long start;
        int orbs;
        int flight;
        long seed;
    }

    private static final Map<Integer, Charge> CHARGES = new HashMap<>();
    private static final List<Barrage> BARRAGES = new ArrayList<>();

    private TrillionDarkClient() {
    }

    /**
     * True as long as an entry exists, including a charge whose heartbeat has lapsed but that the
     * next render pass has not yet pruned.
     */
    public static boolean charging(Entity entity) {
        return CHARGES.containsKey(entity.getId());
    }

    public static void receive(TrillionDarkPacket msg) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        // Phase 2: cancel
        if (msg.phase() == 2) {
            CHARGES.remove(msg.entityId());
            return;
        }

        // Phase 0: charging heartbeat
        if (msg.phase() == 0) {
            Charge charge = CHARGES.computeIfAbsent(msg.entityId(), k -> new Charge());
            // The start is re-based only when the seed changes, so repeated heartbeats of one
            // charge keep its age growing; a new seed with ticks 5 at game time 200 gives start
            // 195.
            if (charge.seed != msg.seed()) {
                // A new charge starts from the tick count the packet reports.
                charge.start = now - msg.ticks();
                charge.seed = msg.seed();
            }
            charge.orbs = msg.orbs();
            charge.lastBeat = now;
            return;
        }

        // Any phase other than 0 or 2 is treated as the release.
        CHARGES.remove(msg.entityId());
        Barrage barrage = new Barrage();
        barrage.owner = msg.entityId();
        barrage.target = msg.targetId();
        Entity owner = level.getEntity(msg.entityId());
        // If the owner is not loaded, the barrage starts from the packet point, which is also its
        // aim.
        barrage.ownerPos = owner != null ? owner.position() : new Vec3(msg.x(), msg.y(), msg.z());
        barrage.aim = new Vec3(msg.x(), msg.y(), msg.z());
        barrage.start = now;
        barrage.orbs = msg.orbs();
        barrage.flight = msg.flight();
        barrage.seed = msg.seed();
        BARRAGES.add(barrage);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CHARGES.clear();
        BARRAGES.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (CHARGES.isEmpty() && BARRAGES.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            CHARGES.clear();
            BARRAGES.clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        Iterator<Map.Entry<Integer, Charge>> cit = CHARGES.entrySet().iterator();
        while (cit.hasNext()) {
            Map.Entry<Integer, Charge> e = cit.next();
            Charge c = e.getValue();
            Entity owner = level.getEntity(e.getKey());
            // The check that now is before the last beat catches a game time that has moved
            // backwards.
            if (owner == null || !owner.isAlive() || now - c.lastBeat > HEARTBEAT_TIMEOUT || now < c.lastBeat) {
                cit.remove();
                continue;
            }
            float age = (now - c.start) + partial;
            // The shown orb count ramps linearly over 60 ticks, so 8 orbs at age 30 show as 4.
            float shown = Math.min(1f, age / 60.0f) * c.orbs;
            VFXHelper.Firing.trillionDarkField(layers, world, camPos, owner.getPosition(partial), age, shown, c.orbs,
                    c.seed);
        }

        Iterator<Barrage> bit = BARRAGES.iterator();
        while (bit.hasNext()) {
            Barrage b = bit.next();
            float age = (now - b.start) + partial;
            // The lifetime is computed with the same orb count, the constant 2 and the flight
            // value that are passed to the draw call below.
            if (age < 0 || age > VFXHelper.Firing.trillionDarkLife(b.orbs, 2, b.flight)) {
                bit.remove();
                continue;
            }
            Entity owner = level.getEntity(b.owner);
            if (owner != null && owner.isAlive()) b.ownerPos = owner.getPosition(partial);
            // A negative target id means no target, so the aim stays at the packet point.
            Entity target = b.target >= 0 ? level.getEntity(b.target) : null;
            if (target != null && target.isAlive()) {
                // The barrage aims at the target's mid-height rather than its feet.
                b.aim = target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
            }
            VFXHelper.Firing.trillionDarkBarrage(layers, world, camPos, b.ownerPos, b.aim, age, b.orbs, 2,
                    b.flight, b.seed);
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        // Ends the batch so the buffered geometry is drawn in this stage.
        VFXHelper.Layers.endBatch(buffers);
    }
}
