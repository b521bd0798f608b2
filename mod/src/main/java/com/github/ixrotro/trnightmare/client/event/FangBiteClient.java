/*
 * Queues a bite effect for each packet that arrives and redraws every queued bite once per frame,
 * after particles render. handle stamps each packet with the level's game time. The render handler
 * then drops bites more than 22 ticks old and updates each bite's center and size from its target
 * while the target is loaded. It passes the age in ticks plus the partial tick to one effect
 * builder, which is emitted at the end of the pass. Both methods share the static BITES list.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.FangBiteFxPacket;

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
 * Client side of the fang bite: draws the bite effect for each
 * {@link FangBiteFxPacket} received.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FangBiteClient {
    /**
     * Mutable per-bite state. center stays null until the target has been seen once, so a bite
     * whose target is never loaded is skipped until it expires. size starts at 1.6 but is
     * overwritten on every frame the target is present.
     */
    private static final class Bite {
        final FangBiteFxPacket packet;
        final long born;
        Vec3 center;
        float size = 1.6F;

        Bite(FangBiteFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }

    private static final List<Bite> BITES = new ArrayList<>();

    private FangBiteClient() {
    }

    public static void handle(FangBiteFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Without a level there is no clock to stamp the birth time, so the packet is dropped.
            BITES.add(new Bite(packet, level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Clearing when no level is present discards bites left over from a world that was
            // exited.
            BITES.clear();
            return;
        }
        if (BITES.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();

        // Translating by the negated camera position makes the world coordinates given to the
        // builder camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        // A bite lives for ages 0 through 22 ticks, and one born in the future is also dropped.
        // For example, born 100 and now 123 gives 23 > 22, so it is removed.
        BITES.removeIf(bite -> now < bite.born || now - bite.born > 22.0F);
        for (Bite bite : BITES) {
            // Follow the target while it is loaded; otherwise keep the last
            // known center and size.
            Entity target = level.getEntity(bite.packet.targetId());
            if (target != null) {
                // Center sits at 78% of the bounding box height above the interpolated feet
                // position.
                bite.center = target.getPosition(partial).add(0.0D, target.getBbHeight() * 0.78D, 0.0D);
                // Size is the larger of 0.6 × height and 1.4 × width, times the packet scale. For
                // example, height 1.8 and width 0.6 give max(1.08, 0.84) = 1.08 at scale 1.
                bite.size = Math.max(target.getBbHeight() * 0.6F, target.getBbWidth() * 1.4F) * bite.packet.scale();
            }
            if (bite.center == null) {
                continue;
            }
            // floorMod keeps the palette index in range for negative or oversized styles. For
            // example, style -1 with four palettes picks index 3.
            int[] palette = VFXHelper.Colors.FANG_BITE[Math.floorMod(bite.packet.style(), VFXHelper.Colors.FANG_BITE.length)];
            vfx.seed(bite.packet.seed())
                    .effects()
                    .fangBite(bite.center, (now - bite.born) + partial, bite.size, palette);
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
