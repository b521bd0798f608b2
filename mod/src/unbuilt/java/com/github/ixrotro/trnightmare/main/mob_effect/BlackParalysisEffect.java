/*
 * Weakens four attributes through negative modifiers. At amplifier 1 or more, it calls
 * m_6858_(false) when m_20142_() is true, and this check runs only on durations that are multiples
 * of 20. A toggled ABNORMAL_CONDITION_RESISTANCE lowers the amplifier that m_6742_ uses by one.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.effect.template.TensuraMobEffect;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class BlackParalysisEffect extends TensuraMobEffect {
    protected static final String BLACK_PARALYSIS_SPEED_UUID = "d920688a-d774-11ed-afa1-0242ac120002";
    protected static final String BLACK_PARALYSIS_ATTACK_SPEED_UUID = "d9206bc8-d774-11ed-afa1-0242ac120002";
    protected static final String BLACK_PARALYSIS_ARMOR_UUID = "b4d2e3b8-fc10-4ef6-a6d4-0fa9a7311298";

    public BlackParalysisEffect(MobEffectCategory pCategory, int pColor) {
        super(pCategory, pColor);
        // MULTIPLY_TOTAL with -0.3 multiplies the total by 0.7, and the -0.2 modifiers below
        // multiply by 0.8.
        this.m_19472_(Attributes.f_22279_, "d920688a-d774-11ed-afa1-0242ac120002", (double)-0.3F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.m_19472_(Attributes.f_22283_, "d9206bc8-d774-11ed-afa1-0242ac120002", (double)-0.2F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.m_19472_(Attributes.f_22284_, "b4d2e3b8-fc10-4ef6-a6d4-0fa9a7311298", (double)-0.2F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Reuses the id string of the f_22283_ modifier, but on a different attribute.
        this.m_19472_((Attribute)ManasCoreAttributes.MINING_SPEED_MULTIPLIER.get(), "d9206bc8-d774-11ed-afa1-0242ac120002", (double)-0.3F, AttributeModifier.Operation.ADDITION);
    }

    public void m_6742_(LivingEntity entity, int pAmplifier) {
        if (SkillUtils.isSkillToggled(entity, (ManasSkill)ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get())) {
            // With the resistance, amplifier 1 becomes 0 and fails the sprint check below, while
            // amplifier 0 becomes -1 and returns at once.
            --pAmplifier;
            if (pAmplifier < 0) {
                return;
            }
        }

        if (entity.m_20142_() && pAmplifier >= 1) {
            entity.m_6858_(false);
        }

    }

    public boolean m_6584_(int pDuration, int pAmplifier) {
        // Amplifier 0 never passes, so m_6742_ is reached only at amplifier 1 or more and only on
        // a pDuration such as 40 or 20.
        return pDuration % 20 == 0 && pAmplifier >= 1;
    }
}
