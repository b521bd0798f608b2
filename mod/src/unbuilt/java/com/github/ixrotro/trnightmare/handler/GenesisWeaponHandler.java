/*
 * Scales damage taken by a player when the stack in the mainhand variable is a TheWorldSword.
 * onLivingHurt multiplies the event amount by the factor that reducePhysicalDamageBasedOnAura
 * picks from the attacker's state. Non-physical damage is left unchanged. Physical hits become
 * 0.5, 0.25 or 0.001 of their amount, depending on the attacker's Haki, Magic Aura and Cook skill.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.main.weapon.TheWorldSword;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GenesisWeaponHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        if (target instanceof Player player) {
            ItemStack mainhand = player.m_21205_();
            if (mainhand.m_41720_() instanceof TheWorldSword) {
                // Example: a physical hit of 1000 from an attacker with no Haki or Magic Aura and
                // with Cook in a slot becomes 1000 × 0.001 = 1.
                float multiplier = reducePhysicalDamageBasedOnAura(source, player);
                event.setAmount(event.getAmount() * multiplier);
            }
        }
    }

    /**
     * The checks run in order: Haki first, then Magic Aura or Cook, then the default. The first
     * one that matches decides the factor.
     */
    public static float reducePhysicalDamageBasedOnAura(DamageSource source, LivingEntity player) {
        if (!DamageSourceHelper.isPhysicalAttack(source))
            return 1.0f; // If not physical, don't change damage

        Entity attacker = source.m_7639_();
        // If the attacker is not a LivingEntity, including when there is none, the result goes
        // straight to 0.001.
        if (attacker instanceof LivingEntity living) {

            // Check Haki
            MobEffectInstance haki = living.m_21124_(TensuraMobEffects.HAKI_COAT.get());
            if (haki != null) {
                int amp = haki.m_19564_();
                // Amplifier 1 or higher halves the damage, and amplifier 0 quarters it. A negative
                // amplifier falls through to the next check.
                if (amp >= 1) {
                    return 0.5f;
                } else if (amp >= 0) {
                    return 0.25f;
                }
            }

            // If attacker has Magic Aura or no Cook skill in a slot, return 0.25
            if (living.m_21023_(TensuraMobEffects.MAGIC_AURA.get())
                    || !TensuraSkillCapability.isSkillInSlot(living, UniqueSkills.COOK.get())) {
                return 0.25f;
            }
        }

        return 0.001f; // Default 0.1%
    }
}
