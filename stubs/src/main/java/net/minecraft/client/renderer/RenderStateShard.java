// Stand-in for Minecraft's RenderStateShard: named render states that keep their setup; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    protected Runnable setupState, clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) { this.name = name; this.setupState = setupState; this.clearState = clearState; }
    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }
    public String toString() { return name; }

    /**
     * Each constant below runs this no-op on setup and clear, so applying them changes no render
     * state, unlike Minecraft, where they set blending, culling, depth and other GL state.
     */
    private static final Runnable NONE = () -> {};
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", NONE, NONE);
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", NONE, NONE);
    protected static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard(GameRenderer::getRendertypeLightningShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentEmissiveShader);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    protected static final LayeringStateShard POLYGON_OFFSET_LAYERING = new LayeringStateShard("polygon_offset_layering", NONE, NONE);

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;
        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) { super(name, setup, clear); this.enabled = enabled; }
    }
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;
        /**
         * Setup does nothing here, while Minecraft's shader shard installs the supplied shader
         * when it is set up.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", NONE, NONE); this.shader = Optional.of(shader); }
        public ShaderStateShard() { super("shader", NONE, NONE); this.shader = Optional.empty(); }
        public Optional<Supplier<ShaderInstance>> shader() { return shader; }
    }
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) { super("texture", setup, clear); }
        public EmptyTextureStateShard() { this(NONE, NONE); }
        protected Optional<ResourceLocation> cutoutTexture() { return Optional.empty(); }
    }
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;
        public final boolean blur, mipmap;
        /**
         * Setup does nothing in this stub, while Minecraft's texture shard binds the texture with
         * these blur and mipmap settings.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { this.texture = texture; this.blur = blur; this.mipmap = mipmap; }
        protected Optional<ResourceLocation> cutoutTexture() { return Optional.of(texture); }
    }
    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean on) { super("lightmap", NONE, NONE, on); }
    }
    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean on) { super("overlay", NONE, NONE, on); }
    }
    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean on) { super("cull", NONE, NONE, on); }
    }
    public static class DepthTestStateShard extends RenderStateShard {
        public final int function;
        public DepthTestStateShard(String name, int function) { super("depth_test", NONE, NONE); this.function = function; }
    }
    public static class WriteMaskStateShard extends RenderStateShard {
        public final boolean writeColor, writeDepth;
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", NONE, NONE); writeColor = color; writeDepth = depth; }
    }
    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
}
