/*
 * Builds the Reaver engraving's Enchantment and ties it to a behaviour that wears the wielder's
 * weapon down. The static block registers that behaviour under trnightmare:reaver when the class
 * is initialised, and the first call to create() triggers that. The behaviour then forwards each
 * additional-attack callback to the private implementation, which charges extra durability to the
 * main-hand item.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * The Reaver engraving.
 *
 * On every attack, the weapon loses (3 * level) durability.
 */
public final class ReaverEnchantment {

    /**
     * Declared before the static block, so it is already assigned when the registered behaviour
     * first forwards a call to it.
     */
    private static final ReaverEnchantment INSTANCE = new ReaverEnchantment();

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "reaver");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker,
                                           Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private ReaverEnchantment() {
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("reaver", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private void doAdditionalAttackImpl(ItemStack weapon, LivingEntity attacker,
                                        Entity target, int level, float baseDamage) {
        if (weapon.isEmpty()) return;
        if (!weapon.isDamageableItem()) return;
        // The charge is 3 per level, so level 2 costs 6 points, billed to the attacker's main-hand
        // slot. The early returns above leave empty or undamageable stacks untouched.
        weapon.hurtAndBreak(1 * level * 3, attacker, EquipmentSlot.MAINHAND);
    }
}
