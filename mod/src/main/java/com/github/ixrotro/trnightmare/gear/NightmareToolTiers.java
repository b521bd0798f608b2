/*
 * Three item tiers built by one factory, differing only in mining speed, attack bonus and
 * enchantability.
 */
package com.github.ixrotro.trnightmare.gear;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Tool/weapon tiers for the mod's gear. Durability is effectively infinite and there is
 * no repair ingredient.
 */
public final class NightmareToolTiers {
    /**
     * Private, so the class only holds the tier constants.
     */
    private NightmareToolTiers() {}

    public static final Tier DIVINE_TOOLS = tier(10000, 14.0F, 6.0F, 30);
    public static final Tier SACRED_TREASURE = tier(10000, 12.0F, 5.0F, 28);
    public static final Tier DEMON_TREASURES = tier(10000, 11.0F, 5.0F, 26);

    /**
     * Every tier gets 10,000 uses, the netherite "incorrect blocks" tag so it harvests what
     * netherite tools can, and Ingredient.EMPTY, which matches no item, as its repair material.
     */
    private static Tier tier(int uses, float speed, float attackDamageBonus, int enchantmentValue) {
        return new Tier() {
            @Override public int getUses() { return uses; }
            @Override public float getSpeed() { return speed; }
            @Override public float getAttackDamageBonus() { return attackDamageBonus; }
            @Override public TagKey<Block> getIncorrectBlocksForDrops() { return BlockTags.INCORRECT_FOR_NETHERITE_TOOL; }
            @Override public int getEnchantmentValue() { return enchantmentValue; }
            @Override public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
        };
    }
}
