// Stand-in for Minecraft's Merchant: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.trading;

import net.minecraft.world.entity.player.Player;

public interface Merchant {
    void setTradingPlayer(Player player);
    Player getTradingPlayer();
    MerchantOffers getOffers();
    void notifyTrade(MerchantOffer offer);
    int getVillagerXp();
    boolean showProgressBar();
    net.minecraft.sounds.SoundEvent getNotifyTradeSound();
    boolean isClientSide();
}
