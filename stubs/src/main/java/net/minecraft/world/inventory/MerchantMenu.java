// Stand-in for Minecraft's MerchantMenu: the trade menu between a player and a merchant, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    /** Slots 0 and 1 take the payments, slot 2 holds the result. */
    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        tradeContainer.addListener(this::slotsChanged);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(inventory.player, trader, tradeContainer, 2, 220, 37));
    }

    /** A change of the payments works out the result again. */
    @Override public void slotsChanged(Container container) {
        if (container == tradeContainer) tradeContainer.updateSellItem();
        super.slotsChanged(container);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return trader.getTradingPlayer() == player; }

    /** Closing the menu ends the trade and hands the payments back. */
    @Override public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (!trader.isClientSide()) { tradeContainer.removeItemNoUpdate(2); clearContainer(player, tradeContainer); }
    }
}
