/*
 * Two-handed sword on the divine tool tier with 10000 durability that the ark, memory and
 * Gilgamesh swords extend.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.gear.NightmareToolTiers;

import io.github.manasmods.tensura.item.weapon.TwoHandedSwordItem;

import net.minecraft.world.item.Item;

public class GenesisSwordItem extends TwoHandedSwordItem {
    public GenesisSwordItem() {
        // The same six-value stat group is passed twice.
        super(NightmareToolTiers.DIVINE_TOOLS, 103, -2.5f, 2.0, 0.75, 20.0, 0.0, 103, -2.5f, 2.0, 0.75, 20.0, 0.0, new Item.Properties().durability(10000));
    }
}
