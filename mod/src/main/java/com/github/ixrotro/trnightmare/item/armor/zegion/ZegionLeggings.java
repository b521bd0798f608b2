/*
 * Leggings whose only default attribute modifier raises
 * TensuraAttributes.AURA_REGENERATION_MULTIPLIER in the LEGS slot group. ADD_MULTIPLIED_TOTAL
 * applies a factor of 1 + 1.5, so a base of 4 becomes 10 while these alone are worn.
 */
package com.github.ixrotro.trnightmare.item.armor.zegion;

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

/** Zegion greaves: +150% aura regeneration (multiplied total). */
public class ZegionLeggings extends SimpleLeggingsItem {
    /**
     * Modifier id, different from the other Zegion pieces so the four modifiers coexist on one
     * wearer.
     */
    public static ResourceLocation L_ZEGION = ResourceLocation.fromNamespaceAndPath("trnightmare", "zegion_legs");

    public ZegionLeggings(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @NotNull
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        // Built from an empty set without calling super, so this single modifier is the item's
        // entire default set and anything SimpleLeggingsItem would supply is dropped.
        return ItemAttributeModifiers.builder().build().withModifierAdded(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                new AttributeModifier(L_ZEGION, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                EquipmentSlotGroup.LEGS
        );
    }
}
