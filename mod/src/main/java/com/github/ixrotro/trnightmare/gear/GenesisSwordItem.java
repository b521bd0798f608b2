package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.TwoHandedSwordItem;

import net.minecraft.world.item.Item;

/**
 * Genesis Sword. A Tensura two-handed sword on the divine tool tier with the same stats
 * for the one-handed and two-handed grip.
 */
public class GenesisSwordItem extends TwoHandedSwordItem {
    public GenesisSwordItem() {
        // Both grip blocks pass identical values, so changing grip changes no stats. Edit both
        // blocks together to keep it that way.
        super(
                NightmareToolTiers.DIVINE_TOOLS,
                // One-handed
                103,
                -2.5f,
                2.0,
                0.75,
                20.0,
                0.0,

                // Two-handed
                103,
                -2.5f,
                2.0,
                0.75,
                20.0,
                0.0,

                new Item.Properties().durability(10000)
        );
    }
}
