/*
 * Builds the storm_weapon engraving's Enchantment and, when the class is initialised, registers a
 * behaviour that answers each additional-attack callback with a second hit of Lightning elemental
 * damage. The static block runs on the first call to create(). INSTANCE is assigned before that
 * block, so the forwarding behaviour never sees it null.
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
 * The storm weapon engraving.
 *
 * Deals extra Lightning elemental damage on attack.
 */
public final class StormWeaponEnchantment {

    private static final StormWeaponEnchantment INSTANCE = new StormWeaponEnchantment();

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "storm_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker,
                                           Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private StormWeaponEnchantment() {
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("storm_weapon", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Lightning elemental damage source attributed to the attacker.
     */
    public static DamageSource darkDamage(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.LIGHTNING_ELEMENTAL, attacker);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker,
                                        Entity target, int level, float damage) {
        // A target that already has 60 or more invulnerability ticks gets no extra hit. Otherwise
        // the timer is cleared so the bonus is not absorbed by the window the main hit just
        // opened. The hit deals base damage times level: 7 base at level 2 gives 14, before the
        // target's own reductions.
        if (target.invulnerableTime < 60) {
            target.invulnerableTime = 0;
            target.hurt(darkDamage(attacker), damage * level);
        }
    }
}
