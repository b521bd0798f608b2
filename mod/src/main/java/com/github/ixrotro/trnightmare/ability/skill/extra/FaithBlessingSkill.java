/*
 * A toggleable extra skill that the acquisition check grants only to a server player who does not
 * already have it. That player must also have a MAGIC_MASTERED statistic of at least the
 * configured magicNumber and own either the Zehirete or the Astraea ultimate skill. Toggling is
 * allowed whenever mastery is not negative.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.TensuraStats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class FaithBlessingSkill extends Skill {
    private static final NightmareExtraSkillConfig.FaithBlessing CONFIG = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FaithBlessing;
    public FaithBlessingSkill(){
        super(SkillType.EXTRA);
    }
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return  false;
        if (entity instanceof ServerPlayer player){
            // The statistic is read from server-side player stats, so any other Player fails. The
            // comparison is strict less-than, so a value equal to magicNumber passes.
            if (player.getStats().getValue(Stats.CUSTOM.get(TensuraStats.MAGIC_MASTERED)) < CONFIG.magicNumber) return false;
            return hasLagunaOrZehiretePrerequisite(player);
        }
        return false;
    }

    private static boolean hasLagunaOrZehiretePrerequisite(Player entity) {
        // Holding either one of the two ultimate skills is enough.
        return SkillUtils.hasSkill(entity, UltimateSkills.ZEHIRETE.get()) || SkillUtils.hasSkill(entity, UltimateSkills.ASTRAEA.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // A negative mastery blocks toggling, and zero or above allows it.
        return instance.getMastery() >= 0;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/extra/faith_blessing.png");
    }
}
