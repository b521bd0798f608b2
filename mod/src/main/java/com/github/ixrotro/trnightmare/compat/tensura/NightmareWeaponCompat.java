/*
 * Builds item properties for swords that get the standard sword damage and attack speed for a
 * tier, plus optional flat additions to entity and block interaction range. modifierId makes the
 * namespaced IDs that swordWithExtraReach attaches to the extra modifiers. A caller passes only
 * numbers and a Properties object and gets that object back with its attributes set.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Helper for building {@link SwordItem} base attributes with extra
 * entity and block reach.
 */
public final class NightmareWeaponCompat {
    private NightmareWeaponCompat() {}

    /** Stable per-weapon attribute modifier IDs under the Nightmare namespace. */
    public static ResourceLocation modifierId(String id) {
        // For example, "extra_entity_reach" becomes trnightmare:weapon/extra_entity_reach; every
        // sword built here reuses the same two IDs, so an ID names the kind of bonus rather than a
        // particular weapon.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "weapon/" + id);
    }

    /** Vanilla-style sword stats with extra entity (and optional block) reach. */
    public static Item.Properties swordWithExtraReach(
            Tier tier,
            int attackDamage,
            float attackSpeed,
            double entityReachExtra,
            double blockReachExtra,
            Item.Properties properties) {
        ItemAttributeModifiers base = SwordItem.createAttributes(tier, attackDamage, attackSpeed);
        // A zero bonus adds no modifier at all. withModifierAdded returns a new component, which
        // is why base is reassigned. With entityReachExtra 1.5 the wielder's entity range rises by
        // 1.5 while the sword is in the main hand.
        if (entityReachExtra != 0.0) {
            base = base.withModifierAdded(
                    Attributes.ENTITY_INTERACTION_RANGE,
                    new AttributeModifier(modifierId("extra_entity_reach"), entityReachExtra, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }
        if (blockReachExtra != 0.0) {
            base = base.withModifierAdded(
                    Attributes.BLOCK_INTERACTION_RANGE,
                    new AttributeModifier(modifierId("extra_block_reach"), blockReachExtra, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }
        return properties.attributes(base);
    }
}
