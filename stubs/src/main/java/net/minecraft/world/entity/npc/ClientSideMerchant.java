// Stand-in for Minecraft's ClientSideMerchant: the client's side of a trade, with the offers it was sent, plain state, no game engine.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class ClientSideMerchant implements Merchant {
    private final Player source;
    private final MerchantOffers offers = new MerchantOffers();
    public ClientSideMerchant(Player source) { this.source = source; }
    @Override public void setTradingPlayer(Player player) {}
    @Override public Player getTradingPlayer() { return source; }
    @Override public MerchantOffers getOffers() { return offers; }
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
    @Override public int getVillagerXp() { return 0; }
    @Override public boolean showProgressBar() { return true; }
    @Override public net.minecraft.sounds.SoundEvent getNotifyTradeSound() { return null; }
    @Override public boolean isClientSide() { return true; }
}
