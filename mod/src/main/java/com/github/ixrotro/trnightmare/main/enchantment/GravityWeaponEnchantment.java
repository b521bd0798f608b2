/*
 * Defines the gravity_weapon engraving for sharp main-hand weapons. It registers a behavior that
 * follows each attack with a second hit of Tensura gravity-elemental damage. That hit equals the
 * base damage multiplied by the engraving level. darkDamage builds that source with the attacker
 * as its causing entity.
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

public final class GravityWeaponEnchantment {

    static {

        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "gravity_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {

            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                GravityWeaponEnchantment.INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }

        });

    }

    //Used for the static initializer block
    private static final GravityWeaponEnchantment INSTANCE = new GravityWeaponEnchantment();
    private GravityWeaponEnchantment() {

    }

    ///
    /// Methods
    ///

    public static Enchantment create() {
        // Targets sharp-weapon-enchantable items in the main hand.
        return EngravingEnchantment.create("gravity_weapon", net.minecraft.tags.ItemTags.SHARP_WEAPON_ENCHANTABLE, 10,
                EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Resolves the gravity-elemental damage type from host's level and credits host as the source.
     */
    public static DamageSource darkDamage(Entity host) {
        return TensuraDamageTypes.getEntityDamageSource(host.level(), TensuraDamageTypes.GRAVITY_ELEMENTAL, host);
    }

    ///
    /// Impl
    ///

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // The extra hit fires only while the target's invulnerability time is below 60. Clearing
        // it to 0 lets the hit land right after the main one. Any entity is hit, not only living
        // ones. For example, base damage 8 at level 3 deals 24.
        if (target.invulnerableTime < 60) {
            target.invulnerableTime = 0;
            target.hurt(darkDamage(attacker), damage * level);
        }
    }

}
