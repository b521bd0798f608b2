// Stand-in for GeckoLib's AnimationProcessor: the bones of the model in use, by name.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    private final Map<String, GeoBone> bones = new HashMap<>();
    public void setActiveModel(BakedGeoModel model) {
        bones.clear();
        model.topLevelBones().forEach(this::add);
    }
    private void add(GeoBone b) { bones.put(b.getName(), b); b.getChildBones().forEach(this::add); }
    /** The named bone; a loose bone is made if the model has none, so callers can always pose it. */
    public GeoBone getBone(String name) { return bones.computeIfAbsent(name, n -> new GeoBone(null, n)); }
}
