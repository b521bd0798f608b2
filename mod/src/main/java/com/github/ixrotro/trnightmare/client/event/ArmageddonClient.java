/*
 * Replays the Armageddon visuals the server sends. handle turns each packet into one of two
 * records, both stamped with the local game time: a per-caster channel keyed by entity id, or a
 * one-shot descent. The client tick ends channels that stop being refreshed, then drops ended
 * channels after 16 ticks and descents after 36; it empties both collections while no level is
 * loaded. After particles, the render pass draws one circle per caster still present in the level
 * and every live descent into one layer set, then emits it in a single batch.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ArmageddonFxPacket;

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

import org.joml.Matrix4f;

/**
 * Client renderer for the Armageddon circle: tracks each caster's channel (progress, completion or
 * cancel) and draws the circle, and plays the descents. State is replicated by {@link ArmageddonFxPacket}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ArmageddonClient {

    /** A channel not refreshed by a packet for this many ticks is ended as not completed. */
    private static final long CHANNEL_TIMEOUT = 25;
    private static final float CIRCLE_RADIUS = 4.5f;

    /**
     * Keyed by caster entity id, so a caster has at most one channel at a time.
     */
    private static final Map<Integer, Channel> CHANNELS = new HashMap<>();
    private static final List<Descent> DESCENTS = new ArrayList<>();

    private ArmageddonClient() {
    }

    /** One casting circle, from its start until its end flash finishes. */
    private static final class Channel {
        /**
         * Back-dated by the elapsed ticks the packet reports, so a packet that arrives mid-channel
         * still gives the right progress.
         */
        long start;
        /**
         * Ticks needed for full progress. It is kept at least 1, so the render-side division never
         * divides by zero.
         */
        int required = 1;
        long lastSeen;
        /**
         * -1 while the channel runs; otherwise the tick it ended on.
         */
        long endedAt = -1;
        boolean completed;
        Vec3 facing;
    }

    private record Descent(Vec3 ground, float height, long born, long seed) {
    }

    public static void handle(ArmageddonFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (p.kind()) {
            case 0 -> {
                // (Re)start the channel; an already ended one is replaced by a fresh one.
                Channel c = CHANNELS.get(p.entityId());
                // A start packet for a caster whose channel has already ended replaces that
                // channel with a fresh one, while its end flash may still be showing.
                if (c == null || c.endedAt >= 0) {
                    c = new Channel();
                    CHANNELS.put(p.entityId(), c);
                }
                // With a=30 received at tick 500, start becomes 470. A negative a counts as 0.
                c.start = now - Math.max(0, p.a());
                c.required = Math.max(1, p.b());
                c.lastSeen = now;
                // Facing is captured once per channel, so refresh packets never turn the circle.
                // If the caster isn't loaded, it faces +Z.
                if (c.facing == null) {
                    Entity caster = level.getEntity(p.entityId());
                    c.facing = caster == null ? new Vec3(0, 0, 1) : caster.getViewVector(1f);
                }
            }
            case 1 -> {
                Channel c = CHANNELS.get(p.entityId());
                // Only the first end packet counts. An end packet for an unknown or already ended
                // channel changes nothing.
                if (c != null && c.endedAt < 0) {
                    c.endedAt = now;
                    c.completed = p.a() == 1;
                }
            }
            // Height arrives in hundredths, so a=250 gives 2.5 blocks. The entity id field serves
            // as the descent's seed.
            case 2 ->
                    DESCENTS.add(new Descent(new Vec3(p.x(), p.y(), p.z()),
                            p.a() / 100f, now, p.entityId()));
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            CHANNELS.clear();
            DESCENTS.clear();
            return;
        }
        long now = level.getGameTime();
        // a channel that stopped receiving packets ends on its own after a grace period
        for (Channel c : CHANNELS.values()) {
            // With lastSeen 100, the channel ends at tick 126, the first tick where the gap
            // exceeds 25.
            if (c.endedAt < 0 && now - c.lastSeen > CHANNEL_TIMEOUT) {
                c.endedAt = now;
                c.completed = false;
            }
        }
        // Ended channels linger 16 ticks for their end flash. The now < endedAt test also drops
        // entries if the level's game time goes backwards.
        CHANNELS.values().removeIf(c -> c.endedAt >= 0
                && (now - c.endedAt > 16f || now < c.endedAt));
        DESCENTS.removeIf(d -> now - d.born() > 36f || now < d.born());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (CHANNELS.isEmpty() && DESCENTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long gameTime = level.getGameTime();
        float now = gameTime + partial;
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camera.x, (float) -camera.y, (float) -camera.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        for (Map.Entry<Integer, Channel> entry : CHANNELS.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            // The channel stays stored but is not drawn while its caster isn't in the level.
            if (caster == null) {
                continue;
            }
            Channel c = entry.getValue();
            // Not clamped, so progress can pass 1. Example: start 80, required 40 and gameTime 100
            // with partial 0.5 give 20.5 / 40 = 0.5125.
            float progress = ((gameTime - c.start) + partial) / c.required;
            // -1 tells the circle recipe the channel is still running.
            float endAge = c.endedAt < 0 ? -1f : (gameTime - c.endedAt) + partial;
            VFXHelper.Firing.armageddonCircle(layers, null, camera, caster.getPosition(partial),
                    c.facing, now, progress, endAge, c.completed, CIRCLE_RADIUS);
        }
        for (Descent d : DESCENTS) {
            VFXHelper.Firing.armageddonDescent(layers, null, camera, d.ground(),
                    (gameTime - d.born()) + partial, d.height(), d.seed());
        }
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
