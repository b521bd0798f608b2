// Stand-in for GeckoLib's AutoGlowingGeoLayer: a glow layer using the texture's "_glowmask" companion.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) { super(renderer); }
    /**
     * This stub has no render override, so the layer draws nothing. GeckoLib's glowing layer
     * re-renders the model with this render type.
     */
    protected RenderType getRenderType(T animatable) {
        ResourceLocation tex = getTextureResource(animatable);
        return RenderType.eyes(tex.withPath(tex.getPath().replace(".png", "_glowmask.png")));
    }
}
