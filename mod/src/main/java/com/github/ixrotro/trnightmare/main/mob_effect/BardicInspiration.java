/*
 * Attribute-only effect with no tick logic. It raises attack damage and attack speed relative to
 * their base values and adds a small flat armor toughness bonus. It reports no curative items.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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
        // ADD_MULTIPLIED_BASE adds 120% of the base value, e.g. base attack damage 2 gains +2.4 at
        // amplifier 0.
        addAttributeModifier(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE, 1.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED, 1.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Flat +0.2 toughness, added to the attribute's value as is.
        addAttributeModifier(Attributes.ARMOR_TOUGHNESS, DEFENSE, 0.2, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * An empty list means no item is reported as curing this effect.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
