// Stand-in for GeckoLib's DefaultedEntityGeoModel: model, texture and animation ids derived from one asset path.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model, texture, animation;
    public DefaultedEntityGeoModel(ResourceLocation asset) {
        model = asset.withPath("geo/entity/" + asset.getPath() + ".geo.json");
        texture = asset.withPath("textures/entity/" + asset.getPath() + ".png");
        animation = asset.withPath("animations/entity/" + asset.getPath() + ".animation.json");
    }
    /**
     * The turnsHead flag is ignored in this stub. In GeckoLib, passing true makes
     * setCustomAnimations turn the model's head bone from the entity's head pitch and yaw.
     */
    public DefaultedEntityGeoModel(ResourceLocation asset, boolean turnsHead) { this(asset); }
    public ResourceLocation getModelResource(T animatable) { return model; }
    public ResourceLocation getTextureResource(T animatable) { return texture; }
    public ResourceLocation getAnimationResource(T animatable) { return animation; }
}
