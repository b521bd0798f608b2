// Stand-in for GeckoLib's GeoItem: an animatable item with an optional client renderer provider.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends GeoAnimatable {
    default double getTick(Object stack) { return System.currentTimeMillis() / 50.0; }
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
}
