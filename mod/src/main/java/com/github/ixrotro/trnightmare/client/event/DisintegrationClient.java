/*
 * Keeps client-side state for disintegration spell visuals and draws it each frame. handle() turns
 * each DisintegrationFxPacket into casts, pillar info or dissolves, keyed by entity id and stamped
 * with the level's game time. onClientTick ends casts that stop being refreshed and prunes old
 * entries. onRenderLevel draws cast seals, links between nearby mode-2 casts and dissolves into
 * one Layers batch after particles. pillarInfo lets other client code read the latest pillar data.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Firing;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Layers;
import com.github.ixrotro.trnightmare.network.play2client.DisintegrationFxPacket;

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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DisintegrationClient {

    /**
     * A cast with no kind-0 packet for more than this many ticks is ended in onClientTick as not
     * fired.
     */
    private static final long CAST_TIMEOUT = 15;
    /**
     * Pillar info is dropped only once its entity is gone from the level and its last packet is
     * older than this.
     */
    private static final long PILLAR_INFO_TIMEOUT = 60;
    /**
     * Ended casts are kept this many ticks so the seal can play its end animation from endAge.
     */
    private static final float END_LIFE = 12f;

    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    private static final Map<Integer, PillarInfo> PILLARS = new HashMap<>();
    private static final List<Dissolve> DISSOLVES = new ArrayList<>();

    /**
     * start is the tick casting began, castTicks is the divisor for progress and is at least 1,
     * and endedAt stays -1 while the cast is active.
     */
    private static final class Cast {
        long start;
        int castTicks = 1;
        int mode;
        long lastSeen;
        long endedAt = -1;
        boolean fired;
        Vec3 facing;
    }

    /**
     * variant and power are both unpacked from packet.a(); casters holds the three ids from b, c
     * and d.
     */
    public record PillarInfo(int variant, float power, int[] casters, long lastSeen) {}

    /**
     * height and width arrive in hundredths of a block; seed is the packet's entity id.
     */
    private record Dissolve(Vec3 feet, float height, float width, long born, long seed, int casterId) {}

    @Nullable
    public static PillarInfo pillarInfo(int entityId) {
        return PILLARS.get(entityId);
    }

    private DisintegrationClient() {}

    /**
     * Every timestamp here is the level game time, which onClientTick and onRenderLevel compare
     * against.
     */
    public static void handle(DisintegrationFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            // An active cast is refreshed in place, but one that has already ended is replaced, so
            // a new cast never inherits an old end state. Start is backdated by a(): now 500 and a
            // 20 give start 480.
            case 0 -> {
                Cast cast = CASTS.get(packet.entityId());
                if (cast == null || cast.endedAt >= 0) {
                    cast = new Cast();
                    CASTS.put(packet.entityId(), cast);
                }
                cast.start = now - Math.max(0, packet.a());
                cast.castTicks = Math.max(1, packet.b());
                cast.mode = packet.c();
                cast.lastSeen = now;
                // Facing is taken only once, so the seal keeps its first direction; it falls back
                // to +Z when the caster is not loaded.
                if (cast.facing == null) {
                    var caster = level.getEntity(packet.entityId());
                    cast.facing = caster == null ? new Vec3(0, 0, 1) : caster.getViewVector(1f);
                }
            }
            case 1 -> {
                Cast cast = CASTS.get(packet.entityId());
                // Only an active cast is ended, so a repeated end packet cannot change endedAt or
                // fired.
                if (cast != null && cast.endedAt < 0) {
                    cast.endedAt = now;
                    cast.fired = packet.a() == 1;
                }
            }
            // a() of 250 gives a height of 2.5 blocks.
            case 2 -> DISSOLVES.add(new Dissolve(packet.pos(), packet.a() / 100f, packet.b() / 100f,
                    now, packet.entityId(), packet.c()));
            case 3 -> PILLARS.put(packet.entityId(), new PillarInfo(
                    DisintegrationFxPacket.pillarVariant(packet.a()),
                    DisintegrationFxPacket.pillarPower(packet.a()),
                    new int[]{packet.b(), packet.c(), packet.d()}, now));
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, all state is cleared so nothing carries into the next world.
        if (level == null) {
            CASTS.clear();
            PILLARS.clear();
            DISSOLVES.clear();
            return;
        }
        long now = level.getGameTime();
        for (var c : CASTS.values()) {
            if (c.endedAt < 0 && now - c.lastSeen > CAST_TIMEOUT) {
                c.endedAt = now;
                c.fired = false;
            }
        }
        // A cast ended at tick 100 is removed at tick 113. A start after the current time means
        // game time went back, so that cast is dropped too.
        CASTS.values().removeIf(c -> (c.endedAt >= 0 && now - c.endedAt > END_LIFE)
                || now < c.start);
        PILLARS.entrySet().removeIf(e -> level.getEntity(e.getKey()) == null
                && now - e.getValue().lastSeen() > PILLAR_INFO_TIMEOUT);
        // Dissolves last 34 ticks; a birth after the current time is dropped as stale.
        DISSOLVES.removeIf(d -> now - d.born() > 34 || now < d.born());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (CASTS.isEmpty() && DISSOLVES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long tick = level.getGameTime();
        float now = tick + partial;
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f m = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        Layers layers = new Layers();

        List<Entity> trinity = new ArrayList<>();
        List<Boolean> trinityReady = new ArrayList<>();
        for (var entry : CASTS.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            if (caster == null) continue;
            Cast c = entry.getValue();
            // Progress is not capped: start 480, castTicks 40, tick 500, partial 0.5 give 20.5 /
            // 40 ≈ 0.51, and it passes 1 once charged.
            float progress = ((tick - c.start) + partial) / c.castTicks;
            // endAge stays -1 while the cast is active, which the seal reads as not ended.
            float endAge = c.endedAt < 0 ? -1f : (tick - c.endedAt) + partial;
            boolean firstPerson = caster == mc.getCameraEntity() && !event.getCamera().isDetached();
            Firing.disintegrationCastSeal(layers, null, cam, caster.getPosition(partial),
                    c.facing, now, progress, c.mode, endAge, c.fired, firstPerson,
                    SpellCosmeticsClient.disintegration(caster.getId()));
            // Mode 2 casts still in progress get linked to each other.
            if (c.mode == 2 && c.endedAt < 0) {
                // trinity and trinityReady are parallel lists, so index i in one matches index i
                // in the other.
                trinity.add(caster);
                trinityReady.add(progress >= 1f);
            }
        }
        // Each unordered pair is visited once. Pairs over 24 blocks apart are skipped, and a link
        // counts as ready only when both casts have reached full progress.
        for (int i = 0; i < trinity.size(); i++) {
            for (int j = i + 1; j < trinity.size(); j++) {
                Entity a = trinity.get(i);
                Entity b = trinity.get(j);
                if (a.distanceTo(b) > 24.0) continue;
                // Links join points at 60% of each caster's bounding-box height.
                Vec3 ca = a.getPosition(partial).add(0, a.getBbHeight() * 0.6, 0);
                Vec3 cb = b.getPosition(partial).add(0, b.getBbHeight() * 0.6, 0);
                Firing.disintegrationTrinityLink(layers, null, cam, ca, cb, now,
                        trinityReady.get(i) && trinityReady.get(j),
                        SpellCosmeticsClient.disintegration(a.getId()));
            }
        }
        for (Dissolve d : DISSOLVES) {
            Firing.disintegrationDissolve(layers, null, cam, d.feet(), d.height(), d.width(),
                    (tick - d.born()) + partial, d.seed(),
                    SpellCosmeticsClient.disintegration(d.casterId()));
        }

        // All layers are emitted in one batch with the camera-relative matrix, then the batch is
        // ended.
        MultiBufferSource.BufferSource buffers = Layers.levelBuffers();
        layers.emit(buffers, m);
        Layers.endBatch(buffers);
    }
}
