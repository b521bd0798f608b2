// Stand-in for Minecraft's RenderType: named, cached render types keeping their state; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling, sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize; this.affectsCrumbling = affectsCrumbling; this.sortOnUpload = sortOnUpload;
    }
    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }
    private static RenderType cached(String kind, Object key) {
        // Every type made here gets the same new-entity format, quads mode, 1536 buffer size,
        // crumbling and sorting flags and an empty state, unlike Minecraft, where each factory
        // sets its own format, mode, size and shards such as texture and transparency.
        return CACHE.computeIfAbsent(kind + ":" + key, n -> create(n, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder().createCompositeState(true)));
    }
    public static RenderType entityTranslucent(ResourceLocation tex) { return cached("entity_translucent", tex); }
    /**
     * The outline flag only splits the cache key here and the state is still built with outline
     * true, whereas Minecraft passes the flag into the composite state.
     */
    public static RenderType entityTranslucent(ResourceLocation tex, boolean outline) { return cached("entity_translucent" + outline, tex); }
    public static RenderType entityTranslucentCull(ResourceLocation tex) { return cached("entity_translucent_cull", tex); }
    public static RenderType entityTranslucentEmissive(ResourceLocation tex) { return cached("entity_translucent_emissive", tex); }
    public static RenderType entityCutoutNoCull(ResourceLocation tex) { return cached("entity_cutout_no_cull", tex); }
    public static RenderType armorCutoutNoCull(ResourceLocation tex) { return cached("armor_cutout_no_cull", tex); }
    public static RenderType eyes(ResourceLocation tex) { return cached("eyes", tex); }
    public static RenderType text(ResourceLocation tex) { return cached("text", tex); }
    public static RenderType endPortal() { return cached("end_portal", ""); }
    public static RenderType gui() { return cached("gui", ""); }
    public static RenderType armorEntityGlint() { return cached("armor_entity_glint", ""); }
    public static RenderType lightning() { return cached("lightning", ""); }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, CompositeState state) {
            super(name, format, mode, size, crumbling, sort, () -> state.states.values().forEach(RenderStateShard::setupRenderState),
                    () -> state.states.values().forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }
        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        final Map<String, RenderStateShard> states;
        final boolean outline;
        CompositeState(Map<String, RenderStateShard> states, boolean outline) { this.states = states; this.outline = outline; }
        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }
        public RenderStateShard get(String kind) { return states.get(kind); }
    }

    public static final class CompositeStateBuilder {
        private final Map<String, RenderStateShard> states = new java.util.LinkedHashMap<>();
        private CompositeStateBuilder set(String kind, RenderStateShard s) { states.put(kind, s); return this; }
        public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { return set("texture", s); }
        public CompositeStateBuilder setShaderState(ShaderStateShard s) { return set("shader", s); }
        public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return set("transparency", s); }
        public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { return set("depth", s); }
        public CompositeStateBuilder setCullState(CullStateShard s) { return set("cull", s); }
        public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return set("lightmap", s); }
        public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return set("overlay", s); }
        public CompositeStateBuilder setLayeringState(LayeringStateShard s) { return set("layering", s); }
        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return set("write_mask", s); }
        public CompositeState createCompositeState(boolean outline) { return new CompositeState(Map.copyOf(states), outline); }
    }
}
