// Stand-in for Tensura's SmithingBenchMenu: the smithing bench menu.
package io.github.manasmods.tensura.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class SmithingBenchMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final net.minecraft.world.level.Level level;
    public SmithingBenchMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        // Null type makes getType throw here; the real bench menu has a registered type.
        super(null, containerId);
        this.access = access;
        this.level = inventory.player.level();
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
