package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * The Wrath engraving.
 *
 * Deals bonus damage proportional to the wielder's Rampage or
 * Arrogance level, whichever is higher.
 */
public final class WrathEnchantment implements IInherentEngrave {

    private static final WrathEnchantment INSTANCE = new WrathEnchantment();

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "wrath");
        // Registered when the class is first initialized, such as by create().
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker,
                                           Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    private WrathEnchantment() {
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("wrath", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker,
                                        Entity target, int enchantLevel, float baseDamage) {
        // Non-living targets and an enchant level of 0 or below get no bonus.
        if (!(target instanceof LivingEntity living) || enchantLevel <= 0) return;

        // Wrath fires whenever Rampage or Arrogance (or both) is active.
        // Take the higher amplifier (+1 to make it a level number) as the
        // scaling multiplier; if neither is active, no bonus. The bonus is
        // +25% of base damage per level, times the enchant level.
        int rampageLevel = 0;
        int arroganceLevel = 0;
        // Each check needs hasEffect first, because getEffect on an absent effect returns null and
        // has no amplifier to read.
        if (attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE))) {
            rampageLevel = attacker.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE)).getAmplifier() + 1;
        }
        if (attacker.hasEffect(NightmareMobEffects.ARROGANCE)) {
            arroganceLevel = attacker.getEffect(NightmareMobEffects.ARROGANCE).getAmplifier() + 1;
        }
        int effectiveLevel = Math.max(rampageLevel, arroganceLevel);
        if (effectiveLevel <= 0) return;

        // Example: base 8, Rampage amplifier 1 (level 2), no Arrogance, enchant level 3 gives 8 *
        // 0.5 * 3 = 12 bonus. The bonus has no cap.
        float bonus = baseDamage * (0.25f * effectiveLevel) * enchantLevel;
        // A separate hit on top of the main attack, attributed to the attacker as a mob attack.
        // Like the elemental engravings, it resets invulnerableTime so the main hit's window does
        // not absorb it.
        living.invulnerableTime = 0;
        living.hurt(living.damageSources().mobAttack(attacker), bonus);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }
}
