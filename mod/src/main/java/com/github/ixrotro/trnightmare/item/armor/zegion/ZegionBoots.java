/*
 * Boots whose only default attribute modifier raises
 * TensuraAttributes.AURA_REGENERATION_MULTIPLIER while worn in the FEET slot group.
 * ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + 1.5, so a value of 2 becomes 5.
 */
package com.github.ixrotro.trnightmare.item.armor.zegion;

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

/** Zegion boots: +150% aura regeneration (multiplied total). */
public class ZegionBoots extends SimpleBootsItem {
    /**
     * Modifier id. Each Zegion piece uses a different path, so their modifiers stack instead of
     * replacing each other.
     */
    public static ResourceLocation B_ZEGION = ResourceLocation.fromNamespaceAndPath("trnightmare", "zegion_boots");

    public ZegionBoots(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @NotNull
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        // This starts from an empty modifier set and never calls super, so it replaces whatever
        // SimpleBootsItem would return with this single entry.
        return ItemAttributeModifiers.builder().build().withModifierAdded(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                new AttributeModifier(B_ZEGION, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                EquipmentSlotGroup.FEET
        );
    }
}
