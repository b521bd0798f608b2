/*
 * Shows the leader work zones from the latest server packet for 200 ticks. handle swaps in the new
 * zone list and stamps its game time; each AFTER_PARTICLES pass ages the preview from that stamp
 * and draws every zone through VFXHelper.Firing.leaderWorkZone in a frame centred on that zone,
 * then ends one batch for all zones. An empty list or a missing level stops drawing.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.LeaderZonePreviewPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client preview of the leader work zones sent by the server. Each packet
 * replaces the whole set; the preview is drawn through the shared VFX renderer.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class LeaderZoneClient {
    private static List<LeaderZonePreviewPacket.Zone> zones = List.of();
    /**
     * -1 until the first packet; never read then, since the zone list is still empty.
     */
    private static long shownAt = -1L;

    private LeaderZoneClient() {}

    public static void handle(LeaderZonePreviewPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The copy keeps later changes to the packet's list out of the preview.
        zones = List.copyOf(p.zones());
        shownAt = level.getGameTime();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || zones.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            zones = List.of();
            return;
        }
        // Negative when game time moved back since the packet; the check below then clears the
        // preview as well.
        float age = level.getGameTime() - shownAt
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        /* The preview expires 200 ticks after it was shown. */
        if (age < 0f || age > 200f) {
            zones = List.of();
            return;
        }
        Vec3 camPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        for (LeaderZonePreviewPacket.Zone z : zones) {
            BlockPos c = z.center();
            /* Zone-local frame: geometry is drawn relative to the zone center. */
            Matrix4f m = new Matrix4f().translate(
                    (float) (c.getX() - camPos.x), (float) (c.getY() - camPos.y),
                    (float) (c.getZ() - camPos.z));
            // Camera expressed in the same zone-local frame as m.
            Vec3 cam = camPos.subtract(c.getX(), c.getY(), c.getZ());
            // Stockpile as an offset from the center; e.g. center (100, 64, -20) and stockpile
            // (104, 64, -18) give (4, 0, 2).
            BlockPos stock = z.stockpile() == null ? null : z.stockpile().subtract(c);
            // A fresh Layers per zone, since each zone is emitted with its own matrix into the
            // shared buffers.
            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.leaderWorkZone(layers, m, cam, age, level, c,
                    z.halfSize(), z.group(), z.selected(), stock);
            layers.emit(buffers, m);
        }
        VFXHelper.Layers.endBatch(buffers);
    }
}
