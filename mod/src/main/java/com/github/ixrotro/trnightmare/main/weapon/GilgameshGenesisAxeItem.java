/*
 * Axe on the divine tool tier with 12 attack damage, -2.4 attack speed and 10000 durability. Its
 * default stack is marked as a genesis weapon.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.github.ixrotro.trnightmare.gear.NightmareToolTiers;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GilgameshGenesisAxeItem extends AxeItem {
    public GilgameshGenesisAxeItem() {
        super(NightmareToolTiers.DIVINE_TOOLS, new Item.Properties().attributes(createAttributes(NightmareToolTiers.DIVINE_TOOLS, 12.0f, -2.4f)).durability(10000));
    }

    /**
     * Marking here means stacks built from the default instance carry the genesis mark from the
     * start.
     */
    @Override
    public ItemStack getDefaultInstance() {
        ItemStack stack = super.getDefaultInstance();
        GilgameshGenesisWeaponHelper.markGenesisWeapon(stack);
        return stack;
    }
}
