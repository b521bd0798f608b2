/*
 * Replaces Seeker's acquisition rules with the Tempter-to-Seeker evolution conditions. The
 * two-argument check ignores newEP and refuses players who have already learned Seeker. Otherwise
 * it passes control to the one-argument check. That check learns the skill itself and sends a dark
 * purple message when every condition passes.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.SeekerSkill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Seeker is acquired through the Tempter-to-Seeker evolution conditions, starting at
 * zero mastery, and only if the player doesn't already have it.
 */
@Mixin(value = SeekerSkill.class, remap = false)
public class SeekerSkillMixin extends Skill {
    public SeekerSkillMixin(SkillType skillType) { super(skillType); }

    @Override
    public int getAcquirementMastery(LivingEntity entity) { return 0; }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Learned instances are mapped to their skill objects, so contains compares skills rather
        // than skill instances.
        List<ManasSkill> playerSkills = SkillAPI.getSkillsFrom(entity).getLearnedSkills()
            .stream().map(ManasSkillInstance::getSkill).toList();
        if (playerSkills.contains(UniqueSkills.SEEKER.get())) return false;
        return checkAcquiringRequirement(entity);
    }

    public boolean checkAcquiringRequirement(Player entity) {
        // If TEMPTER_TO_SEEKER is null, this returns false instead of calling checkAll.
        if (EvolutionConditions.TEMPTER_TO_SEEKER != null &&
            EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.TEMPTER_TO_SEEKER)) {
            TensuraSkillInstance inst = new TensuraSkillInstance((ManasSkill) UniqueSkills.SEEKER.get());
            // getAcquirementMastery is overridden above to return 0, so a newly acquired Seeker
            // starts with no mastery.
            inst.setMastery(getAcquirementMastery(entity));
            SkillHelper.learnSkill(entity, inst);
            entity.sendSystemMessage(Component.translatable("trnightmare.evolution.seeker")
                .withStyle(ChatFormatting.DARK_PURPLE));
            return true;
        }
        return false;
    }
}
