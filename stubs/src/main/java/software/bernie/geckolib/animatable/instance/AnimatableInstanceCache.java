// Stand-in for GeckoLib's AnimatableInstanceCache: the managers (controllers and state) of an animatable's instances.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

public abstract class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    public AnimatableInstanceCache(GeoAnimatable animatable) { this.animatable = animatable; }
    public abstract <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId);
    public GeoAnimatable getAnimatable() { return animatable; }
}
