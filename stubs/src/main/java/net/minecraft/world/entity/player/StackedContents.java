// Stand-in for Minecraft's StackedContents: counts of the items offered to recipe matching.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;

public class StackedContents {
    private final Map<Item, Integer> contents = new HashMap<>();
    public void clear() { contents.clear(); }
    public int count(Item item) { return contents.getOrDefault(item, 0); }
}
