/*
 * Grants a flat +45 attack damage to a main-hand weapon that has this engraving and passes
 * VampirismTransformationGearEvents.isHunterAxeUltimate. The enchantment built by create() accepts
 * the broader weapon-enchantable tag rather than only sharp weapons. The nested handler,
 * registered on the event bus by its annotation, adds the modifier as the stack's attributes are
 * collected, so no on-hit code is involved.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismTransformationGearEvents;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/**
 * Partial Mithril Transformation — Vampirism Hunter Axe (ultimate) only.
 */
public final class PartialMithrilTransformationEnchantment {

    private PartialMithrilTransformationEnchantment() {}

    public static Enchantment create() {
        return EngravingEnchantment.create("partial_mithril_transformation",
                ItemTags.WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    @EventBusSubscriber(modid = "trnightmare")
    public static final class AttributeModifierHandler {

        /**
         * Stable id for this bonus, different from the magisteel handler's id.
         */
        private static final ResourceLocation ATTACK_BONUS =
                ResourceLocation.fromNamespaceAndPath("trnightmare", "partial_mithril_transformation_attack");

        @SubscribeEvent
        public static void onAttributeModifiers(ItemAttributeModifierEvent event) {
            ItemStack stack = event.getItemStack();
            // Both checks must pass, and the level itself does not change the bonus.
            if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PARTIAL_MITHRIL_TRANSFORMATION, stack) <= 0) {
                return;
            }
            if (!VampirismTransformationGearEvents.isHunterAxeUltimate(stack)) {
                return;
            }
            // A flat 45 added to attack damage, active only in the main-hand slot group.
            event.addModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                    ATTACK_BONUS, 45.0, AttributeModifier.Operation.ADD_VALUE
            ), EquipmentSlotGroup.MAINHAND);
        }
    }
}
