package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.SpiritMagicFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders spirit magic's ice-entomb effect ({@link SpiritMagicFxPacket}) on the
 * client, timed by the game clock:
 *
 * <ul>
 *   <li><b>flight</b> (0 → duration): an ice funnel runs from the start point
 *       toward the target's center;
 *   <li><b>collapse</b> (duration → +6): the funnel closes in on the target
 *       while the ice collapses around its body;
 *   <li><b>linger</b>: the ice encasement, fading out over the final 6 ticks.
 * </ul>
 *
 * The target's position and box are tracked live, keeping the last seen values
 * if it disappears mid-effect.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SpiritMagicClient {

    private SpiritMagicClient() {}

    /**
     * Every entomb effect uses the first GLACIER_ICE palette, whatever the caster.
     */
    private static final int[] ICE = VFXHelper.Colors.GLACIER_ICE[0];

    private static final class Fx {
        final SpiritMagicFxPacket packet;
        final long born;
        Vec3 lastTarget;
        float lastHeight = 1.8f;
        float lastWidth = 0.6f;

        Fx(SpiritMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }

        /** travel + collapse + linger */
        float life() {
            // For example, duration 20 and linger 30 give 20 + 6 + 30 = 56 ticks of life.
            return packet.duration() + 6 + packet.linger();
        }
    }

    private static final List<Fx> FX = new ArrayList<>();

    public static void handle(SpiritMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // The effect is stamped with the current game time. With no level loaded, the packet is
        // dropped.
        if (level != null) FX.add(new Fx(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, pending effects are discarded so they cannot play in the next world.
            FX.clear();
            return;
        }
        if (FX.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Drops effects past their life, and effects born after now, which only happens when game
        // time has gone backwards.
        FX.removeIf(fx -> now < fx.born || now - fx.born > fx.life());

        for (Fx fx : FX) {
            // Adding the partial tick keeps motion smooth between game ticks.
            float t = (now - fx.born) + partial;
            VFXBuilder.Effects scope = vfx.time(t).seed(fx.packet.seed()).effects();

            // Track the target's live position and box; keep the last values when gone.
            Entity target = level.getEntity(fx.packet.targetId());
            if (target != null) {
                fx.lastTarget = target.getPosition(partial);
                fx.lastHeight = target.getBbHeight();
                fx.lastWidth = target.getBbWidth();
            }
            if (fx.lastTarget == null) continue; // untracked from the start: nothing to draw
            Vec3 feet = fx.lastTarget;
            Vec3 center = feet.add(0, fx.lastHeight * 0.5, 0);

            int travel = fx.packet.duration();
            float collapseEnd = travel + 6;
            if (t < travel) {
                // Here t is at least 0, so t < travel only holds when travel > 0 and this division
                // never divides by zero.
                float k = t / travel;
                // The funnel head eases toward the target's current center.
                Vec3 head = fx.packet.start().lerp(center, 0.35f * k + 0.65f * k * k);
                scope.iceFunnel(fx.packet.start(), head, 1.0f, ICE);
            } else if (t < collapseEnd) {
                // k runs 0 to 1 over the 6 collapse ticks. The funnel's tail catches up to the
                // center while its width shrinks to 0.
                float k = (t - travel) / 6.0f;
                scope.iceFunnel(fx.packet.start().lerp(center, k), center, 1.0f - k, ICE)
                        .iceCollapse(center, fx.lastHeight, fx.lastWidth, k, ICE);
            } else {
                float age = t - collapseEnd;
                // Alpha stays 1 until linger - 6 ticks and reaches 0 at linger. With linger 20 it
                // is fully opaque until age 14 and gone at age 20.
                float alpha = 1.0f - VFXHelper.MathHelper.smoothstep(fx.packet.linger() - 6.0f, fx.packet.linger(), age);
                scope.iceEncasement(feet, age, fx.lastHeight, fx.lastWidth, Mth.clamp(alpha, 0.0f, 1.0f), ICE);
            }
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // All live effects share one builder and are emitted and flushed once per frame.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
