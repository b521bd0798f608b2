// Stand-in for Minecraft's ItemProperties: a real map of item property functions.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();
    public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction fn) { PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(id, fn); }
    /**
     * No generic properties are checked first, unlike Minecraft.
     */
    public static ItemPropertyFunction getProperty(Item item, ResourceLocation id) { return PROPERTIES.getOrDefault(item, Map.of()).get(id); }
}
