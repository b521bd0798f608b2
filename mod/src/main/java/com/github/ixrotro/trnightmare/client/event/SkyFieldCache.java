package com.github.ixrotro.trnightmare.client.event;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Caches the expensive sky-field shader output in a small texture so it can be sampled cheaply.
 *
 * <p>The field is re-rendered into the texture only when the animation time has advanced by at
 * least the refresh interval (or gone backwards); between refreshes the cached texture is reused
 * untouched.
 */
final class SkyFieldCache {

    /** Minimum time between refreshes of the cached field (~30 Hz). */
    private static final float MIN_REFRESH_SECONDS = 1f / 30f;

    private final int width;
    private final int height;

    private TextureTarget target;
    /**
     * NaN compares false with everything, so update checks for it explicitly to force the first
     * render.
     */
    private float lastSeconds = Float.NaN;

    SkyFieldCache(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Re-renders the sky field into the cached target if stale, and returns its colour-texture id.
     *
     * @param fieldShader the sky-field shader instance
     * @param seconds     the animation time in seconds
     */
    int update(ShaderInstance fieldShader, float seconds) {
        if (target == null) {
            // No depth attachment: the field doesn't depth-test. Linear filtering, repeat wrap on S.
            target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            target.setFilterMode(9729);
            RenderSystem.bindTexture(target.getColorTextureId());
            GlStateManager._texParameter(3553, 10242, 10497);
            lastSeconds = Float.NaN;
        }

        boolean stale = Float.isNaN(lastSeconds)
            || seconds < lastSeconds
            || (seconds - lastSeconds) >= MIN_REFRESH_SECONDS;

        if (stale) {
            // With depth, cull and blend off, the quad overwrites every texel no matter its
            // winding or what was there before.
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();

            target.bindWrite(true); // also sets the GL viewport to this target
            fieldShader.safeGetUniform("VoidTime").set(seconds);
            RenderSystem.setShader(() -> fieldShader);

            // full-screen quad in clip space
            BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            // The corners are in clip space with no matrix, so the quad covers the whole target.
            buffer.addVertex(-1f, -1f, 0f);
            buffer.addVertex(1f, -1f, 0f);
            buffer.addVertex(1f, 1f, 0f);
            buffer.addVertex(-1f, 1f, 0f);
            BufferUploader.drawWithShader(buffer.buildOrThrow());

            // This restores the main target and its viewport; without it, later rendering would
            // land in the cache.
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
            lastSeconds = seconds;
        }

        return target.getColorTextureId();
    }

    void release() {
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
        // Forces the next update to create the target again and re-render.
        lastSeconds = Float.NaN;
    }
}
