/*
 * Leggings of the cliche set whose bonus is defined by getDefaultAttributeModifiers: in the legs
 * slot they scale magicule regeneration and add chant speed.
 */
package com.github.ixrotro.trnightmare.item.armor.cliche;

import io.github.manasmods.tensura.item.armor.SimpleLeggingsItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.NotNull;

public class ClicheLeggings extends SimpleLeggingsItem {
    /**
     * Keys both leggings modifiers; it is unique across the cliche pieces, so their multipliers
     * compound rather than collide.
     */
    public static ResourceLocation L_CLICHE = ResourceLocation.fromNamespaceAndPath("trnightmare", "cliche_legs");
    public ClicheLeggings(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }
    /**
     * For one piece, the 0.1 is added to chant speed's base, while magicule regeneration is
     * multiplied by (1 + 1.5), so a value of 2 ends at 5. Nothing from the superclass defaults is
     * kept.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(L_CLICHE, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.LEGS)
                .withModifierAdded(TensuraAttributes.CHANT_SPEED, new AttributeModifier(L_CLICHE, 0.1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.LEGS);
    }
}
