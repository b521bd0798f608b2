// Stand-in for Tensura's NamingMenu: the menu for naming an entity (by its network id).
package io.github.manasmods.tensura.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps the player and target id; quick-moving yields nothing and validity is always true.
 */
public class NamingMenu extends AbstractContainerMenu {
    private final Player player;
    private final int targetId;

    public Player getPlayer() { return player; }
    public NamingMenu(int containerId, Inventory inventory, Player player, int targetId) {
        super(io.github.manasmods.tensura.registry.menu.TensuraMenuTypes.NAMING.get(), containerId);
        this.player = player;
        this.targetId = targetId;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
