// Stand-in for Minecraft's DyedItemColor: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static int getOrDefault(ItemStack stack, int def) { DyedItemColor c = stack.get(DataComponents.DYED_COLOR); return c != null ? 0xFF000000 | c.rgb & 0xFFFFFF : def; }
}
