/*
 * Boots whose only worn bonus comes from getDefaultAttributeModifiers: in the feet slot they
 * multiply magicule regeneration and add chant speed.
 */
package com.github.ixrotro.trnightmare.item.armor.cliche;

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

public class ClicheBoots extends SimpleBootsItem {
    /**
     * Shared by both modifiers below; each cliche piece uses its own id, so worn pieces stack
     * rather than overwrite one another.
     */
    public static ResourceLocation B_CLICHE = ResourceLocation.fromNamespaceAndPath("trnightmare", "cliche_boots");
    public ClicheBoots(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }
    /**
     * Built from an empty set, so nothing from the superclass defaults survives.
     * ADD_MULTIPLIED_TOTAL with 1.5 scales the final value by 2.5 (10 becomes 25), while the 0.1
     * chant speed is added before any multipliers run.
     */
    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, new AttributeModifier(B_CLICHE, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.FEET)
                .withModifierAdded(TensuraAttributes.CHANT_SPEED, new AttributeModifier(B_CLICHE, 0.1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.FEET);
    }
}
