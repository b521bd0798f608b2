/*
 * Adds a second hit of Tensura light elemental damage to attacks made with a weapon carrying the
 * light_weapon engraving. The static initializer registers a doAdditionalAttack behavior under
 * that id. The singleton's private method then builds the damage source through darkDamage and
 * applies it.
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

public final class LightWeaponEnchantment {
    private static final LightWeaponEnchantment INSTANCE = new LightWeaponEnchantment();
    private LightWeaponEnchantment() {}

    public static Enchantment create() {
        return EngravingEnchantment.create("light_weapon", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    // Light elemental damage dealt by the attacker
    public static DamageSource darkDamage(Entity attacker) {
        // The attacker supplies both the level for the damage registry and the causing entity.
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.LIGHT_ELEMENTAL, attacker);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // This is the same gate as the ice engraving: targets with 60 or more invulnerability
        // ticks are skipped. Otherwise the timer is cleared so the extra hit is not blocked by the
        // main hit's frames.
        if (target.invulnerableTime < 60) {
            target.invulnerableTime = 0;
            // Damage is base times level; for example, 5 base at level 3 gives 15.
            target.hurt(darkDamage(attacker), damage * level);
        }
    }

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "light_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }
}
