/*
 * Defines the genesis_grade engraving and, whenever an item's attribute modifiers are gathered,
 * gives an engraved stack a main-hand attack damage bonus scaled from the "EP" number in its
 * custom data. The same handler also marks the stack unbreakable. It does this both with a flag in
 * custom data and with the Unbreakable component. The nested handler class is picked up by the
 * event bus through its annotation, and create only builds the enchantment through
 * EngravingEnchantment.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

public final class GenesisGradeEnchantment {

    private GenesisGradeEnchantment() {
    }

    public static Enchantment create() {
        // Targets durability-enchantable items and is active in any equipment slot.
        return EngravingEnchantment.create("genesis_grade", net.minecraft.tags.ItemTags.DURABILITY_ENCHANTABLE, 10,
                EquipmentSlotGroup.ANY);
    }

    /**
     * One fixed id is used for the bonus modifier every time the event fires.
     */
    private static final ResourceLocation GENESIS_EP_ATTACK_BONUS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "genesis_ep_attack_bonus");

    @EventBusSubscriber(modid = "trnightmare")
    public static final class AttributeModifierHandler {
        @SubscribeEvent
        public static void onAttributeModifiers(ItemAttributeModifierEvent event) {
            ItemStack stack = event.getItemStack();
            // Stacks without the engraving keep their modifiers as they are.
            if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GENESIS_GRADE, stack) <= 0) {
                return;
            }
            // With no custom data there is no EP to read, so the stack gets neither the bonus nor
            // the unbreakable marks.
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null) {
                return;
            }

            // The copied tag is edited and written back as a whole below.
            CompoundTag tag = customData.copyTag();
            double ep = tag.getDouble("EP");
            // A missing "EP" reads as 0, which gives a 0 bonus. For example, EP 2000 gives 2000 ×
            // 0.005 = +10 attack damage.
            double bonus = ep * 0.005;

            // The bonus counts only while the stack is in the main hand, even though the engraving
            // itself is active in any slot.
            event.addModifier(
                    Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(GENESIS_EP_ATTACK_BONUS, bonus, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND
            );

            // This write-back runs each time modifiers are gathered for an engraved stack that has
            // custom data.
            tag.putBoolean("Unbreakable", true);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        }
    }

}
