/*
 * Beneficial effect that, when it starts, adds an ADDITION modifier to Attributes.f_22281_ and a
 * MULTIPLY_TOTAL modifier to Attributes.f_22284_, both sized by the amplifier. When it ends, it
 * removes both by their UUIDs. The amount formulas match ApotheosisEffect; only the second
 * attribute differs.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArroganzMirrorEffect extends MobEffect {
    public ArroganzMirrorEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700); // Color is gold/divine
    }

    private static final UUID ARROGANZ_ATTACK_UUID = java.util.UUID.fromString("3b6c9f5d-82f9-4e4a-9d39-7136db1e86c8");
    private static final UUID ARROGANZ_ARMOR_UUID = java.util.UUID.fromString("fbdc3853-fb8b-4c25-87eb-0135b4a9d9f0");


    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true lets the per-tick hook run every tick, though this class has no m_6742_
        // override.
        return true; // Apply every tick
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        double attackBoost = 20.0 + (amplifier * 15.0); // Attack increase
        // The variable named speedMultiplier feeds the f_22284_ modifier. At amplifier 1 it is
        // 0.35, scaling the final value by 1.35, alongside an attack bonus of 35.
        double speedMultiplier = 0.2 + (amplifier * 0.15); // Armor increase multiplier

        // Only f_22281_ is null-checked, both here and when removing; f_22284_ is used directly.
        if (entity.m_21051_(Attributes.f_22281_) != null) {
            entity.m_21051_(Attributes.f_22281_).m_22118_(new AttributeModifier(
                    ARROGANZ_ATTACK_UUID,
                    "envy_attack_boost",
                    attackBoost,
                    AttributeModifier.Operation.ADDITION
            ));
        }

        entity.m_21051_(Attributes.f_22284_).m_22118_(new AttributeModifier(
                ARROGANZ_ARMOR_UUID,
                "envy_armor_boost",
                speedMultiplier,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        if (entity.m_21051_(Attributes.f_22281_) != null) {
            entity.m_21051_(Attributes.f_22281_).m_22120_(ARROGANZ_ATTACK_UUID);
        }
        entity.m_21051_(Attributes.f_22284_).m_22120_(ARROGANZ_ARMOR_UUID);
    }
}
