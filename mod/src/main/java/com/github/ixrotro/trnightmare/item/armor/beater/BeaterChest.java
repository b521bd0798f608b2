/*
 * Defines a chestplate item that adds three 0.25 ADD_MULTIPLIED_TOTAL modifiers, to physical
 * resist degradation, aura regeneration and magicule regeneration, for the CHEST slot group. The
 * modifier set is built from empty, so this method's result holds only those three entries and
 * none of the superclass's.
 */
package com.github.ixrotro.trnightmare.item.armor.beater;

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

public class BeaterChest extends SimpleChestplateItem {

    /**
     * Shared id for the chest modifiers. It is distinct from the boots, helm and leggings ids, so
     * the pieces' modifiers add up on each attribute rather than replacing each other.
     */
    public static ResourceLocation C_BEATER = ResourceLocation.fromNamespaceAndPath("trnightmare", "beater_chest");

    public BeaterChest(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        // Each modifier multiplies its attribute's final value by 1 + 0.25. With all four beater
        // pieces worn, each of the three attributes is scaled by 1.25 to the fourth power, about
        // 2.44.
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION,
                        new AttributeModifier(C_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.CHEST)
                .withModifierAdded(TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                        new AttributeModifier(C_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.CHEST)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                        new AttributeModifier(C_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.CHEST);
    }
}
