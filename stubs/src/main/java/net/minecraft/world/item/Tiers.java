// Stand-in for Minecraft's Tiers: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    WOOD(59, 2f, 0f, 15), STONE(131, 4f, 1f, 5), IRON(250, 6f, 2f, 14), DIAMOND(1561, 8f, 3f, 10), GOLD(32, 12f, 0f, 22), NETHERITE(2031, 9f, 4f, 15);
    private final int uses, enchantmentValue; private final float speed, damage;
    Tiers(int uses, float speed, float damage, int ench) { this.uses = uses; this.speed = speed; this.damage = damage; this.enchantmentValue = ench; }
    public int getUses() { return uses; }
    public float getSpeed() { return speed; }
    public float getAttackDamageBonus() { return damage; }
    public TagKey<Block> getIncorrectBlocksForDrops() { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_" + name().toLowerCase(java.util.Locale.ROOT) + "_tool")); }
    public int getEnchantmentValue() { return enchantmentValue; }
    /**
     * Every tier returns an empty ingredient here; vanilla names each tier's repair material, such
     * as iron ingots for IRON.
     */
    public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
}
