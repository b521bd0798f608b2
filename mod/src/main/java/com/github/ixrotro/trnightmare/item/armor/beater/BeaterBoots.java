/*
 * Defines a boots item whose default modifiers raise three tensura attributes while it is worn on
 * the feet. getDefaultAttributeModifiers starts from an empty modifier set and adds three
 * ADD_MULTIPLIED_TOTAL modifiers of 0.25, all with the B_BEATER id and the FEET slot group. Only
 * these three entries come back; nothing from the superclass's version of the method is included.
 */
package com.github.ixrotro.trnightmare.item.armor.beater;

import io.github.manasmods.tensura.item.armor.SimpleBootsItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.NotNull;

public class BeaterBoots extends SimpleBootsItem {

    /**
     * The one id for all three modifiers. It differs from the other beater pieces' ids, so each
     * worn piece adds its own modifier to a shared attribute.
     */
    public static ResourceLocation B_BEATER = ResourceLocation.fromNamespaceAndPath("trnightmare", "beater_boots");

    public BeaterBoots(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        // ADD_MULTIPLIED_TOTAL at 0.25 multiplies the final value by 1.25, so 4.0 becomes 5.0.
        // Reusing one id across three attributes does not clash, because each attribute keeps its
        // own modifiers.
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION,
                        new AttributeModifier(B_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.FEET)
                .withModifierAdded(TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                        new AttributeModifier(B_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.FEET)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                        new AttributeModifier(B_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.FEET);
    }
}
