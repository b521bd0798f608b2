/*
 * Defines a sword item that passes its tier, damage and speed modifiers and properties unchanged
 * to SimpleSwordItem and adds no behaviour of its own.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

public class TheAsuraSword extends SimpleSwordItem {
    public TheAsuraSword(Tier pTier, int pAttackDamageModifier, float pAttackSpeedModifier, Item.Properties properties) {
        super(pTier, pAttackDamageModifier, pAttackSpeedModifier, properties);
    }
}
