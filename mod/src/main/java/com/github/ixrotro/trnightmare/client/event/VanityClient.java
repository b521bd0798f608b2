package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.VanityFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders Vanity's realm effects client-side from synced {@link VanityFxPacket}s.
 *
 * <p>Each effect is keyed to its target <em>entity</em>: every frame it takes the
 * entity's current feet position and height, so the effect follows the entity. All
 * effects are drawn through one {@code VFXBuilder} flushed after particles. Effects
 * are culled once their lifetime elapses.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class VanityClient {
    /** One tracked effect. */
    private static final class Fx {
        /**
         * feet stays null until the target entity is first seen.
         */
        final VanityFxPacket packet;
        final long born;
        Vec3 feet;
        /**
         * Starts from the packet size, never below 0.5. Only collapse keeps this value; other
         * kinds overwrite it with the entity's height.
         */
        float height;

        Fx(VanityFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            this.height = Math.max(0.5f, packet.size());
        }

        /**
         * Lifetime in game ticks. Kinds 5, 6 and 8 use the packet's life when it exceeds 1,
         * otherwise a fixed default. Unlisted kinds last at least 1 tick.
         */
        int life() {
            return switch (packet.kind()) {
                case 1 -> 30; // pushback
                case 2 -> 24; // backfire
                case 3 -> 20; // purge
                case 5 -> packet.life() > 1 ? packet.life() : 30; // radiant
                case 6 -> packet.life() > 1 ? packet.life() : 16; // reflect / mirror-throne
                case 7 -> 20; // corrupt
                case 8 -> packet.life() > 1 ? packet.life() : 60; // collapse
                case 9 -> 30; // manifest
                default -> Math.max(1, packet.life()); // injection and other kinds
            };
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    private VanityClient() {}

    public static void handle(VanityFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Clear: stop any persistent ring for this entity, then done (no fx spawned).
        if (packet.kind() == 4) {
            EFFECTS.removeIf(f -> f.packet.kind() == 0 && f.packet.entityId() == packet.entityId());
            return;
        }
        // A new persistent ring replaces that entity's previous one.
        if (packet.kind() == 0) {
            EFFECTS.removeIf(f -> f.packet.kind() == 0 && f.packet.entityId() == packet.entityId());
        }
        // A mirror-throne ring likewise replaces that entity's previous one.
        if (packet.kind() == 6 && packet.life() > 1) {
            EFFECTS.removeIf(f -> f.packet.kind() == 6 && f.packet.life() > 1
                    && f.packet.entityId() == packet.entityId());
        }
        // born is the game time at receipt, and age and culling are measured from it.
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, every tracked effect is dropped.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Cull expired effects first.
        EFFECTS.removeIf(f -> now < f.born || now - f.born > f.life());

        for (Fx fx : EFFECTS) {
            Entity entity = level.getEntity(fx.packet.entityId());
            // Collapse latches the position where it first sees the entity and stays put;
            // all other kinds follow the entity each frame.
            boolean collapse = fx.packet.kind() == 8;
            // Collapse takes the position only on the first frame its entity is found. Every other
            // kind re-reads it each frame.
            if (entity != null && (!collapse || fx.feet == null)) {
                fx.feet = entity.getPosition(partial);
                if (!collapse) {
                    fx.height = entity.getBbHeight(); // non-collapse fx track the entity's height
                }
            }
            if (fx.feet == null) {
                // Such effects are kept, undrawn, until their lifetime culls them.
                continue; // entity not seen yet
            }
            // Age in ticks, including the partial tick. For example, 5 whole ticks and 0.4 partial
            // gives 5.4.
            float age = (now - fx.born) + partial;
            float height = fx.height;
            // The chest anchor sits at 55% of the height. For example, a height of 1.8 gives 0.99
            // above the feet.
            Vec3 chest = fx.feet.add(0, height * 0.55, 0);
            // Reseeding per effect keeps each effect's randomness the same from frame to frame.
            vfx.seed(fx.packet.seed());
            switch (fx.packet.kind()) {
                case 0 ->
                    vfx.effects().vanityInjection(fx.feet, height, age, fx.life());
                case 3 ->
                    vfx.effects().vanityPurge(fx.feet, height, age);
                case 1 ->
                    vfx.effects().vanityPushback(chest, age, height);
                case 2 ->
                    vfx.effects().vanityBackfire(chest, age, height);
                case 5 ->
                    vfx.effects().vanityRadiant(fx.feet, height, age, fx.life());
                case 6 -> {
                    if (fx.packet.life() > 1) {
                        // Mirror-throne ring when the packet carries a lifetime; otherwise a
                        // one-shot reflect.
                        vfx.effects().vanityMirrorThrone(fx.feet, height, age, fx.life());
                    } else {
                        vfx.effects().vanityReflect(chest, age, height);
                    }
                }
                case 7 ->
                    vfx.effects().vanityCorrupt(chest, age, height);
                case 8 ->
                    vfx.effects().vanityCollapse(fx.feet, fx.packet.size(), age, fx.life());
                case 9 ->
                    vfx.effects().vanityManifest(fx.feet, height, age);
                default -> { /* unknown kind: ignore */ }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
