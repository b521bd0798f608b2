/*
 * Grants a beneficial effect whose constructor registers a MULTIPLY_TOTAL modifier of 1.0 on
 * Attributes.f_22283_, while its real behaviour sits in the static onDamage listener: when a
 * living attacker that carries ACCELERATION deals damage, it is moved onto the target's position
 * and a sound plays there. Because m_6584_ returns false, the per-tick hook never does anything.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;

import java.util.UUID;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class AccelerationEffect extends MobEffect {
    private static final UUID ATTACK_SPEED_UUID = UUID.fromString("ec902b92-d4d7-4a97-953b-68c88f30a14a");

    public AccelerationEffect() {
        super(MobEffectCategory.BENEFICIAL, 65535);

        // MULTIPLY_TOTAL with 1.0 scales the final value by 1 + 1.0, so a value of 4 becomes 8.
        this.m_19472_(Attributes.f_22283_, ATTACK_SPEED_UUID.toString(), 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Handled by the event below
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        // Damage whose m_7639_ is not a LivingEntity is ignored.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        if (!attacker.m_21023_(NightmareMobEffects.ACCELERATION.get())) return;

        LivingEntity target = event.getEntity();

        // The f_19853_ fields are compared by reference, so a target held in a different f_19853_
        // object triggers no move.
        if (attacker.f_19853_ == target.f_19853_) {
            attacker.m_6021_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            attacker.f_19853_.m_5594_(null, attacker.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }
}
