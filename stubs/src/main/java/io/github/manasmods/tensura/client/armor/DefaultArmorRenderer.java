// Stand-in for Tensura's DefaultArmorRenderer: a GeckoLib armor renderer whose files follow the asset id.
package io.github.manasmods.tensura.client.armor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class DefaultArmorRenderer<T extends Item & GeoItem> extends GeoArmorRenderer<T> {
    public DefaultArmorRenderer(ResourceLocation asset) { super(new DefaultedEntityGeoModel<>(asset)); }
}
