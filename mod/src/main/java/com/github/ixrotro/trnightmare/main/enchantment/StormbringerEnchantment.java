/*
 * Builds the stormbringer engraving's Enchantment and, when the class is initialised, registers a
 * behaviour that follows each additional-attack callback with two extra hits, first Wind and then
 * Lightning elemental damage. INSTANCE is assigned before the static block runs, so the forwarding
 * behaviour can use it. The first call to create() is what usually triggers that initialisation.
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
 * The Stormbringer engraving.
 *
 * Deals extra Wind then Lightning elemental damage on attack.
 */
public final class StormbringerEnchantment {

    private static final StormbringerEnchantment INSTANCE = new StormbringerEnchantment();

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "stormbringer");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker,
                                           Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private StormbringerEnchantment() {
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("stormbringer", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Each damage source is built fresh per call from the attacker's level and names the attacker
     * as its cause.
     */
    public static DamageSource windDamage(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.WIND_ELEMENTAL, attacker);
    }

    public static DamageSource lightningDamage(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.LIGHTNING_ELEMENTAL, attacker);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker,
                                        Entity target, int level, float damage) {
        // Targets that already have 60 or more invulnerability ticks get neither hit. The check is
        // made only once, so the lightning hit still lands even if the wind hit raised the timer.
        if (target.invulnerableTime < 60) {
            // Cleared before the wind hit and again before the lightning hit, so neither hit is
            // blocked by the cooldown the previous one left.
            target.invulnerableTime = 0;
            // Each hit deals damage times level. At 5 base and level 3 that is 15 wind plus 15
            // lightning, 30 in all before the target's own reductions.
            target.hurt(windDamage(attacker), damage * level);
            target.invulnerableTime = 0;
            target.hurt(lightningDamage(attacker), damage * level);
        }
    }
}
