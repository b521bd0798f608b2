package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.blackhole.compat.ShaderCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Render types for the VFX geometry, all vertex-built in the batch pass:
 * <ul>
 *   <li>{@link #SHINE} uses the vanilla lightning shader with additive blend.</li>
 *   <li>{@link #DARK}, {@link #GEL_DEPTH}, {@link #GEL}, {@link #HAZE} and
 *   {@link #INK} use the custom fog shader (see {@link #FOG_COLOR_SHADER}).</li>
 *   <li>{@link #VEIL}, {@link #FLARE} and the decals use the emissive
 *   translucent entity shader over a texture.</li>
 * </ul>
 */
public final class VFXRenderTypes extends RenderType {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The custom fog shader; null until it registers. */
    @Nullable
    private static ShaderInstance fogShader;

    /**
     * The VFX colour-and-fog shader. Uses the lightning shader while shader
     * compatibility reports shaders enabled; otherwise the custom fog shader,
     * falling back to {@code position_color} before that shader registers.
     */
    private static final RenderStateShard.ShaderStateShard FOG_COLOR_SHADER =
            new RenderStateShard.ShaderStateShard(() -> ShaderCompat.shadersEnabledCached()
                    ? GameRenderer.getRendertypeLightningShader()
                    : fogShader != null
                            ? fogShader
                            : GameRenderer.getPositionColorShader());

    /** Translucent body, writing colour and depth, no culling. */
    public static final RenderType DARK =
            create("trnightmare_vfx_dark", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(FOG_COLOR_SHADER)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));

    /** Depth-only pass for the gel, no culling and no sorting. */
    public static final RenderType GEL_DEPTH =
            create("trnightmare_vfx_gel_depth", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    1536, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(FOG_COLOR_SHADER)
                            .setWriteMaskState(DEPTH_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));

    /** The gel's body: translucent blend, colour writes only, no culling. */
    public static final RenderType GEL =
            create("trnightmare_vfx_gel", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(FOG_COLOR_SHADER)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));

    /** Haze: translucent blend, colour writes only, no culling. */
    public static final RenderType HAZE =
            create("trnightmare_vfx_haze", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(FOG_COLOR_SHADER)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));

    /** Translucent surface that writes colour and depth, with back-face culling. */
    public static final RenderType INK =
            create("trnightmare_vfx_ink", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(FOG_COLOR_SHADER)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(CULL)
                            .createCompositeState(false));

    /** Self-lit shine: the lightning shader over additive blend, colour writes only. */
    public static final RenderType SHINE =
            create("trnightmare_vfx_shine", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                            .setTransparencyState(LIGHTNING_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));

    /** Emissive facets: blocks atlas with the emissive entity shader, translucent blend. */
    public static final RenderType VEIL =
            create("trnightmare_vfx_veil", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                    1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(false));

    /** Like {@link #VEIL}, but over additive blend. */
    public static final RenderType FLARE =
            create("trnightmare_vfx_flare", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                    1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                            .setTransparencyState(LIGHTNING_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(false));

    /**
     * Decal types, one per texture, memoized so the same RenderType instance
     * is reused for a texture.
     */
    private static final Map<ResourceLocation, RenderType> DECALS = new ConcurrentHashMap<>();

    /**
     * Returns the decal type for a texture and builds it on first use. The name joins namespace
     * and path, with slashes turned into underscores, so trnightmare:vfx/ring.png gives
     * trnightmare_vfx_decal_trnightmare_vfx_ring.png. Decals blend additively like FLARE, but they
     * bind the given texture instead of the blocks atlas.
     */
    public static RenderType decal(ResourceLocation texture) {
        // computeIfAbsent builds at most one type per key, even when callers race. decalTexture
        // depends on this, because it matches by reference.
        return DECALS.computeIfAbsent(texture,
                tex -> create("trnightmare_vfx_decal_" + tex.getNamespace() + "_" + tex.getPath().replace('/', '_'),
                        DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                        1536, false, true,
                        RenderType.CompositeState.builder()
                                .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                                .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                                .setWriteMaskState(COLOR_WRITE)
                                .setCullState(NO_CULL)
                                .setOverlayState(OVERLAY)
                                .createCompositeState(false)));
    }

    /** All memoized decal types. */
    public static Collection<RenderType> decals() {
        // This is a live view of the map, not a copy. Decals created later appear in it, and
        // iterating it while another thread adds a decal does not throw.
        return DECALS.values();
    }

    /**
     * The decal texture behind a memoized render type, matched by identity.
     * Null for non-decal types.
     */
    public static @Nullable ResourceLocation decalTexture(RenderType type) {
        // This is a linear scan that compares by reference. Only instances returned by decal()
        // match; any other RenderType gives null.
        for (var entry : DECALS.entrySet()) {
            if (entry.getValue() == type) return entry.getKey();
        }
        return null;
    }

    /**
     * The subscriber is client-only, so the fog shader is never loaded on a dedicated server.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Shaders {

        private Shaders() {}

        @SubscribeEvent
        public static void registerShaders(RegisterShadersEvent event) {
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("trnightmare", "rendertype_vfx_fog"),
                                DefaultVertexFormat.POSITION_COLOR),
                        shader -> fogShader = shader);
            } catch (IOException exception) {
                // On failure the error is only logged, and fogShader keeps its previous value. If
                // the shader never loaded, the fog types keep drawing with position_color.
                LOGGER.error("Could not register VFX fog shader", exception);
            }
        }
    }

    /**
     * Nothing calls this constructor, so the class is never instantiated. Extending RenderType is
     * what gives the fields above access to its protected shards and create().
     */
    private VFXRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling,
            boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }
}
