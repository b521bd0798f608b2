/*
 * Builds the wind_weapon engraving's Enchantment and, when the class is initialised, registers a
 * behaviour that answers each additional-attack callback with an extra hit of Wind elemental
 * damage. It follows the same pattern as the storm engravings: INSTANCE is set first, the static
 * block registers the forwarding behaviour, and create() returns the enchantment built by
 * EngravingEnchantment.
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

/**
 * The wind weapon engraving.
 *
 * Deals extra Wind elemental damage on attack.
 */
public final class WindWeaponEnchantment {

    private static final WindWeaponEnchantment INSTANCE = new WindWeaponEnchantment();

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "wind_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker,
                                           Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private WindWeaponEnchantment() {
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("wind_weapon", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Returns a Wind elemental damage source from the attacker's level, naming the attacker as its
     * cause.
     */
    public static DamageSource darkDamage(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.WIND_ELEMENTAL, attacker);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker,
                                        Entity target, int level, float damage) {
        // The hit is skipped when the target already has 60 or more invulnerability ticks.
        // Otherwise the timer is cleared so the bonus hit is not blocked, and it deals damage
        // times level: 4 base at level 3 gives 12.
        if (target.invulnerableTime < 60) {
            target.invulnerableTime = 0;
            target.hurt(darkDamage(attacker), damage * level);
        }
    }
}
