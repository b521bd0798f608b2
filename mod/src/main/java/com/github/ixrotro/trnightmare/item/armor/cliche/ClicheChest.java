/*
 * Chestplate that, worn in the chest slot, multiplies magicule regeneration and adds chant speed
 * through the modifier set returned by getDefaultAttributeModifiers; the constructor only
 * delegates.
 */
package com.github.ixrotro.trnightmare.item.armor.cliche;

import io.github.manasmods.tensura.item.armor.SimpleChestplateItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.NotNull;

public class ClicheChest extends SimpleChestplateItem {
    /**
     * Id for both chest modifiers; they target different attributes, so withModifierAdded keeps
     * both entries even though the id repeats.
     */
    public static ResourceLocation C_CLICHE = ResourceLocation.fromNamespaceAndPath("trnightmare", "cliche_chest");
    public ClicheChest(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    /**
     * Each worn cliche piece multiplies separately, so with all four the regeneration multiplier
     * is scaled by 2.5^4 = 39.0625, while chant speed gains 0.4 in total.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(C_CLICHE, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.CHEST)
                .withModifierAdded(TensuraAttributes.CHANT_SPEED, new AttributeModifier(C_CLICHE, 0.1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.CHEST);
    }
}
