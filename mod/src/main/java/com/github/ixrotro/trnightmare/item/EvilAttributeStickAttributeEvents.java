/*
 * Listens for item attribute modifier events and adds modifiers only for the evil attribute stick,
 * to every attribute returned by the template source. For each of six slot groups, each attribute
 * gets one flat, one base-multiplied and one total-multiplied modifier. Their values come from the
 * three per-slot arrays, which are indexed in parallel with the slot group array. Modifier ids are
 * built from the attribute id, slot index and operation, so the eighteen modifiers per attribute
 * get distinct ids.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.registry.NightmareTools;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/**
 * Adds the stick's attribute pack: for every template attribute, three
 * modifiers per slot group (mainhand, offhand, feet, legs, chest, head).
 */
public final class EvilAttributeStickAttributeEvents {

    private EvilAttributeStickAttributeEvents() {
    }

    private static final EquipmentSlotGroup[] SLOT_GROUPS = new EquipmentSlotGroup[]{
            EquipmentSlotGroup.MAINHAND,
            EquipmentSlotGroup.OFFHAND,
            EquipmentSlotGroup.FEET,
            EquipmentSlotGroup.LEGS,
            EquipmentSlotGroup.CHEST,
            EquipmentSlotGroup.HEAD
    };

    /**
     * Index i of each value array belongs to SLOT_GROUPS[i], so all four arrays must keep the same
     * length and order.
     */
    private static final double[] ADD_VALUE_PER_SLOT = new double[]{0.08, 0.06, 0.04, 0.05, 0.06, 0.05};

    private static final double[] MULTIPLY_BASE_PER_SLOT = new double[]{0.03, 0.025, 0.02, 0.022, 0.025, 0.02};

    private static final double[] MULTIPLY_TOTAL_PER_SLOT = new double[]{0.03, 0.025, 0.02, 0.022, 0.025, 0.02};

    @SubscribeEvent
    public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!stack.is(NightmareTools.EVIL_ATTRIBUTE_STICK.get())) {
            return;
        }

        for (Holder<Attribute> holder : TrNightmareItemAttributeSources.allTemplateAttributes()) {
            // Attributes without a registry key fall back to one shared placeholder id, which then
            // feeds every modifier id built for them.
            ResourceLocation attrId = holder.unwrapKey()
                    .map(ResourceKey::location)
                    .orElse(ResourceLocation.fromNamespaceAndPath("unknown", "attribute"));
            for (int groupIndex = 0; groupIndex < SLOT_GROUPS.length; groupIndex++) {
                EquipmentSlotGroup group = SLOT_GROUPS[groupIndex];
                // Example for the mainhand on a base of 10: the flat value gives 10.08, the base
                // multiplier adds 3% of that for 10.3824, and the total multiplier scales by 1.03
                // to about 10.694.
                event.addModifier(holder, new AttributeModifier(
                        modifierId(attrId, groupIndex, "add"),
                        ADD_VALUE_PER_SLOT[groupIndex],
                        AttributeModifier.Operation.ADD_VALUE
                ), group);
                event.addModifier(holder, new AttributeModifier(
                        modifierId(attrId, groupIndex, "mul_base"),
                        MULTIPLY_BASE_PER_SLOT[groupIndex],
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                ), group);
                event.addModifier(holder, new AttributeModifier(
                        modifierId(attrId, groupIndex, "mul_total"),
                        MULTIPLY_TOTAL_PER_SLOT[groupIndex],
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                ), group);
            }
        }
    }

    private static ResourceLocation modifierId(ResourceLocation attributeId, int slotIndex, String op) {
        String path = "evil_stick/" + attributeId.getNamespace() + "/" + attributeId.getPath() + "/" + slotIndex + "/" + op;
        // A path over 250 characters is replaced by a hex hash of the attribute id, slot index and
        // operation, which keeps the id short while still varying with all three inputs.
        if (path.length() > 250) {
            path = "evil_stick/h/" + Integer.toHexString(attributeId.hashCode() ^ (slotIndex * 31) ^ op.hashCode());
        }
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }
}
