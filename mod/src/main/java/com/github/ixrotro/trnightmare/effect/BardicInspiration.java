/*
 * Defines a status effect whose whole behavior is three attribute modifiers set in the
 * constructor. Attack damage and attack speed are boosted relative to their base values, and armor
 * toughness gets a small flat bonus. The caller supplies the category and color.
 */
package com.github.ixrotro.trnightmare.effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class BardicInspiration extends MobEffect {
    protected static final ResourceLocation ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "bardic_attack_speed");
    protected static final ResourceLocation ATTACK_DAMAGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "bardic_attack_damage");
    protected static final ResourceLocation DEFENSE = ResourceLocation.fromNamespaceAndPath("trnightmare", "bardic_defense");

    public BardicInspiration(MobEffectCategory category, int color) {
        super(category, color);
        // ADD_MULTIPLIED_BASE adds base × 1.2. A base attack damage of 1.0 gains 1.2, and a base
        // attack speed of 4.0 gains 4.8.
        addAttributeModifier(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE, 1.2D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED, 1.2D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // This is a flat addition, unlike the two multiplied bonuses above.
        addAttributeModifier(Attributes.ARMOR_TOUGHNESS, DEFENSE, 0.2D, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Returns an immutable empty list, so no item is reported as a cure.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
