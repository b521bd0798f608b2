/*
 * An ultimate skill that a player can gain through automatic evolution from the Witches Greed
 * unique skill. checkAcquiringRequirement runs a chain of early exits: two gamerules, whether the
 * skill is already learned, whether Witches Greed is held fully, and a config switch. Only when
 * all of them pass does it hand the decision to UltimateEvolutionHelper.tryEvolveFromUnique, along
 * with the evolution conditions, a translated message and four further skills. Once the skill is
 * learned, it can tick and be toggled at any non-negative mastery.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class HiveKingSkill extends UltimateSkill {

    public HiveKingSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).HiveKing;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Gamerule checks are cheap, so they run before the skill scan; with automatic evolution
        // off, the skill can never be acquired this way.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Maps every learned instance to its skill object and looks for this skill, so a holder
        // never evolves into it a second time.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        // Witches Greed must be held fully, not merely present, before the evolution is attempted.
        if (!SkillUtils.hasSkillFully(entity, (ManasSkill) UniqueSkills.WITCHES_GREED.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!DefaultConfig().enableUltimateEvolution()) return false;

        // The helper's result becomes the answer; the four skills after the message are passed
        // through as given, and what the helper does with them is up to it.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                (ManasSkill) UltimateSkills.HIVE_KING.get(),
                EvolutionConditions.HIVE_KING_CONDITIONS,
                Component.translatable("trnightmare.evolution.hive_king"),
                (ManasSkill) ExtraSkills.LAW_MANIPULATION.get(),
                (ManasSkill) ExtraSkills.BODY_DOUBLE.get(),
                (ManasSkill) UniqueSkills.WITCHES_GREED.get(),
                (ManasSkill) io.github.manasmods.tensura.registry.skill.UniqueSkills.SURVIVOR.get()
        );
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery value blocks ticking; zero and above pass.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }
}
