// Stand-in for Minecraft's CraftingContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    int getWidth();
    int getHeight();
    List<ItemStack> getItems();
    default CraftingInput asCraftInput() { List<ItemStack> l = new ArrayList<>(); for (ItemStack s : getItems()) l.add(s.copy()); return CraftingInput.of(getWidth(), getHeight(), l); }
}
