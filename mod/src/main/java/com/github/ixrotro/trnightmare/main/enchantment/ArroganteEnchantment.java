/*
 * Defines the Arrogante engraving for sharp weapons in the main hand. The static block registers a
 * behavior under trnightmare:arrogante whose extra-attack hook deals the hit's damage again,
 * scaled by level, as a Tensura CORROSION damage source credited to the attacker. create builds
 * the enchantment.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ArroganteEnchantment {
    private static final ArroganteEnchantment INSTANCE = new ArroganteEnchantment();

    static {
        var id = ResourceLocation.fromNamespaceAndPath("trnightmare", "arrogante");
        EngravingBehaviors.register(id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private ArroganteEnchantment() {}

    @SuppressWarnings("unused")
    public static Enchantment create() {
        return EngravingEnchantment.create("arrogante", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    public static DamageSource darkDamage(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.CORROSION, attacker);
    }

    /**
     * This applies to any entity, living or not. When the target's invulnerable time is under 60
     * ticks, it is reset to 0 so the second hurt call is not swallowed by the main hit's cooldown.
     * The extra damage is the passed base damage times level, e.g. 6 × 2 = 12 at level 2.
     */
    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        if (target.invulnerableTime < 60) {
            target.invulnerableTime = 0;
            target.hurt(darkDamage(attacker), damage * level);
        }
    }
}
