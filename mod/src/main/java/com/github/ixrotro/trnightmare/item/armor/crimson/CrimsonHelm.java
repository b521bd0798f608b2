/*
 * Crimson helmet: worn on the head, it multiplies spiritual health regeneration and magicule
 * regeneration by 2.5 each through getDefaultAttributeModifiers; the constructor just forwards its
 * arguments.
 */
package com.github.ixrotro.trnightmare.item.armor.crimson;

import io.github.manasmods.tensura.item.armor.SimpleHelmetItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.NotNull;

public class CrimsonHelm extends SimpleHelmetItem {
    /**
     * Identifies this helmet's modifiers; it differs from the other crimson ids, so each piece's
     * bonus applies on its own.
     */
    public static ResourceLocation H_CRIMSON = ResourceLocation.fromNamespaceAndPath("trnightmare", "crimson_helm");
    public CrimsonHelm(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }
    /**
     * Builds the set from empty, so only these two entries exist; the HEAD group means neither
     * applies when the item is held or in another slot.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, new AttributeModifier(H_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.HEAD)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(H_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.HEAD);
    }
}
