/*
 * Defines the Aegis engraving for armor. Loading the class registers a behavior under
 * trnightmare:aegis that gives every stack an enchantment glint, and create builds the enchantment
 * for armor-enchantable items in armor slots. getDamageProtection cancels incoming damage while
 * the wearer is blocking.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Engraving enchant: Aegis.
 */
public final class AegisEnchantment implements IInherentEngrave {
    /**
     * The single instance is created before the static block runs, so the registered behavior can
     * delegate to it.
     */
    private static final AegisEnchantment INSTANCE = new AegisEnchantment();

    static {
        var id = ResourceLocation.fromNamespaceAndPath("trnightmare", "aegis");
        EngravingBehaviors.register(id, new EngravingBehavior() {
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    private AegisEnchantment() {}

    @SuppressWarnings("unused")
    public static Enchantment create() {
        return EngravingEnchantment.create("aegis", ItemTags.ARMOR_ENCHANTABLE, 10, EquipmentSlotGroup.ARMOR);
    }

    /**
     * Returns how much damage to negate: a non-armor slot gives 0, a blocking wearer gets the full
     * amount (8 damage while blocking returns 8), and otherwise 0.
     */
    public float getDamageProtection(int level, DamageSource source, LivingEntity wearer, EquipmentSlot slot, float damage) {
        if (!slot.isArmor()) return 0;
        // Blocking wearers negate the full damage
        if (wearer.isBlocking()) {
            return damage;
        }
        return 0;
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }
}
