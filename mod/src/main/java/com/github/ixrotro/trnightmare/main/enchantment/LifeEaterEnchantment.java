/*
 * Heals the attacker by a share of the base damage when a weapon with the life_eater engraving
 * hits a living target, and makes that engraving always render with glint. The static initializer
 * registers both behaviors together under the life_eater id, and each forwards to a private method
 * on the singleton.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class LifeEaterEnchantment {
    private static final LifeEaterEnchantment INSTANCE = new LifeEaterEnchantment();

    private LifeEaterEnchantment() {}
    public static Enchantment create() {
        return EngravingEnchantment.create("life_eater", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // Non-living targets give no healing.
        if (!(target instanceof LivingEntity)) return;

        // The share is 5% plus 5% per level. Level 1 heals 10% of the damage, and 10 base damage
        // at level 3 heals 2.
        float lifesteal = damage * (0.05f + 0.05f * level); // Scales with level
        attacker.heal(lifesteal);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "life_eater");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }
}
