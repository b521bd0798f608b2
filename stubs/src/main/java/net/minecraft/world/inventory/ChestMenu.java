// Stand-in for Minecraft's ChestMenu: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container; private final int containerRows;
    public ChestMenu(MenuType<?> type, int id, Inventory inv, int rows) { this(type, id, inv, new SimpleContainer(9 * rows), rows); }
    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows) {
        // Unlike Minecraft's, this stub neither checks that the container holds rows times nine
        // slots nor calls startOpen, and it has no removed override that calls stopOpen.
        super(type, id); this.container = container; this.containerRows = rows;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + (rows - 4) * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 161 + (rows - 4) * 18));
    }
    public static ChestMenu oneRow(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x1, id, inv, 1); }
    public static ChestMenu threeRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x3, id, inv, 3); }
    public static ChestMenu threeRows(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.GENERIC_9x3, id, inv, c, 3); }
    public static ChestMenu sixRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x6, id, inv, 6); }
    public static ChestMenu sixRows(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.GENERIC_9x6, id, inv, c, 6); }
    public Container getContainer() { return container; }
    public boolean stillValid(Player player) { return container.stillValid(player); }
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem(), copy = s.copy(); int n = containerRows * 9;
        if (index < n ? !moveItemStackTo(s, n, slots.size(), true) : !moveItemStackTo(s, 0, n, false)) return ItemStack.EMPTY;
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
