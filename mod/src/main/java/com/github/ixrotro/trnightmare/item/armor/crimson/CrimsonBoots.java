/*
 * Boots of the crimson set: worn on the feet, they multiply both spiritual health regeneration and
 * magicule regeneration using the set returned by getDefaultAttributeModifiers; the constructor
 * only delegates.
 */
package com.github.ixrotro.trnightmare.item.armor.crimson;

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

public class CrimsonBoots extends SimpleBootsItem {
    /**
     * Id shared by both modifiers; each crimson piece has its own, so the pieces' multipliers
     * compound when worn together.
     */
    public static ResourceLocation B_CRIMSON = ResourceLocation.fromNamespaceAndPath("trnightmare", "crimson_boots");
    public CrimsonBoots(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }
    /**
     * Starts from an empty set, replacing any superclass defaults. Each 1.5 ADD_MULTIPLIED_TOTAL
     * scales the final attribute by 2.5, so a regeneration of 2 becomes 5.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, new AttributeModifier(B_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.FEET)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(B_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.FEET);
    }
}
