/*
 * Crimson chestplate whose getDefaultAttributeModifiers scales spiritual health regeneration and
 * magicule regeneration while worn in the chest slot; construction is handed straight to the
 * superclass.
 */
package com.github.ixrotro.trnightmare.item.armor.crimson;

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

public class CrimsonChest extends SimpleChestplateItem {
    /**
     * Both chest modifiers reuse this id; because they target different attributes, both entries
     * are kept.
     */
    public static ResourceLocation C_CRIMSON = ResourceLocation.fromNamespaceAndPath("trnightmare", "crimson_chest");
    public CrimsonChest(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    /**
     * With all four crimson pieces worn, each attribute is multiplied by 2.5 four times, giving
     * 2.5^4 = 39.0625, after any added base values.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, new AttributeModifier(C_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.CHEST)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(C_CRIMSON, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.CHEST);
    }
}
