// Stand-in for Tensura's GeoHumanoidLayerRenderer: draws a GeckoLib layer over a humanoid (drawing does nothing here).
package io.github.manasmods.tensura.client.layer.template;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoHumanoidLayerRenderer<T extends GeoAnimatable> {
    protected final GeoModel<T> model;

    public GeoHumanoidLayerRenderer(GeoModel<T> model) { this.model = model; }

    public GeoModel<T> getGeoModel() { return model; }
    public ResourceLocation getTextureLocation(T animatable) { return model.getTextureResource(animatable); }
}
