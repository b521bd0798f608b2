// Stand-in for Minecraft's VillagerProfession: a villager job.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name; Minecraft's profession also carries job-site tests, wanted items and a work
 * sound.
 */
public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = register("none"), ARMORER = register("armorer"), BUTCHER = register("butcher"), CARTOGRAPHER = register("cartographer"),
            CLERIC = register("cleric"), FARMER = register("farmer"), FISHERMAN = register("fisherman"), FLETCHER = register("fletcher"), LEATHERWORKER = register("leatherworker"),
            LIBRARIAN = register("librarian"), MASON = register("mason"), NITWIT = register("nitwit"), SHEPHERD = register("shepherd"), TOOLSMITH = register("toolsmith"), WEAPONSMITH = register("weaponsmith");
    private static VillagerProfession register(String id) { return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(id), new VillagerProfession(id)); }
    @Override public String toString() { return name; }
}
