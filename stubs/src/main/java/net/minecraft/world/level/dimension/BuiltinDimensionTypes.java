// Stand-in for Minecraft's BuiltinDimensionTypes: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private static ResourceKey<DimensionType> key(String n) { return ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace(n)); }
}
