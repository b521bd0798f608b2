// Stand-in for Minecraft's VillagerType: a villager biome type.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Has no biome-to-type lookup, unlike Minecraft's VillagerType.
 */
public final class VillagerType {
    public static final VillagerType PLAINS = register("plains"), DESERT = register("desert"), JUNGLE = register("jungle"), SAVANNA = register("savanna"), SNOW = register("snow"), SWAMP = register("swamp"), TAIGA = register("taiga");
    private final String name;
    public VillagerType(String name) { this.name = name; }
    private static VillagerType register(String id) { return Registry.register(BuiltInRegistries.VILLAGER_TYPE, ResourceLocation.withDefaultNamespace(id), new VillagerType(id)); }
    @Override public String toString() { return name; }
}
