package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ShintoFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client receiver for Shinto strike effects. Each {@link ShintoFxPacket} is turned into a queued
 * trail/hit/charge/armed/burst effect, drawn onto the {@link VFXHelper} layers and submitted at
 * {@code AFTER_PARTICLES}.
 *
 * <p>Active effects live client-side with a born-tick and a fixed lifetime; they are dropped on
 * expiry. {@code CHARGE} entries stay while the entity keeps being refreshed; {@code ARMED}
 * entries persist until cleared or until the timeout elapses.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ShintoClient {

    /**
     * Effect kinds carried by {@code ShintoFxPacket}.
     */
    private static final class K {
        /**
         * These numbers must match the kind values the server writes into the packet; any other
         * kind reaches the empty default in handle and is ignored.
         */
        static final int HUND_WAVE = 0;
        static final int PROM_WAVE = 1;
        static final int SPEED_WAVE = 2;
        static final int MOON_STRIKE = 3;
        static final int CHARGE = 4;
        static final int ARMED = 5;
        static final int ASSASSIN_STRIKE = 6;
        static final int MINUS_BREAK = 7;
    }

    /**
     * Ticks a charge survives without being refreshed before it lapses.
     */
    private static final long CHARGE_TIMEOUT = 12L;

    /**
     * Armed persists until cleared or timeout (≈1 min).
     */
    private static final long ARMED_TIMEOUT = 20L * 60L;

    private record Trail(int kind, int entityId, Vec3 from, Vec3 to, float height, long born) {
    }

    private record Hit(int kind, int targetId, Vec3 center, float height, long born) {
    }

    private record Charge(float progress, boolean dark, long lastSeen) {
    }

    private record Burst(int entityId, Vec3 feet, float height, long born) {
    }

    private static final List<Trail> TRAILS = new ArrayList<>();
    private static final List<Hit> HITS = new ArrayList<>();
    private static final Map<Integer, Charge> CHARGES = new HashMap<>();
    private static final Map<Integer, Long> ARMED = new HashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();

    private ShintoClient() {
    }

    /**
     * How long each active effect lives before it expires.
     */
    private static float life(int kind) {
        // Only wave and strike kinds are aged through here, in ticks. An entry is removed once its
        // age exceeds this value, so a moon strike born at tick 100 is still drawn at tick 110 and
        // gone at 111.
        return switch (kind) {
            case K.PROM_WAVE -> 30f;
            case K.HUND_WAVE -> 34f;
            case K.SPEED_WAVE, K.ASSASSIN_STRIKE -> 18f;
            case K.MOON_STRIKE -> 10f;
            default -> 1f;
        };
    }

    /**
     * Receive a server strike effect; queue the matching effect.
     */
    public static void handle(ShintoFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            // The packet carries height in hundredths, so a = 250 gives a height of 2.5.
            case K.HUND_WAVE, K.PROM_WAVE, K.SPEED_WAVE ->
                    TRAILS.add(new Trail(packet.kind(), packet.entityId(), packet.from(), packet.to(),
                            packet.a() / 100f, now));
            case K.MOON_STRIKE, K.ASSASSIN_STRIKE -> {
                HITS.add(new Hit(packet.kind(), packet.entityId(), packet.to(),
                        packet.a() / 100f, now));
            }
            // Put replaces any earlier charge, so each refresh resets lastSeen and keeps the entry
            // alive. b == 1 selects the dark variant.
            case K.CHARGE -> CHARGES.put(packet.entityId(),
                    new Charge(packet.a() / 100f, packet.b() == 1, now));
            case K.ARMED -> {
                // Arming or disarming always ends the entity's charge aura.
                CHARGES.remove(packet.entityId());
                if (packet.a() == 1) {
                    // putIfAbsent keeps the first arm time, so repeated arm packets restart
                    // neither the fade-in nor the timeout.
                    ARMED.putIfAbsent(packet.entityId(), now);
                } else {
                    ARMED.remove(packet.entityId());
                }
            }
            case K.MINUS_BREAK ->
                    BURSTS.add(new Burst(packet.entityId(), packet.from(), packet.a() / 100f, now));
            default -> {
            }
        }
    }

    /**
     * Age out finished effects on the client tick so the lists stay small.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, everything is dropped so effects from one world never resurface in
        // the next.
        if (level == null) {
            TRAILS.clear();
            HITS.clear();
            CHARGES.clear();
            ARMED.clear();
            BURSTS.clear();
            return;
        }
        long now = level.getGameTime();
        // Entries born after the current game time are also dropped, which covers the game time
        // jumping backwards.
        TRAILS.removeIf(t -> now - t.born > life(t.kind) || now < t.born);
        HITS.removeIf(h -> now - h.born > life(h.kind) || now < h.born);
        CHARGES.values().removeIf(c -> now - c.lastSeen > CHARGE_TIMEOUT || now < c.lastSeen);
        // 1200 ticks is one minute at 20 ticks per second.
        ARMED.values().removeIf(t -> now - t > ARMED_TIMEOUT || now < t);
        // Bursts have a fixed 28-tick life instead of going through life().
        BURSTS.removeIf(b -> now - b.born > 28f || now < b.born);
    }

    /**
     * Draw every active Shinto effect in one batched pass at {@code AFTER_PARTICLES}.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires once per render stage; drawing at more than one stage would repeat
        // every effect.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (TRAILS.isEmpty() && HITS.isEmpty() && CHARGES.isEmpty() && ARMED.isEmpty()
                && BURSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Adding the partial tick gives a fractional age, so animations move smoothly between
        // ticks.
        long tick = level.getGameTime();
        float now = tick + partial;
        Vec3 cam = event.getCamera().getPosition();
        // Effects are built in world coordinates, and this matrix shifts them to be relative to
        // the camera.
        var m = new org.joml.Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers lay = new VFXHelper.Layers();

        // Wave flights from origin to impact, shaped by wave kind.
        for (Trail t : TRAILS) {
            float a = (tick - t.born) + partial;
            // The seed depends only on stored fields, so one effect keeps the same random shape
            // every frame. Born 1000 and entity 5 gives 31005.
            long seed = t.born * 31L + t.entityId;
            switch (t.kind) {
                case K.HUND_WAVE ->
                        VFXHelper.Firing.hundredPetalsRush(lay, null, cam, t.from, t.to, t.height, a, seed);
                case K.PROM_WAVE ->
                        VFXHelper.Firing.prominenceComet(lay, null, cam, t.from, t.to, t.height, a, seed);
                case K.SPEED_WAVE ->
                        VFXHelper.Firing.ultraspeedTrail(lay, null, cam, t.from, t.to, t.height, a, seed);
            }
        }
        // Strikes follow the live target while it is alive, otherwise stay at the recorded center.
        for (Hit h : HITS) {
            Entity ent = level.getEntity(h.targetId);
            // The strike is centred at 0.6 of the target's height, so a 1.8-block target puts it
            // 1.08 above its feet.
            Vec3 c = (ent != null && ent.isAlive())
                    ? ent.getPosition(partial).add(0, ent.getBbHeight() * 0.6, 0) : h.center;
            float a = (tick - h.born) + partial;
            long seed = h.born * 17L + h.targetId;
            if (h.kind == K.MOON_STRIKE)
                VFXHelper.Firing.moonCut(lay, null, cam, c, h.height, a, seed);
            else
                VFXHelper.Firing.assassinStrike(lay, null, cam, c, h.height, a, seed);
        }
        // Charge auras and armed markers on each living entity.
        for (Map.Entry<Integer, Charge> e : CHARGES.entrySet()) {
            Entity ent = level.getEntity(e.getKey());
            // A missing or dead entity is only skipped here; its entry still lapses by timeout.
            if (ent == null || !ent.isAlive()) continue;
            Charge c = e.getValue();
            VFXHelper.Firing.assassinCharge(lay, null, cam, ent.getPosition(partial), ent.getBbHeight(),
                    c.progress, c.dark, now, e.getKey());
        }
        for (Map.Entry<Integer, Long> e : ARMED.entrySet()) {
            Entity ent = level.getEntity(e.getKey());
            if (ent == null || !ent.isAlive()) continue;
            // The marker fades in over 6 ticks, so 3 ticks after arming the fade is 0.5.
            float fade = Mth.clamp(((tick - e.getValue()) + partial) / 6f, 0f, 1f);
            VFXHelper.Firing.assassinArmed(lay, null, cam, ent.getPosition(partial), ent.getBbHeight(), now, fade);
        }
        for (Burst b : BURSTS) {
            Entity ent = level.getEntity(b.entityId);
            Vec3 feet = (ent != null && ent.isAlive()) ? ent.getPosition(partial) : b.feet;
            VFXHelper.Firing.minusBreakShockwave(lay, null, cam, feet, b.height, (tick - b.born) + partial, b.born * 13L + b.entityId);
        }

        var buffers = VFXHelper.Layers.levelBuffers();
        // Everything is emitted before the single endBatch flush.
        lay.emit(buffers, m);
        VFXHelper.Layers.endBatch(buffers);
    }
}
