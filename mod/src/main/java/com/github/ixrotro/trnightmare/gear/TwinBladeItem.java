package com.github.ixrotro.trnightmare.gear;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * One of a pair of married twin swords (Kanshou and Bakuya). Each blade names its partner through
 * {@link #pairsWith}; Trace projects copies of both.
 */
public abstract class TwinBladeItem extends SwordItem {
    private final String bladeId;

    protected TwinBladeItem(String bladeId) {
        super(Tiers.NETHERITE, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 4, -2.2F)));
        this.bladeId = bladeId;
    }

    /** "kanshou" or "bakuya". */
    public String bladeId() {
        return bladeId;
    }

    /** Whether {@code other} is this blade's partner. */
    public abstract boolean pairsWith(Item other);
}
