// Stand-in for Minecraft's DyeItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;
    public DyeItem(DyeColor color, Item.Properties properties) { super(properties); this.dyeColor = color; BY_COLOR.put(color, this); }
    public DyeColor getDyeColor() { return dyeColor; }
    public static DyeItem byColor(DyeColor color) { DyeItem d = BY_COLOR.get(color); return d != null ? d : new DyeItem(color, new Item.Properties()); }
}
