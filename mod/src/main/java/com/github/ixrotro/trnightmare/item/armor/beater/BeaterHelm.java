/*
 * Defines a helmet item that, while worn in the HEAD slot group, multiplies three tensura
 * attributes by 1.25 each through ADD_MULTIPLIED_TOTAL modifiers. The override builds an empty
 * modifier set, then adds those three, so the returned set holds only them.
 */
package com.github.ixrotro.trnightmare.item.armor.beater;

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

public class BeaterHelm extends SimpleHelmetItem {

    /**
     * Id under which the helmet's three modifiers are added; the attributes differ, so the shared
     * id does not collide.
     */
    public static ResourceLocation H_BEATER = ResourceLocation.fromNamespaceAndPath("trnightmare", "beater_helm");

    public BeaterHelm(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @Override
    public @NotNull ItemAttributeModifiers getDefaultAttributeModifiers() {
        // A fresh modifier set is built on each call. ADD_MULTIPLIED_TOTAL applies after the
        // additive and base-multiplied steps, so a final value of 2.0 becomes 2.5.
        return ItemAttributeModifiers.builder().build()
                .withModifierAdded(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION,
                        new AttributeModifier(H_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.HEAD)
                .withModifierAdded(TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                        new AttributeModifier(H_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.HEAD)
                .withModifierAdded(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                        new AttributeModifier(H_BEATER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.HEAD);
    }
}
