// Stand-in for GeckoLib's GeoModel: resource ids, custom animation hook and bones of an animatable's model.
package software.bernie.geckolib.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoModel<T extends GeoAnimatable> {
    /** Loaded models by id; the host may register them. */
    public static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);
    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) { return getModelResource(animatable); }
    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) { return getTextureResource(animatable); }
    public RenderType getRenderType(T animatable, ResourceLocation texture) { return RenderType.entityCutoutNoCull(texture); }
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {}
    /**
     * This stub only forwards to setCustomAnimations. GeckoLib's handleAnimations also ticks the
     * animation processor and applies the keyframe poses before that hook runs.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state, float partialTick) { setCustomAnimations(animatable, instanceId, state); }
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // An id that was never registered yields a new empty model here. GeckoLib throws when its
        // cache has no model for the id.
        BakedGeoModel model = MODELS.computeIfAbsent(location, k -> new BakedGeoModel(List.of()));
        if (model != currentModel) { processor.setActiveModel(model); currentModel = model; }
        return model;
    }
    public AnimationProcessor<T> getAnimationProcessor() { return processor; }
    /**
     * Optional.of throws NullPointerException when the processor has no bone of that name.
     * GeckoLib wraps the lookup in Optional.ofNullable and returns an empty Optional instead.
     */
    public Optional<GeoBone> getBone(String name) { return Optional.of(processor.getBone(name)); }
}
