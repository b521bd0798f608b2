/*
 * Applies a gold-coloured beneficial effect. When the effect starts, it adds an ADDITION modifier
 * to Attributes.f_22281_ and a MULTIPLY_TOTAL modifier to Attributes.f_22279_, both sized by the
 * amplifier. When the effect ends, it removes them again. The two UUID constants tie each added
 * modifier to its removal.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ApotheosisEffect extends MobEffect {
    public ApotheosisEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700); // Color is gold/divine
    }

    private static final UUID ATTACK_BOOST_UUID = java.util.UUID.fromString("f3e7f502-dbb1-4c74-b07e-5e60efb3a81f");
    private static final UUID SPEED_BOOST_UUID = java.util.UUID.fromString("3b2b87ac-9b90-4b48-a74c-0d8f19e73e5e");

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true; // Apply every tick
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // At amplifier 0 this gives +20 and a 0.2 multiplier, so the final value is ×1.2. At
        // amplifier 2 it gives +50 and 0.5, so the final value is ×1.5.
        double attackBoost = 20.0 + (amplifier * 15.0); // Massive attack increase
        double speedMultiplier = 0.2 + (amplifier * 0.15); // Speed increase multiplier

        // An entity may have no f_22281_ instance, so this one is checked; f_22279_ is fetched
        // without a check.
        if (entity.m_21051_(Attributes.f_22281_) != null) {
            entity.m_21051_(Attributes.f_22281_).m_22118_(new AttributeModifier(
                    ATTACK_BOOST_UUID,
                    "apotheosis_attack_boost",
                    attackBoost,
                    AttributeModifier.Operation.ADDITION
            ));
        }

        entity.m_21051_(Attributes.f_22279_).m_22118_(new AttributeModifier(
                SPEED_BOOST_UUID,
                "apotheosis_speed_boost",
                speedMultiplier,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // Removal mirrors the add, with the same UUIDs and the same null guard.
        if (entity.m_21051_(Attributes.f_22281_) != null) {
            entity.m_21051_(Attributes.f_22281_).m_22120_(ATTACK_BOOST_UUID);
        }
        entity.m_21051_(Attributes.f_22279_).m_22120_(SPEED_BOOST_UUID);
    }
}
