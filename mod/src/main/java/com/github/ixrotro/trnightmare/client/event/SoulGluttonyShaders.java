/*
 * Registers two shaders on the mod event bus and builds translucent entity render types around
 * them, one per texture. Each shader is stored in a static field by its registration callback. The
 * render types read that field through a supplier each time they are set up, so a render type made
 * before registration still picks up the shader later. On every setup, the shader's `GluttonyTime`
 * uniform receives the seconds elapsed since `START_NANOS`, wrapped to an hour. The class extends
 * `RenderType` so that its protected state shards and `create` are in reach.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

/** Client-only shader and render-type registrar for Soul Gluttony. */
public final class SoulGluttonyShaders extends RenderType {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Zero point of the `GluttonyTime` uniform, taken when the class loads.
     */
    private static final long START_NANOS = System.nanoTime();
    /**
     * Stays null until the shader registration callback runs; the shader state then returns null.
     */
    private static ShaderInstance nebulaShader;
    private static ShaderInstance eyesShader;

    /**
     * `Util.memoize` builds one render type per texture location and returns that same instance on
     * later calls.
     */
    private static final Function<ResourceLocation, RenderType> NEBULA = Util.memoize(texture -> create(
            "trnightmare_soul_gluttony_nebula", texture, () -> nebulaShader));
    private static final Function<ResourceLocation, RenderType> EYES = Util.memoize(texture -> create(
            "trnightmare_soul_gluttony_eyes", texture, () -> eyesShader));

    private SoulGluttonyShaders(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }

    /**
     * Must be given the mod event bus, otherwise `registerShaders` never runs and both shader
     * fields stay null.
     */
    public static void registerModBus(IEventBus modBus) {
        modBus.addListener(SoulGluttonyShaders::registerShaders);
    }

    private static void registerShaders(RegisterShadersEvent event) {
        // Both shaders are in one try block, so an IOException from the first skips the second;
        // either failure is only logged.
        try {
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("trnightmare", "rendertype_soul_gluttony_nebula"),
                            DefaultVertexFormat.NEW_ENTITY),
                    shader -> nebulaShader = shader);
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("trnightmare", "rendertype_soul_gluttony_eyes"),
                            DefaultVertexFormat.NEW_ENTITY),
                    shader -> eyesShader = shader);
        } catch (IOException exception) {
            LOGGER.error("Could not register Soul Gluttony shaders", exception);
        }
    }

    public static RenderType nebula(ResourceLocation texture) {
        return NEBULA.apply(texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return EYES.apply(texture);
    }

    /**
     * The supplier wrapped in the shader shard runs at render-type setup, so the time uniform is
     * refreshed every time this type is drawn.
     */
    private static RenderType create(String name, ResourceLocation texture, Supplier<ShaderInstance> shader) {
        RenderStateShard.ShaderStateShard shaderState = new RenderStateShard.ShaderStateShard(() -> {
            ShaderInstance instance = shader.get();
            if (instance != null) {
                long elapsed = System.nanoTime() - START_NANOS;
                // Whole seconds modulo 3600, plus the sub-second fraction. For example,
                // 3,725,500,000,000 ns gives 3725 % 3600 = 125, plus 0.5, so 125.5. Wrapping keeps
                // the float small enough to keep fine resolution.
                float seconds = (elapsed / 1_000_000_000L % 3600L) + (elapsed % 1_000_000_000L) / 1_000_000_000.0F;
                instance.safeGetUniform("GluttonyTime").set(seconds);
            }
            return instance;
        });
        // Translucent blending, both faces drawn, no lightmap or overlay, color and depth written,
        // and a texture without blur or mipmaps.
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(shaderState)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(NO_LIGHTMAP)
                .setOverlayState(NO_OVERLAY)
                .setWriteMaskState(COLOR_DEPTH_WRITE)
                .createCompositeState(false);
        // Uses the NEW_ENTITY format and quads, a 256-byte buffer, and the crumbling and
        // sort-on-upload flags set.
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true, state);
    }
}
