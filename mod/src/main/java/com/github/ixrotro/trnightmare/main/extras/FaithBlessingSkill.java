/*
 * Defines a toggleable extra skill whose acquisition is gated on magic mastery. A server player
 * qualifies once the count of mastered magic in their statistics reaches the configured number and
 * they hold at least one of two ultimate skills; any other entity is refused.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.TensuraStats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class FaithBlessingSkill extends Skill {
    public FaithBlessingSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double v) {
        if(!(entity instanceof ServerPlayer serverPlayer)) return false;
        // Reads the custom MAGIC_MASTERED statistic, which counts as zero for a player never
        // credited with it.
        int amt = serverPlayer.getStats().getValue(Stats.CUSTOM.get(TensuraStats.MAGIC_MASTERED));
        // Reaching the configured number exactly is enough: with a requirement of 10, a count of
        // 10 passes.
        if(amt < CONFIG.magicNumber) return false;
        return hasLagunaOrZehiretePrerequisite(serverPlayer);
    }

    /** Whether the player has Zehirete or Astraea. */
    private static boolean hasLagunaOrZehiretePrerequisite(Player entity) {
        return SkillUtils.hasSkill(entity, UltimateSkills.ZEHIRETE.get())
                || SkillUtils.hasSkill(entity, UltimateSkills.ASTRAEA.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed at any non-negative mastery.
        return instance.getMastery() >= 0;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/faith_blessing.png");
    }

    /**
     * Declared last, but static initialisation finishes before any method reads it.
     */
    private static final NightmareExtraSkillConfig.FaithBlessing CONFIG = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FaithBlessing;
}
