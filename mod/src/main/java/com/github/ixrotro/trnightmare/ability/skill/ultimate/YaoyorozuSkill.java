/*
 * Adds and later removes attribute bonuses, all tagged with one modifier id so that toggling off
 * can find them again. onToggleOn reads the config through cfg() and adds learning and mastery
 * gain modifiers through setModifier. For players it also passes the config's appraisal level and
 * radius, chosen by mastery, to the analysis helper. onToggleOff removes both gain modifiers and
 * the player's analysis attributes under that same id.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Ultimate skill Yaoyorozu (trnightmare:yaoyorozu); like Manufacturer it can store fusion profiles.
 * While toggled on it grants the learning and mastery bonuses and Analytical Appraisal.
 */
public class YaoyorozuSkill extends Skill {
    /**
     * Toggling off removes only modifiers carrying this id, so the id used to add and to remove
     * must stay the same.
     */
    private static final ResourceLocation GUIDANCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "yaoyorozu_guidance");

    public YaoyorozuSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public static NightmareUltSkillConfig.Yaoyorozu cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // A missing config or a missing Yaoyorozu section falls back to a fresh default object, so
        // callers never get null.
        return root != null && root.Yaoyorozu != null ? root.Yaoyorozu : new NightmareUltSkillConfig.Yaoyorozu();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/yaoyorozu.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Yaoyorozu c = cfg();
        // Amounts are read once at toggle-on, so a config change takes effect only after toggling
        // off and on again.
        setModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, c.learningBonus);
        setModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, c.masteryBonus);
        if (entity instanceof Player player) {
            // Mastery is checked only here, so mastering while the skill is on keeps the
            // unmastered level and radius until it is toggled again.
            boolean mastered = instance.isMastered(player);
            AttributeHelper.addAnalysisAttributes(player, mastered ? c.analyticalAppraisalLevelMastered : c.analyticalAppraisalLevel,
                    mastered ? c.analyticalAppraisalRadiusMastered : c.analyticalAppraisalRadius, GUIDANCE);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        for (Holder<Attribute> attribute : java.util.List.of(TensuraAttributes.ABILITY_LEARNING_GAIN, TensuraAttributes.ABILITY_MASTERY_GAIN)) {
            AttributeInstance inst = entity.getAttribute(attribute);
            // Entities without the attribute are skipped instead of failing.
            if (inst != null) inst.removeModifier(GUIDANCE);
        }
        if (entity instanceof Player player) AttributeHelper.removeAnalysisAttributes(player, true, true, false, GUIDANCE);
    }

    private static void setModifier(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        AttributeInstance inst = entity.getAttribute(attribute);
        // Replacing by id means a repeated toggle-on overwrites the bonus rather than stacking it.
        if (inst != null) inst.addOrReplacePermanentModifier(new AttributeModifier(GUIDANCE, amount, AttributeModifier.Operation.ADD_VALUE));
    }
}
