// Stand-in for Minecraft's MerchantContainer: the two payment slots and the result slot of a trade, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import org.jetbrains.annotations.Nullable;

public class MerchantContainer extends SimpleContainer {
    private final Merchant merchant;
    private @Nullable MerchantOffer activeOffer;

    public MerchantContainer(Merchant merchant) { super(3); this.merchant = merchant; }

    public @Nullable MerchantOffer getActiveOffer() { return activeOffer; }

    /** The result slot shows the first offer in stock that the payments satisfy, or nothing. */
    public void updateSellItem() {
        activeOffer = null;
        ItemStack a = getItem(0), b = getItem(1);
        for (MerchantOffer offer : merchant.getOffers()) {
            if (!offer.isOutOfStock() && (offer.satisfiedBy(a, b) || offer.satisfiedBy(b, a))) { activeOffer = offer; break; }
        }
        ItemStack result = activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble();
        if (!ItemStack.matches(result, getItem(2))) setItem(2, result);
    }
}
