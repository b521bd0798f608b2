/*
 * Defines a leggings item giving three 0.25 ADD_MULTIPLIED_TOTAL modifiers, to physical resist
 * degradation, aura regeneration and magicule regeneration, in the LEGS slot group. The modifier
 * set starts empty, so only these three entries are returned.
 */
package com.github.ixrotro.trnightmare.item.armor.beater;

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

public class BeaterLeggings extends SimpleLeggingsItem {

    /**
     * The id path is beater_legs. Because this id is unique among the beater pieces, the leggings'
     * modifiers stack with those of the other worn pieces.
     */
    public static ResourceLocation L_BEATER = ResourceLocation.fromNamespaceAndPath("trnightmare", "beater_legs");

    public BeaterLeggings(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        // The three modifiers differ only in attribute. Each multiplies the final value by 1.25,
        // so 8.0 becomes 10.0 with the leggings alone.
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION,
                        new AttributeModifier(L_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.LEGS)
                .withModifierAdded(TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                        new AttributeModifier(L_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.LEGS)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                        new AttributeModifier(L_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.LEGS);
    }
}
