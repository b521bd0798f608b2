package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Extra skill Forbidden Knowledge (trnightmare:forbidden_knowledge). While toggled it raises
 * learning and mastery point gain.
 */
public class ForbiddenKnowledgeSkill extends Skill {

    private static final ResourceLocation FORBIDDEN_KNOWLEDGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "forbidden_knowledge_att");

    public ForbiddenKnowledgeSkill() {
        super(SkillType.EXTRA);
    }

    private static NightmareExtraSkillConfig.ForbiddenKnowledge cfg() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).ForbiddenKnowledge;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/forbidden_knowledge.png");
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;
        return newEP >= cfg().epRequirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) {
            learning.addOrReplacePermanentModifier(new AttributeModifier(FORBIDDEN_KNOWLEDGE, cfg().learningPoint, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) {
            mastery.addOrReplacePermanentModifier(new AttributeModifier(FORBIDDEN_KNOWLEDGE, cfg().masteryPoint, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) learning.removeModifier(FORBIDDEN_KNOWLEDGE);
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) mastery.removeModifier(FORBIDDEN_KNOWLEDGE);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        onToggleOff(instance, entity);
    }
}
