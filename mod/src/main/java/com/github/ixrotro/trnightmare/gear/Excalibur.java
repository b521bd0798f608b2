/*
 * A plain SimpleSwordItem that passes tier, damage, speed and properties to its parent and adds no
 * behaviour of its own.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

public class Excalibur extends SimpleSwordItem {
    public Excalibur(Tier tier, int damage, float speed, Item.Properties properties) {
        super(tier, damage, speed, properties);
    }
}
