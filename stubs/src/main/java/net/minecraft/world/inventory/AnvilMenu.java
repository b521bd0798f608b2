// Stand-in for Minecraft's AnvilMenu: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    private final DataSlot cost = DataSlot.standalone();
    public AnvilMenu(int id, Inventory inv) { this(id, inv, ContainerLevelAccess.NULL); }
    /**
     * This stub has no input or result slots and never computes a cost, unlike Minecraft's anvil.
     */
    public AnvilMenu(int id, Inventory inv, ContainerLevelAccess access) { super(null, id); addDataSlot(cost); }
    public int getCost() { return cost.get(); }
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    public boolean stillValid(Player player) { return true; }
}
