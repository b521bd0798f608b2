/*
 * Chestplate whose only default attribute modifier raises
 * TensuraAttributes.AURA_REGENERATION_MULTIPLIER in the CHEST slot group. Because
 * ADD_MULTIPLIED_TOTAL modifiers multiply one after another, wearing two pieces gives 2.5 × 2.5 =
 * 6.25 times the base value.
 */
package com.github.ixrotro.trnightmare.item.armor.zegion;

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

/** Zegion chestplate: +150% aura regeneration (multiplied total). */
public class ZegionChest extends SimpleChestplateItem {
    /**
     * Unique modifier id for this piece; reusing another piece's id would make the two modifiers
     * collide.
     */
    public static ResourceLocation C_ZEGION = ResourceLocation.fromNamespaceAndPath("trnightmare", "zegion_chest");

    public ZegionChest(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @NotNull
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        // An empty builder plus withModifierAdded yields exactly one modifier;
        // SimpleChestplateItem's own defaults are not consulted.
        return ItemAttributeModifiers.builder().build().withModifierAdded(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                new AttributeModifier(C_ZEGION, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                EquipmentSlotGroup.CHEST
        );
    }
}
