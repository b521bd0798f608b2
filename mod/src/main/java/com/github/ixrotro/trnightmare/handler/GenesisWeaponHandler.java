package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.main.weapon.TheWorldSword;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Reduces physical damage taken by a player holding TheWorldSword.
 *
 * How much damage still gets through depends on the attacker:
 * - Haki Coat: 50% (amplifier 1 or higher) or 25% (amplifier 0)
 * - Magic Aura, or Cook not in the active preset: 25%
 * - otherwise: 0.1%
 */
public class GenesisWeaponHandler {

    /**
     * Listens for incoming damage. If the damaged player holds TheWorldSword,
     * the damage is scaled by the attacker's status.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        if (target instanceof Player player) {
            ItemStack mainhand = player.getMainHandItem();

            // Only proceed if player is holding TheWorldSword
            if (mainhand.getItem() instanceof TheWorldSword) {

                // Scale incoming physical damage by the attacker's aura
                float multiplier = reducePhysicalDamageBasedOnAura(source, player);
                // The multiplier scales the whole incoming amount: 40 damage against Haki Coat at
                // amplifier 1 becomes 20.
                event.setAmount(event.getAmount() * multiplier);
            }
        }
    }

    public static float reducePhysicalDamageBasedOnAura(DamageSource source, LivingEntity player) {
        // Non-physical damage passes through unchanged.
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return 1.0F;

        Entity attacker = source.getEntity();
        // Hits without a living attacker, such as environmental damage, keep only 0.1%: 1000
        // becomes 1.
        if (!(attacker instanceof LivingEntity entity)) return 0.001F;

        // Haki Coat is checked first, so it decides the result even when Magic Aura is also
        // active.
        MobEffectInstance haki = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT));
        if (haki != null) {
            int amp = haki.getAmplifier();
            if (amp >= 1) return 0.50F;     // Level 2
            if (amp >= 0) return 0.25F;    // Level 1
        }

        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA))) {
            return 0.25F;
        }

        // Reached only without Haki Coat or Magic Aura. Attackers without Cook in their active
        // preset get 25%, and those with it get 0.1%.
        if (!TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(UniqueSkills.COOK.get())) {
            return 0.25F;
        }

        return 0.001F;
    }
}
