/*
 * Grants a set of attribute modifiers while toggled on and removes them when toggled off.
 * onToggleOn adds six modifiers under one shared ID, and onToggleOff removes the same six
 * attributes by that ID, so the two lists must stay in step. Config values and the mastery check
 * are read only at toggle-on, so later changes apply after the next toggle.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Ultimate skill Nyarlathotep (trnightmare:nyarlathotep). Event handlers check isInSlot(entity)
 * (learning and mastery points, Probable drops). While toggled on it grants the configured
 * critical chance and multiplier, luck, Presence Sense and Analytical Appraisal level.
 */
public class NyarlathotepSkill extends Skill {
    /**
     * Key for every modifier this skill adds. Removal finds the modifiers only by this ID.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "nyarlathotep");

    public NyarlathotepSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Falls back to a fresh default section when the registry or its Nyarlathotep field is null,
     * so callers never get null.
     */
    public static NightmareUltSkillConfig.Nyarlathotep cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Nyarlathotep != null ? root.Nyarlathotep : new NightmareUltSkillConfig.Nyarlathotep();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/nyarlathotep.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // No mastery or other condition gates the toggle.
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Nyarlathotep c = cfg();
        AttributeModifier.Operation add = AttributeModifier.Operation.ADD_VALUE;
        AttributeHelper.addPermanentAttribute(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, ID, c.critChance, add);
        // The multiplier is stored minus one because ADD_MULTIPLIED_TOTAL scales the final value
        // by one plus the amount. A configured 1.5 adds 0.5, which multiplies the total by 1.5.
        AttributeHelper.addPermanentAttribute(entity, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, ID, c.critMultiplier - 1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(entity, Attributes.LUCK, ID, c.luckLevel, add);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE, ID, c.presenceSense, add);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, ID, c.presenceRadius, add);
        // Mastery is checked once here. If the skill is mastered while it is on, the lower level
        // stays until it is toggled off and on again.
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.ANALYSIS_LEVEL, ID,
                instance.isMastered(entity) ? c.appraisalLevelMastered : c.appraisalLevel, add);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removes by attribute and ID, so each attribute here must match one added in onToggleOn.
        AttributeHelper.removeAttribute(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, ID);
        AttributeHelper.removeAttribute(entity, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, ID);
        AttributeHelper.removeAttribute(entity, Attributes.LUCK, ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.ANALYSIS_LEVEL, ID);
    }
}
