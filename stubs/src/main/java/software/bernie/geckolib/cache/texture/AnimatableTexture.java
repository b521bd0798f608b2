// Stand-in for GeckoLib's AnimatableTexture: remembers which textures are animated.
package software.bernie.geckolib.cache.texture;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class AnimatableTexture {
    public static final Set<ResourceLocation> ANIMATED = new HashSet<>();
    public static void setAndUpdate(ResourceLocation texture) { ANIMATED.add(texture); }
}
