/*
 * Leggings of the crimson set that, in the legs slot, multiply spiritual health regeneration and
 * magicule regeneration via getDefaultAttributeModifiers; the constructor only delegates.
 */
package com.github.ixrotro.trnightmare.item.armor.crimson;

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

public class CrimsonLeggings extends SimpleLeggingsItem {
    /**
     * Keys both leggings modifiers; its path differs from each other crimson piece's, so their
     * multipliers compound.
     */
    public static ResourceLocation L_CRIMSON = ResourceLocation.fromNamespaceAndPath("trnightmare", "crimson_legs");
    public CrimsonLeggings(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }
    /**
     * For one piece alone, ADD_MULTIPLIED_TOTAL with 1.5 applies after additions, so a spiritual
     * regeneration of 4 becomes 4 × 2.5 = 10. Superclass defaults are not merged, since the set
     * starts empty.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, new AttributeModifier(L_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.LEGS)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(L_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.LEGS);
    }
}
