// Stand-in for Tensura's DefaultedHumanoidLayerModel: a GeckoLib model whose files follow the asset id.
package io.github.manasmods.tensura.client.layer.template;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;

public class DefaultedHumanoidLayerModel<T extends GeoAnimatable> extends DefaultedEntityGeoModel<T> {
    public DefaultedHumanoidLayerModel(ResourceLocation asset) { super(asset); }
}
