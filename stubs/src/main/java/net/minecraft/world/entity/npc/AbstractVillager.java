// Stand-in for Minecraft's AbstractVillager: a trading mob.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Npc, net.minecraft.world.item.trading.Merchant {
    private Player tradingPlayer;
    protected MerchantOffers offers;
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
    public Player getTradingPlayer() { return tradingPlayer; }
    public void setTradingPlayer(Player p) { tradingPlayer = p; }
    public boolean isTrading() { return tradingPlayer != null; }
    /** The player becomes the trading partner and the trade menu opens (name and level are for the screen). */
    public void openTradingScreen(Player player, net.minecraft.network.chat.Component name, int level) {
        setTradingPlayer(player);
        // Minecraft then sends the offers and level to the player; this stub sends none.
        player.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inventory, p) -> new net.minecraft.world.inventory.MerchantMenu(id, inventory, this), name));
    }
    public boolean isClientSide() { return level().isClientSide(); }
    /**
     * Minecraft throws on the client; this stub builds offers there too.
     */
    public MerchantOffers getOffers() { if (offers == null) { offers = new MerchantOffers(); updateTrades(); } return offers; }
    protected abstract void updateTrades();
    protected void rewardTradeXp(net.minecraft.world.item.trading.MerchantOffer offer) {}
    public void notifyTrade(net.minecraft.world.item.trading.MerchantOffer offer) { offer.increaseUses(); rewardTradeXp(offer); }
    public boolean showProgressBar() { return true; }
    public int getVillagerXp() { return 0; }
    protected net.minecraft.sounds.SoundEvent getTradeUpdatedSound(boolean accepted) { return null; }
    public net.minecraft.sounds.SoundEvent getNotifyTradeSound() { return null; }
    protected void addOffersFromItemListings(MerchantOffers out, VillagerTrades.ItemListing[] listings, int max) {
        java.util.List<VillagerTrades.ItemListing> l = new java.util.ArrayList<>(java.util.List.of(listings));
        // Every draw counts toward max, even a null offer; Minecraft counts only added offers.
        for (int n = 0; n < max && !l.isEmpty(); n++) { var o = l.remove(random.nextInt(l.size())).getOffer(this, random); if (o != null) out.add(o); }
    }
}
