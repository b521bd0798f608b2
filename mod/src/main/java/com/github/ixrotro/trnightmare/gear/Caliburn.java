/*
 * A sword item that adds nothing to SimpleSwordItem: its constructor passes tier, damage, speed
 * and properties straight to the parent.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

public class Caliburn extends SimpleSwordItem {
    public Caliburn(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
    }
}
