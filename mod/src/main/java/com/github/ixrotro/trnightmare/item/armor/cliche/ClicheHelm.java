/*
 * Helmet piece of the cliche set; when worn on the head, getDefaultAttributeModifiers supplies a
 * 2.5x magicule regeneration scaling and +0.1 chant speed, and the constructor just passes its
 * arguments through.
 */
package com.github.ixrotro.trnightmare.item.armor.cliche;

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

public class ClicheHelm extends SimpleHelmetItem {
    /**
     * Used as the modifier id for this helmet only; it differs from the other pieces' ids, so
     * wearing several pieces keeps each bonus.
     */
    public static ResourceLocation H_CLICHE = ResourceLocation.fromNamespaceAndPath("trnightmare", "cliche_helm");
    public ClicheHelm(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }
    /**
     * Returns a fresh set from an empty builder, so whatever defaults the superclass defines are
     * not merged in; the HEAD group restricts both bonuses to the helmet slot.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(H_CLICHE, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.HEAD)
                .withModifierAdded(TensuraAttributes.CHANT_SPEED, new AttributeModifier(H_CLICHE, 0.1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HEAD);
    }
}
