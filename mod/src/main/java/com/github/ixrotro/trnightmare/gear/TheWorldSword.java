/*
 * Sword item with no behavior of its own that passes tier, damage, speed and properties to
 * SimpleSwordItem; GenesisGradeWeapons treats its instances as Genesis-grade.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/**
 * The World (仮想権能) — Genesis-grade sword.
 */
public class TheWorldSword extends SimpleSwordItem {

    public TheWorldSword(Tier pTier, int pAttackDamageModifier, float pAttackSpeedModifier, Item.Properties properties) {
        super(pTier, pAttackDamageModifier, pAttackSpeedModifier, properties);
    }
}
