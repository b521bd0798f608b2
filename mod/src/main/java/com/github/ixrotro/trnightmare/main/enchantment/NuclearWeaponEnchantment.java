/*
 * Registers an on-hit behavior for the "nuclear_weapon" engraving that strikes the target a second
 * time with the mod's nuclear damage source. The amount is the hit's damage times the engraving
 * level. The registration in the static block runs once the class is loaded.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class NuclearWeaponEnchantment {

    private static final NuclearWeaponEnchantment INSTANCE = new NuclearWeaponEnchantment();
    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private NuclearWeaponEnchantment() {}

    public static Enchantment create() {
        return EngravingEnchantment.create("nuclear_weapon", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // When the target's hurt-cooldown counter is already 60 or more, the extra hit is skipped
        // entirely.
        if (target.invulnerableTime < 60) {
            // Zeroing the counter keeps this follow-up hit from being absorbed by the
            // hurt-cooldown that the weapon's own hit has just set.
            target.invulnerableTime = 0;
            DamageSource iceDamage = NightmareDamageSources.nuclearDamage(attacker);
            // Example: a hit with 8 base damage at level 3 deals a further 24.
            target.hurt(iceDamage, damage * level);
        }
    }
}
