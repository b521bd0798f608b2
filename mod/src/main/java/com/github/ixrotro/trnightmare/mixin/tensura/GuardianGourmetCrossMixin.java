/*
 * Mixes acquisition logic into GuardianSkill by extending Skill, so these overrides become
 * GuardianSkill's own. The two-argument check refuses if Guardian is already learned and otherwise
 * calls the one-argument check. That check grants Guardian when Gourmet is learned and mastered
 * and the server player has used Royal Blood at least 10 times. The grant, with mastery 0 and a
 * chat message, happens inside the check itself, mirroring GourmetGuardianCrossMixin.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.GuardianSkill;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value= GuardianSkill.class, remap = false)
public class GuardianGourmetCrossMixin extends Skill {

    public GuardianGourmetCrossMixin(SkillType type) {
        super(type);
    }

    @Override
    public int getAcquirementMastery(final LivingEntity entity) {
        // This value becomes the mastery of the Guardian instance granted below, so it starts at
        // 0.
        return 0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double l) {
        // Stops a second grant when Guardian is already learned; the double parameter l is not
        // used.
        if(SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(UniqueSkills.GUARDIAN.get())) return false;
        return checkAcquiringRequirement(entity);
    }

    /**
     * This overload does not itself check whether Guardian is already learned; that guard lives
     * only in the two-argument overload.
     */
    public boolean checkAcquiringRequirement(Player entity) {
        // With no registered evolution condition, nothing is ever granted.
        if(EvolutionConditions.GOURMET_GUARDIAN_TO_BEELZEBUB==null) return false;
        // Requires a learned Gourmet instance that isMastered reports as mastered for this entity.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .anyMatch(inst-> inst.getSkill().equals(UniqueSkills.GOURMET.get()) && inst.isMastered(entity))) {
            // Only a ServerPlayer can pass; the Royal Blood ITEM_USED stat must be 10 or more, so
            // 9 uses fail and 10 succeed.
            if(entity instanceof ServerPlayer sp && sp.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ROYAL_BLOOD.get()))>=10){
                TensuraSkillInstance inst = new TensuraSkillInstance(UniqueSkills.GUARDIAN.get());
                inst.setMastery(getAcquirementMastery(entity));
                // The skill is learned before the message is sent, and true reports the
                // requirement as met.
                SkillHelper.learnSkill(entity, inst);
                entity.sendSystemMessage(Component.translatable("trnightmare.evolution.guardian_unlocked").withStyle(ChatFormatting.DARK_PURPLE));
                return true;
            }
        }
        return false;
    }
}
