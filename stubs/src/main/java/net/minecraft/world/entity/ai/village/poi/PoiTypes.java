// Stand-in for Minecraft's PoiTypes: keys of the point-of-interest types this mod names.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    private static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("point_of_interest_type"));
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace("home"));
}
