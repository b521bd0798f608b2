/*
 * Defines the Black Blade engraving for sharp weapons in the main hand. The static block registers
 * a behavior under trnightmare:black_blade whose extra-attack hook applies Tensura's BLACK_BURN
 * effect to a living target, and create builds the enchantment.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class BlackBladeEnchantment {
    private static final BlackBladeEnchantment INSTANCE = new BlackBladeEnchantment();

    static {
        var id = ResourceLocation.fromNamespaceAndPath("trnightmare", "black_blade");
        EngravingBehaviors.register(id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private BlackBladeEnchantment() {}

    @SuppressWarnings("unused")
    public static Enchantment create() {
        return EngravingEnchantment.create("black_blade", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Only living targets with a positive level are affected, and the damage value is not used.
     * The effect lasts 100 ticks, which is 5 seconds at the normal 20 ticks per second, with
     * amplifier level + 2. Because amplifier 0 is the first tier, level 1 gives the fourth tier.
     */
    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        if (target instanceof LivingEntity livingTarget && level > 0) {
            livingTarget.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 100, level + 2));
        }
    }
}
