// Stand-in for Tensura's TensuraToolTiers: the tool tiers of Tensura's metals.
package io.github.manasmods.tensura.item;

import java.util.Locale;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum TensuraToolTiers implements Tier {
    SILVER(250, 7f, 2f, 20), LOW_MAGISTEEL(1000, 8f, 3f, 15), HIGH_MAGISTEEL(1500, 9f, 4f, 15), PURE_MAGISTEEL(2500, 10f, 5f, 18),
    MITHRIL(3000, 11f, 6f, 20), ORICHALCUM(3500, 12f, 7f, 20), ADAMANTITE(4000, 13f, 8f, 20), HIHIIROKANE(5000, 14f, 10f, 25);

    private final int uses, enchantmentValue;
    private final float speed, damage;

    TensuraToolTiers(int uses, float speed, float damage, int enchantmentValue) { this.uses = uses; this.speed = speed; this.damage = damage; this.enchantmentValue = enchantmentValue; }

    @Override public int getUses() { return uses; }
    @Override public float getSpeed() { return speed; }
    @Override public float getAttackDamageBonus() { return damage; }
    @Override public TagKey<Block> getIncorrectBlocksForDrops() { return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tensura", "incorrect_for_" + name().toLowerCase(Locale.ROOT) + "_tool")); }
    @Override public int getEnchantmentValue() { return enchantmentValue; }
    @Override public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
}
