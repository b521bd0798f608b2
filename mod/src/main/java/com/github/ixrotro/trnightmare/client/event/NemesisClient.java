/*
 * Holds the Nemesis effects sent by the server and draws them each frame. Packets go through
 * handle, which adds, replaces or stops entries in the shared EFFECTS list, stamped with the game
 * time they arrived. The render hook then drops entries past their life, draws channels at their
 * caster and bursts at a fixed point, and writes the whole batch out in one pass.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.NemesisFxPacket;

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
 * Nemesis Covenant animation client — mirrors [NapalmBurstClient]'s structure.
 * Packet kinds: 0 starts a channel effect that follows its caster, 1 stops
 * the caster's channel, 2 plays a one-shot burst.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class NemesisClient {

    /**
     * A burst always lasts 32 ticks; other kinds use the packet's life, floored at 1 tick.
     */
    private record Fx(NemesisFxPacket packet, long born) {
        int life() {
            return packet.kind() == 2 ? 32 : Math.max(1, packet.life());
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    private NemesisClient() {}

    public static void handle(NemesisFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (packet.kind() == 1 || packet.kind() == 0) {
            // A new channel or a stop replaces the caster's running channel.
            EFFECTS.removeIf(fx -> fx.packet.kind() == 0
                && fx.packet.entityId() == packet.entityId());
            // Stop packets only remove, so they are never stored as effects.
            if (packet.kind() == 1) return;
        }
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Clearing here keeps effects from a left world from drawing in the next one.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate(
            (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // now < born catches game time running backwards. For example, an effect born at 100 with
        // life 40 is dropped once now reaches 141.
        EFFECTS.removeIf(stale -> now < stale.born || now - stale.born > stale.life());

        for (Fx fx : EFFECTS) {
            // The partial tick makes the age smooth between game ticks.
            float age = (now - fx.born) + partial;
            NemesisFxPacket p = fx.packet;
            vfx.seed(p.seed());
            if (p.kind() == 0) {
                Entity entity = level.getEntity(p.entityId());
                // Uses the packet's position when the caster is not loaded on this client.
                Vec3 at = entity == null ? p.pos() : entity.getPosition(partial);
                // Channel progress reaches full 10 ticks before the end of its life.
                float progress = Math.min(1.0f, age / Math.max(1.0f, p.life() - 10.0f));
                // For example, life 50 reaches full progress at age 40, while life 5 uses the
                // 1-tick floor and is full at age 1.
                VFXHelper.Firing.nemesisCovenantChannel(vfx.layers(), world, camPos, at, age, p.radius(), progress, p.seed());
            } else if (p.kind() == 2) {
                VFXHelper.Firing.nemesisCovenantBurst(vfx.layers(), world, camPos, p.pos(), age, p.radius(), p.seed());
            }
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        // Emit must come first, so the flush draws this frame's geometry.
        vfx.flush(buffers);
    }
}
