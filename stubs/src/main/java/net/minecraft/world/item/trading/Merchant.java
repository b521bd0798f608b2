// Stand-in for Minecraft's Merchant: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.trading;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void setTradingPlayer(Player player);
    Player getTradingPlayer();
    MerchantOffers getOffers();
    void overrideOffers(MerchantOffers offers);
    void notifyTrade(MerchantOffer offer);
    void notifyTradeUpdated(ItemStack stack);
    int getVillagerXp();
    void overrideXp(int xp);
    boolean showProgressBar();
    net.minecraft.sounds.SoundEvent getNotifyTradeSound();
    boolean isClientSide();
}
