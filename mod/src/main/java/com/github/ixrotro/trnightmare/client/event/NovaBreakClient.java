/*
 * Queues one slash per NovaBreakFxPacket with its spawn tick and a flight time, draws all live
 * slashes after particles in one batch, and overlays a white GUI flash. Each slash runs SWEEP
 * ticks of sweep, then flight ticks of travel to the end point, then LIFE_AFTER_HIT ticks. The
 * render pass removes slashes past that span. The GUI pass reads the same list and weighs the time
 * since impact against the camera's distance from the end point.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.NovaBreakFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders Nova Break slashes from start to end and the white screen flash after each hit.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class NovaBreakClient {
    /**
     * Ticks of sweep before the slash starts flying.
     */
    private static final float SWEEP = 3f;
    /**
     * Ticks a slash stays alive after reaching its end point.
     */
    private static final float LIFE_AFTER_HIT = 24f;

    private record Slash(Vec3 start, Vec3 end, float flight, long seed, long born) {
    }

    private static final List<Slash> SLASHES = new ArrayList<>();

    private NovaBreakClient() {
    }

    public static void add(NovaBreakFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Flight time grows with distance, clamped to 2..5 ticks.
        float flight = Mth.clamp((float) p.start().distanceTo(p.end()) * 0.2f, 2f, 5f);
        SLASHES.add(new Slash(p.start(), p.end(), flight, p.seed(), level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (SLASHES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) { SLASHES.clear(); return; }

        long now = level.getGameTime();
        // With flight 3 a slash is dropped once more than 3 + 3 + 24 = 30 ticks have passed; a
        // born tick in the future is also dropped.
        SLASHES.removeIf(s -> now < s.born()
                || (now - s.born()) > (SWEEP + s.flight() + LIFE_AFTER_HIT));
        if (SLASHES.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        // This matrix only subtracts the camera position, so slash points are passed in world
        // coordinates.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x,
                (float) -camPos.y, (float) -camPos.z);

        VFXHelper.Layers l = new VFXHelper.Layers();
        for (Slash s : SLASHES) {
            VFXHelper.Firing.novaBreak(l, world, camPos, s.start(), s.end(),
                    (now - s.born()) + partial, SWEEP, s.flight(), s.seed());
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        l.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /**
     * Fills the screen with a white flash after a hit, strongest for the nearest impact.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Pruning happens only in the render pass, so this reads whatever that pass left in the
        // list.
        if (SLASHES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        float white = 0f;
        for (Slash slash : SLASHES) {
            // Ticks since impact, negative while the slash is still sweeping or flying.
            float after = (now - slash.born()) + partial - SWEEP - slash.flight();
            double distance = eye.distanceTo(slash.end());
            // Takes the strongest single flash rather than summing overlapping ones.
            white = Math.max(white, VFXHelper.Firing.novaBreakWhiteout(after, distance));
        }
        if (white <= 0.01f) return;

        // A white value of 1 maps to alpha 235 and 0.5 to 117; the clamp only matters for values
        // above about 1.085.
        int alpha = Mth.clamp((int) (white * 235), 0, 255);
        // Alpha goes in the top byte of the ARGB colour, and the low three bytes hold a fixed RGB.
        int color = (alpha << 24) | 0x00FFFCEB;
        event.getGuiGraphics().fill(0, 0, event.getGuiGraphics().guiWidth(),
                event.getGuiGraphics().guiHeight(), color);
    }
}
