/*
 * Defines an extra skill that a player can acquire only after killing enough wardens while holding
 * enough EP, and that, while toggled on, adds flat configured bonuses to the learning-gain and
 * mastery-gain attributes. Configured amounts are read through cfg() at each use. Turning the
 * skill on adds one modifier to each attribute under a shared id. Turning it off or forgetting the
 * skill removes both modifiers by that id.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class ForbiddenKnowledge extends Skill {
    /**
     * Used only as the EP threshold in checkAcquiringRequirement.
     */
    private final double epUnlockCost = 10_000;
    /**
     * Fixed value returned by learningCost; unlike the acquisition cost, it is not read from
     * config.
     */
    private final double learnCost = 10_000;

    /**
     * One id serves both attributes; modifier ids are kept per attribute instance, so they do not
     * clash, and removal can use the same id for each.
     */
    private static final ResourceLocation FORBIDDEN_KNOWLEDGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "forbidden_knowledge_att");

    public ForbiddenKnowledge() {
        super(SkillType.EXTRA);
    }

    /**
     * Fetched from the registry on every call rather than held in a field.
     */
    private static NightmareExtraSkillConfig.ForbiddenKnowledge cfg() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).ForbiddenKnowledge;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/forbidden_knowledge.png");
    }

    public double learningCost() {
        return learnCost;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        // Comes from config and does not depend on the instance passed in.
        return cfg().mpAcquirement;
    }

    // Requires 25 warden kills and enough EP.
    @Override
    public boolean checkAcquiringRequirement(Player entity, double curEP){
        // Kill statistics are read only from a ServerPlayer; any other Player never qualifies.
        if(entity instanceof ServerPlayer player) {
            // Vanilla per-player kill statistic for the warden entity type.
            int wardensKilled = player.getStats().getValue(Stats.ENTITY_KILLED.get(EntityType.WARDEN));
            // Both bounds are inclusive, so exactly 25 kills with exactly 10,000 EP passes.
            return (wardensKilled >= 25 && curEP >= epUnlockCost);
        } else{
            return false;
        }
    }

    /** While toggled on it raises learning and mastery point gain by the configured amounts. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // getAttribute returns null when the entity lacks the attribute, so each bonus is applied
        // only where the attribute exists.
        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) {
            // Because the modifier is added or replaced by id, toggling on twice replaces the
            // bonus instead of stacking it; ADD_VALUE adds the configured number directly, so a
            // learningPoint of 5 raises the attribute by 5.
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
        // Removal is by id, so it undoes whatever amount onToggleOn applied, even if the config
        // has changed since.
        if (learning != null) learning.removeModifier(FORBIDDEN_KNOWLEDGE);
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) mastery.removeModifier(FORBIDDEN_KNOWLEDGE);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The modifiers are permanent, so they are stripped here as well; otherwise the bonuses
        // would outlive the forgotten skill.
        onToggleOff(instance, entity);
    }
}
