// Stand-in for GeckoLib's BakedGeoModel: the top-level bones of a loaded model.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/**
 * Unlike GeckoLib, nothing in this record itself requires a bone to exist: no bones lists or
 * caches beyond what the caller hands in.
 */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) { return find(topLevelBones, name); }
    private static Optional<GeoBone> find(List<GeoBone> bones, String name) {
        for (GeoBone b : bones) {
            if (b.getName().equals(name)) return Optional.of(b);
            Optional<GeoBone> c = find(b.getChildBones(), name);
            if (c.isPresent()) return c;
        }
        return Optional.empty();
    }
}
