// Stand-in for Minecraft's MerchantOffer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA; private final Optional<ItemCost> costB; private final ItemStack result;
    private int uses; private final int maxUses; private boolean rewardExp = true; private int specialPriceDiff, demand; private final float priceMultiplier; private final int xp;
    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier, int demand) {
        this.baseCostA = costA; this.costB = costB; this.result = result; this.uses = uses; this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier; this.demand = demand;
    }
    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) { this(costA, Optional.empty(), result, 0, maxUses, xp, priceMultiplier, 0); }
    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) { this(costA, costB, result, 0, maxUses, xp, priceMultiplier, 0); }
    /**
     * Always the base cost: Minecraft's getCostA adjusts the count by demand, price multiplier and
     * special price, none of which this stub applies.
     */
    public ItemStack getCostA() { return baseCostA.itemStack().copy(); }
    public ItemStack getCostB() { return costB.map(c -> c.itemStack().copy()).orElse(ItemStack.EMPTY); }
    public ItemStack getResult() { return result; }
    public ItemStack assemble() { return result.copy(); }
    public int getUses() { return uses; }
    public void resetUses() { uses = 0; }
    public void increaseUses() { uses++; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    public int getXp() { return xp; }
    public boolean satisfiedBy(ItemStack a, ItemStack b) { return baseCostA.test(a) && costB.map(c -> c.test(b)).orElse(b.isEmpty()); }
    public boolean take(ItemStack a, ItemStack b) { if (!satisfiedBy(a, b)) return false; a.shrink(baseCostA.count()); costB.ifPresent(c -> b.shrink(c.count())); return true; }
}
