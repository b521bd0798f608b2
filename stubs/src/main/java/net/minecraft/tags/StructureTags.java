// Stand-in for Minecraft's StructureTags: the Structure tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class StructureTags {
    public static final TagKey<net.minecraft.world.level.levelgen.structure.Structure> VILLAGE = create("village");
    private static TagKey<net.minecraft.world.level.levelgen.structure.Structure> create(String id) { return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id)); }
}
