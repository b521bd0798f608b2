/*
 * Provides the render type for the Asriel wings, backed by a custom shader. registerShaders loads
 * the trnightmare:rendertype_asriel_wings shader with POSITION_TEX vertices and stores it in
 * wingsShader through the registration callback. wings() builds the render type once and caches
 * it; its shader shard reads wingsShader through a supplier at draw time, so the type can be built
 * before the shader loads and still use it later. wingsReady tells callers whether that shader
 * exists yet.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

/** Render types of the Asriel effects: the Hyper Death wings, drawn by their own shader (position + uv). */
public final class AsrielRenderTypes extends RenderType {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null until the registration callback runs, and stays null if loading failed.
     */
    private static ShaderInstance wingsShader;
    /**
     * Built lazily on the first wings() call and reused afterwards.
     */
    private static RenderType wings;

    /** Subclassing RenderType gives access to its protected state shards; never constructed. */
    private AsrielRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                              boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }

    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("trnightmare", "rendertype_asriel_wings"),
                            DefaultVertexFormat.POSITION_TEX),
                    shader -> wingsShader = shader);
        } catch (IOException exception) {
            // The exception is logged rather than rethrown, so shader registration continues and
            // wingsShader simply stays null.
            LOGGER.error("Could not register the Asriel wing shader", exception);
        }
    }

    /** Whether the wing shader has loaded; the wings are not drawn before. */
    public static boolean wingsReady() {
        return wingsShader != null;
    }

    public static RenderType wings() {
        if (wings == null) {
            // Translucent blending with no face culling shows both sides of each wing; COLOR_WRITE
            // writes colour but not depth, and no lightmap is applied.
            RenderType.CompositeState state = RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> wingsShader))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(NO_LIGHTMAP)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false);
            // The format must match the shader's POSITION_TEX; sorting is on so translucent quads
            // are ordered before drawing.
            wings = RenderType.create("trnightmare_asriel_wings", DefaultVertexFormat.POSITION_TEX,
                    VertexFormat.Mode.QUADS, 256, false, true, state);
        }
        return wings;
    }
}
