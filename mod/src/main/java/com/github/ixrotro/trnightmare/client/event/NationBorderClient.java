package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.NationBorderPacket;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Nation-border display client — renders the border edges of the player's own
 * nation chunks and of other chunks ([VFXHelper.Firing#nationBorders]) for a
 * limited time after a [NationBorderPacket] arrives.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class NationBorderClient {

    /**
     * Flat arrays of x0,z0,x1,z1 quads in absolute block coordinates; empty until a packet
     * arrives.
     */
    private static int[] ownEdges = new int[0];
    private static int[] otherEdges = new int[0];
    /** The player's block position when the edges arrived. */
    private static BlockPos origin = BlockPos.ZERO;
    /** Game time the current display started, or -1 when off. */
    private static long shownAt = -1L;

    private NationBorderClient() {}

    public static void handle(NationBorderPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Each packet replaces both edge sets and restarts the 300-tick window.
        ownEdges = edges(packet.own());
        otherEdges = edges(packet.other());
        // Rendering is positioned relative to this block, not the camera.
        origin = mc.player.blockPosition();
        shownAt = mc.level.getGameTime();
    }

    /**
     * The boundary edges of a chunk set: every chunk side whose neighbour is
     * NOT in the same set, as x0,z0,x1,z1 quads in absolute block coordinates.
     */
    private static int[] edges(long[] chunks) {
        Set<Long> set = new HashSet<>();
        for (long c : chunks) set.add(c);
        // Worst case is 4 edges of 4 ints per chunk; the unused tail is trimmed below. One lone
        // chunk yields 4 edges; two adjacent chunks yield 6, as their shared side is skipped in
        // both.
        int[] out = new int[chunks.length * 16];
        int j = 0;
        for (long c : chunks) {
            int cx = ChunkPos.getX(c);
            int cz = ChunkPos.getZ(c);
            // cx << 4 is the chunk's lowest block coordinate: cx = -2 gives x0 = -32 and x1 = -16.
            int x0 = cx << 4, z0 = cz << 4, x1 = x0 + 16, z1 = z0 + 16;
            if (!set.contains(ChunkPos.asLong(cx, cz - 1))) j = put(out, j, x0, z0, x1, z0); // -Z
            if (!set.contains(ChunkPos.asLong(cx, cz + 1))) j = put(out, j, x0, z1, x1, z1); // +Z
            if (!set.contains(ChunkPos.asLong(cx - 1, cz))) j = put(out, j, x0, z0, x0, z1); // -X
            if (!set.contains(ChunkPos.asLong(cx + 1, cz))) j = put(out, j, x1, z0, x1, z1); // +X
        }
        return Arrays.copyOf(out, j);
    }

    private static int put(int[] a, int j, int x0, int z0, int x1, int z1) {
        a[j] = x0; a[j + 1] = z0; a[j + 2] = x1; a[j + 3] = z1;
        return j + 4;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // -1 means no display is active.
        if (shownAt < 0) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            shownAt = -1L;
            return;
        }
        // A negative age means game time went backwards, which also ends the display.
        float age = (level.getGameTime() - shownAt) + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Stop the display once it is out of its 300-tick window.
        if (age < 0 || age > 300.0f) { shownAt = -1L; return; }

        Vec3 camPos = event.getCamera().getPosition();
        // The matrix places the origin block relative to the camera. cam is likewise given
        // relative to origin so both use the same frame.
        Matrix4f world = new Matrix4f().translate(
            (float) (origin.getX() - camPos.x),
            (float) (origin.getY() - camPos.y),
            (float) (origin.getZ() - camPos.z));
        // The camera relative to the origin block.
        Vec3 cam = camPos.subtract(origin.getX(), origin.getY(), origin.getZ());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Other nations' edges are drawn before the own nation's; the two sets differ in colour
        // and the final flag.
        VFXHelper.Firing.nationBorders(layers, world, cam, age, level, origin, otherEdges, 0xC0524A, true);
        VFXHelper.Firing.nationBorders(layers, world, cam, age, level, origin, ownEdges, 0xE2B84A, false);
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
