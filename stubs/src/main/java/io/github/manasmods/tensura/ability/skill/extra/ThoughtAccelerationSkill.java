// Stand-in for Tensura's ThoughtAccelerationSkill: speeds its owner's thinking (chant, movement and attack speed modifiers).
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ThoughtAccelerationSkill extends Skill {
    public ThoughtAccelerationSkill() { super(SkillType.EXTRA); }

    /** Adds ({@code on}) or removes the acceleration modifiers under {@code id}. */
    public static void onToggle(ManasSkillInstance instance, LivingEntity entity, ResourceLocation id, boolean on) {
        if (!on) {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.CHANT_SPEED, id);
            AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, id);
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, id);
            AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_INVULNERABILITY, id);
            return;
        }
        ExtraSkillConfig.ThoughtAcceleration cfg = ConfigRegistry.getConfig(ExtraSkillConfig.class).ThoughtAcceleration;
        boolean mastered = instance.isMastered(entity);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.CHANT_SPEED, id, cfg.chantSpeed, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.MOVEMENT_SPEED, id, mastered ? cfg.movementSpeedMastered : cfg.movementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_SPEED, id, mastered ? cfg.attackSpeedMastered : cfg.attackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_INVULNERABILITY, id, cfg.dodgeInvulnerability, AttributeModifier.Operation.ADD_VALUE);
    }
}
