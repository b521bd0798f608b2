// Stand-in for Tensura's TensuraCraftingContainer: a crafting grid of a menu.
package io.github.manasmods.tensura.menu.container;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;

/**
 * Both constructors pass straight to TransientCraftingContainer, adding nothing.
 */
public class TensuraCraftingContainer extends TransientCraftingContainer {
    public TensuraCraftingContainer(AbstractContainerMenu menu, int width, int height) { super(menu, width, height); }
    public TensuraCraftingContainer(AbstractContainerMenu menu, int width, int height, net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items) { super(menu, width, height, items); }
}
