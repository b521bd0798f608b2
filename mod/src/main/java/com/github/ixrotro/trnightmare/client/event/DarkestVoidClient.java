/*
 * Draws each live Darkest Void black hole in the client level after particles, skipping holes
 * outside the view. One VFXBuilder gathers every visible hole, each with its own seed, age and
 * fade-in, and is emitted and flushed once at the end. No state is kept between frames.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.DarkestVoidBlackHoleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders the Darkest Void black hole entities each frame at AFTER_PARTICLES,
 * skipping those outside the view frustum, and flushes the batch immediately.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DarkestVoidClient {

    /**
     * Alpha is age / FADE_TICKS clamped to 0..1: age 1.5 gives 0.5, and from age 3 the hole is
     * fully opaque.
     */
    private static final float FADE_TICKS = 3;

    private DarkestVoidClient() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();

        Matrix4f world = null;
        VFXBuilder vfx = null;
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof DarkestVoidBlackHoleEntity hole) || !hole.isAlive()) continue;

            float radius = hole.getSize();
            float reach = hole.getEffectSize();
            // The box grows by the larger of 2.4 × effect size and 4.5 × radius so the effect is
            // not culled while its edge is still on screen. Radius 1 and reach 2 give max(4.8,
            // 4.5) = 4.8 blocks.
            if (!frustum.isVisible(hole.getBoundingBox().inflate(Math.max(reach * 2.4, radius * 4.5)))) {
                continue;
            }

            // Built lazily so frames without a visible hole do no work.
            if (vfx == null) {
                // Translating by the negated camera position makes world coordinates
                // camera-relative.
                world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
                vfx = VFXBuilder.create().matrix(world).camera(camPos);
            }
            float age = hole.tickCount + partial;
            // The seed comes from the entity id, so each hole keeps the same pattern from frame to
            // frame.
            vfx.time(level.getGameTime() + partial)
                    .seed(hole.getId() * 131L)
                    .effects().darkestVoid(hole.getPosition(partial), age, radius, reach,
                            Mth.clamp(age / FADE_TICKS, 0, 1));
        }

        // world and vfx are set together, so both are non-null here only if a hole passed the
        // checks.
        if (vfx != null) {
            MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
            vfx.emit(buffers, world);
            vfx.flush(buffers);
        }
    }
}
