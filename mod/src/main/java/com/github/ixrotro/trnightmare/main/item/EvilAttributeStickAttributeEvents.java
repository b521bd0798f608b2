/*
 * Contributes the stick's modifiers whenever a stack's attribute modifiers are gathered, and
 * returns at once for any other stack. The three value arrays run parallel to SLOT_GROUPS, and
 * modifierId builds each id from the attribute, the slot index and the operation. With all 100
 * listed attributes resolved, one event adds 100 * 6 * 3 = 1800 modifiers; with only the 31
 * vanilla ones, it adds 558.
 */
package com.github.ixrotro.trnightmare.main.item;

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
 * Adds modifiers to the evil attribute stick for every attribute from
 * {@link TrNightmareItemAttributeSources#allTemplateAttributes()}, in each equipment slot group.
 *
 * <p>Per attribute and slot group, three modifiers are added:
 * <ul>
 *   <li>{@link AttributeModifier.Operation#ADD_VALUE}</li>
 *   <li>{@link AttributeModifier.Operation#ADD_MULTIPLIED_BASE}</li>
 *   <li>{@link AttributeModifier.Operation#ADD_MULTIPLIED_TOTAL}</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class EvilAttributeStickAttributeEvents {

    /**
     * The index of each group here selects its value from every per-slot array and also appears in
     * the modifier id. Each array must therefore keep this length and order.
     */
    private static final EquipmentSlotGroup[] SLOT_GROUPS = {
            EquipmentSlotGroup.MAINHAND,
            EquipmentSlotGroup.OFFHAND,
            EquipmentSlotGroup.FEET,
            EquipmentSlotGroup.LEGS,
            EquipmentSlotGroup.CHEST,
            EquipmentSlotGroup.HEAD
    };

    /**
     * Per-slot-group modifier values, indexed like {@link #SLOT_GROUPS}.
     */
    private static final double[] ADD_VALUE_PER_SLOT = {
            0.08, 0.06, 0.04, 0.05, 0.06, 0.05
    };
    private static final double[] MULTIPLY_BASE_PER_SLOT = {
            0.03, 0.025, 0.02, 0.022, 0.025, 0.02
    };
    /**
     * These are the same numbers as the base multipliers, but applied as ADD_MULTIPLIED_TOTAL,
     * which compounds on the result. For one attribute with base 10 and only the main-hand
     * modifiers: 10 + 0.08 = 10.08, times 1.03 from mul_base gives 10.3824, and times 1.03 again
     * gives about 10.694.
     */
    private static final double[] MULTIPLY_TOTAL_PER_SLOT = {
            0.03, 0.025, 0.02, 0.022, 0.025, 0.02
    };

    private EvilAttributeStickAttributeEvents() {
    }

    @SubscribeEvent
    public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!stack.is(NightmareTools.EVIL_ATTRIBUTE_STICK.get())) {
            return;
        }

        for (Holder<Attribute> holder : TrNightmareItemAttributeSources.allTemplateAttributes()) {
            // A holder without a registry key gets the placeholder id unknown:attribute, so its
            // modifier ids can still be built.
            ResourceLocation attrId = holder.unwrapKey()
                    .map(ResourceKey::location)
                    .orElse(ResourceLocation.fromNamespaceAndPath("unknown", "attribute"));
            for (int gi = 0; gi < SLOT_GROUPS.length; gi++) {
                EquipmentSlotGroup group = SLOT_GROUPS[gi];
                event.addModifier(holder,
                        new AttributeModifier(modifierId(attrId, gi, "add"), ADD_VALUE_PER_SLOT[gi],
                                AttributeModifier.Operation.ADD_VALUE), group);
                event.addModifier(holder,
                        new AttributeModifier(modifierId(attrId, gi, "mul_base"), MULTIPLY_BASE_PER_SLOT[gi],
                                AttributeModifier.Operation.ADD_MULTIPLIED_BASE), group);
                event.addModifier(holder,
                        new AttributeModifier(modifierId(attrId, gi, "mul_total"), MULTIPLY_TOTAL_PER_SLOT[gi],
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), group);
            }
        }
    }

    private static ResourceLocation modifierId(ResourceLocation attributeId, int slotIndex, String op) {
        String path = "evil_stick/" + attributeId.getNamespace() + "/" + attributeId.getPath() + "/"
                + slotIndex + "/" + op;
        // An overlong path is replaced by the hex of the attribute id hash XOR slot index times 31
        // XOR the operation hash. At slot index 0 the slot term is 0 and drops out.
        if (path.length() > 250) {
            path = "evil_stick/h/" + Integer.toHexString(attributeId.hashCode() ^ (slotIndex * 31) ^ op.hashCode());
        }
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }
}
