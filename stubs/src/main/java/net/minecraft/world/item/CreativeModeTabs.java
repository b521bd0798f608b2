// Stand-in for Minecraft's CreativeModeTabs: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks"), COLORED_BLOCKS = key("colored_blocks"), NATURAL_BLOCKS = key("natural_blocks"),
        FUNCTIONAL_BLOCKS = key("functional_blocks"), REDSTONE_BLOCKS = key("redstone_blocks"), TOOLS_AND_UTILITIES = key("tools_and_utilities"), COMBAT = key("combat"),
        FOOD_AND_DRINKS = key("food_and_drinks"), INGREDIENTS = key("ingredients"), SPAWN_EGGS = key("spawn_eggs"), OP_BLOCKS = key("op_blocks"), SEARCH = key("search");
    private static ResourceKey<CreativeModeTab> key(String n) { return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(n)); }
    /**
     * Empty here; Minecraft's version adds a suspicious stew stack for each stew effect to the
     * output.
     */
    public static void generateSuspiciousStews(CreativeModeTab.Output output, CreativeModeTab.TabVisibility visibility) {}
}
