// Stand-in for Minecraft's BuiltinStructures: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltinStructures {
    public static final ResourceKey<Structure> PILLAGER_OUTPOST = key("pillager_outpost"), STRONGHOLD = key("stronghold"), VILLAGE_PLAINS = key("village_plains"), ANCIENT_CITY = key("ancient_city");
    private static ResourceKey<Structure> key(String n) { return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(n)); }
}
