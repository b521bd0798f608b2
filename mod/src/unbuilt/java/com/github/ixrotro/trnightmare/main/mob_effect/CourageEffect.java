/*
 * Rebuilds two modifiers, sized by amplifier, on each m_6742_ call, and strips them by the same
 * fixed UUIDs in m_6386_. Because m_6584_ returns true for every call, the amounts follow the
 * current amplifier.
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

public class CourageEffect extends SkillMobEffect {
    public CourageEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
    
    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        AttributeInstance damageAttr = entity.m_21051_(Attributes.f_22281_);
        AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);

        UUID damageUUID = UUID.fromString("b350f3a2-3d10-4f4f-90a7-9a90e212c123");
        UUID armorUUID = UUID.fromString("769dc1ab-eacd-46fc-b2b3-20500d1cd067");

        // Removing the old modifier first means the add below never meets a modifier that already
        // holds the same UUID.
        if (damageAttr != null && damageAttr.m_22111_(damageUUID) != null) {
            damageAttr.m_22120_(damageUUID);
        }
        if (armorAttr != null && armorAttr.m_22111_(armorUUID) != null) {
            armorAttr.m_22120_(armorUUID);
        }

        if (damageAttr != null) {
            // Amplifier 0 gives 0.25, which multiplies the total by 1.25, and amplifier 2 gives
            // 0.55, which multiplies it by 1.55.
            damageAttr.m_22118_(new AttributeModifier(damageUUID, "CourageBonus", 0.25 + 0.15 * amplifier, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        if (armorAttr != null) {
            // The int expression widens to double, so amplifier 0 adds 2.0 to f_22284_ and
            // amplifier 2 adds 4.0.
            armorAttr.m_22118_(new AttributeModifier(armorUUID, "CourageArmor", 2 + 1*amplifier, AttributeModifier.Operation.ADDITION));
        }
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // The constructor registers no modifiers, so the two added by hand in m_6742_ are removed
        // here by their UUIDs.
        super.m_6386_(entity, attributeMap, amplifier);
        AttributeInstance damageAttr = attributeMap.m_22146_(Attributes.f_22281_);
        AttributeInstance armorAttr = attributeMap.m_22146_(Attributes.f_22284_);
        if (damageAttr != null) damageAttr.m_22120_(UUID.fromString("b350f3a2-3d10-4f4f-90a7-9a90e212c123"));
        if (armorAttr != null) armorAttr.m_22120_(UUID.fromString("769dc1ab-eacd-46fc-b2b3-20500d1cd067"));
    }
}
