// Stand-in for Minecraft's MerchantOffers: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {}
    public MerchantOffers copy() { MerchantOffers o = new MerchantOffers(); o.addAll(this); return o; }
}
