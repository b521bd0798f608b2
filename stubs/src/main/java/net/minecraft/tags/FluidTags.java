// Stand-in for Minecraft's FluidTags: the Fluid tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");
    private static TagKey<net.minecraft.world.level.material.Fluid> create(String id) { return TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(id)); }
}
