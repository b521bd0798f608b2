/*
 * A divine-tier axe with 10000 durability whose attributes come from AxeItem.createAttributes with
 * 12.0 bonus damage and -2.4 speed, which gives 1.6 attacks per second against the player's base
 * of 4.0. Default stacks are passed through the Genesis-weapon marker.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GilgameshGenesisAxeItem extends AxeItem {
    public GilgameshGenesisAxeItem() {
        super(
                NightmareToolTiers.DIVINE_TOOLS,
                new Item.Properties()
                        .attributes(AxeItem.createAttributes(
                                NightmareToolTiers.DIVINE_TOOLS,
                                12.0f,
                                -2.4f
                        ))
                        .durability(10000)
        );
    }
    @Override
    public ItemStack getDefaultInstance() {
        // super builds the plain default stack first, and the helper then adds the Genesis-weapon
        // mark to it. This is the same call the Genesis sword weapon makes, so both items are
        // marked alike.
        ItemStack stack = super.getDefaultInstance();
        GilgameshGenesisWeaponHelper.markGenesisWeapon(stack);
        return stack;
    }
}
