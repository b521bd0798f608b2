/*
 * A mob effect that lowers an entity's attack damage and movement speed by multiplying their
 * totals by an amplifier-scaled amount, then strips both modifiers when removal runs. The per-tick
 * method removes and re-adds each modifier under a fixed UUID. The removal method then deletes
 * modifiers by those same UUIDs, so the two methods must agree on them.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.manasmods.tensura.effect.template.SkillMobEffect;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Rebuilds its two penalties every tick so their size follows the current amplifier.
 */
public class CowardEffect extends SkillMobEffect {
    public CowardEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returns true whatever the duration or amplifier, so this check never skips a tick.
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        AttributeInstance damageAttr = entity.m_21051_(Attributes.f_22281_);
        AttributeInstance speedAttr = entity.m_21051_(Attributes.f_22279_);

        // These UUIDs must match those in m_6386_ exactly, or the penalty would stay on the entity
        // after removal.
        UUID damageUUID = UUID.fromString("aa4b5ac6-003b-4571-8c6e-92d7bfc6c503");
        UUID speedUUID = UUID.fromString("412e7699-e61c-44a9-b8e8-7e8486d4f205");

        // The previous tick's modifier with this UUID is removed first so the re-add below does
        // not collide with it.
        if (damageAttr != null && damageAttr.m_22111_(damageUUID) != null) {
            damageAttr.m_22120_(damageUUID);
        }
        if (speedAttr != null && speedAttr.m_22111_(speedUUID) != null) {
            speedAttr.m_22120_(speedUUID);
        }

        // An entity without the attribute gets a null instance and receives no penalty for it,
        // while the other attribute is still handled.
        if (damageAttr != null) {
            // Amplifier 0 gives -0.35 and amplifier 1 gives -0.50. By amplifier 5 it reaches
            // -1.10, past -1.0.
            damageAttr.m_22118_(new AttributeModifier(damageUUID, "CowardDamageDebuff", -0.35 - 0.15*amplifier, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        if (speedAttr != null) {
            // Amplifier 0 gives -0.10 and amplifier 2 gives -0.20.
            speedAttr.m_22118_(new AttributeModifier(speedUUID, "CowardSpeedDebuff", -0.10 - 0.05*amplifier, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // The superclass runs first, then each modifier is removed by UUID. A missing attribute is
        // skipped, so an entity lacking speed still loses its damage penalty.
        super.m_6386_(entity, attributeMap, amplifier);
        AttributeInstance damageAttr = attributeMap.m_22146_(Attributes.f_22281_);
        AttributeInstance speedAttr = attributeMap.m_22146_(Attributes.f_22279_);
        if (damageAttr != null) damageAttr.m_22120_(UUID.fromString("aa4b5ac6-003b-4571-8c6e-92d7bfc6c503"));
        if (speedAttr != null) speedAttr.m_22120_(UUID.fromString("412e7699-e61c-44a9-b8e8-7e8486d4f205"));
    }
}
