/*
 * Defines the Armor Breaker engraving for sharp weapons in the main hand. Loading the class
 * registers a behavior under trnightmare:armor_breaker whose extra-attack hook deals bonus damage
 * from the armor difference, and create builds the enchantment. The bonus is dealt through
 * darkDamage, a Tensura damage source of the EARTH_ELEMENTAL type credited to the attacker.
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

public final class ArmorBreakerEnchantment {
    private static final ArmorBreakerEnchantment INSTANCE = new ArmorBreakerEnchantment();

    static {
        var id = ResourceLocation.fromNamespaceAndPath("trnightmare", "armor_breaker");
        EngravingBehaviors.register(id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private ArmorBreakerEnchantment() {}

    @SuppressWarnings("unused")
    public static Enchantment create() {
        return EngravingEnchantment.create("armor_breaker", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    /**
     * The source is built in the attacker's level and names the attacker, so the bonus hit is
     * credited to them.
     */
    public static DamageSource darkDamage(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.EARTH_ELEMENTAL, attacker);
    }

    /**
     * Only living targets have an armor value; other entities are skipped. Targets with an
     * invulnerable time of 60 ticks or more are left alone; below that the timer is cleared so the
     * bonus hurt call is not absorbed by the cooldown from the main hit. Bonus = (target armor −
     * attacker armor) × 0.5 × level, e.g. 20 against 8 at level 3 gives 12 × 0.5 × 3 = 18, and
     * equal or lower target armor gives nothing.
     */
    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
        if (target instanceof LivingEntity livingTarget) {
            float attackerArmor = attacker.getArmorValue();
            float targetArmor = livingTarget.getArmorValue();
            if (target.invulnerableTime < 60) {
                target.invulnerableTime = 0;
                // Bonus damage scales with how much more armor the target has than the attacker
                float armorDiff = targetArmor - attackerArmor;
                if (armorDiff > 0) {
                    float bonusDamage = armorDiff * 0.5f * level;
                    target.hurt(darkDamage(attacker), bonusDamage);
                }
            }
        }
    }
}
