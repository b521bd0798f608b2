package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

/**
 * The learning requirements of the Great Tomb school.
 */
final class GreatTombLearning {
    private GreatTombLearning() {
    }

    /**
     * Tenth tier spells: when the config requires it, only undead or holders of
     * Necronomicon may learn them.
     */
    static boolean tenthTier(LivingEntity entity) {
        NightmareGreatTombMagicConfig.School c = NightmareGreatTombMagicConfig.get().School;
        // With the requirement turned off, anyone may learn tenth tier spells.
        if (!c.tenthTierNeedsUndead) {
            return true;
        }
        if (RaceUtils.isUndead(entity)) {
            return true;
        }
        // Only holding the skill matters here; its state or mastery is not checked.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NECRONOMICON.get()).isPresent();
    }

    /**
     * Super tier spells: when the config requires awakening, only a true hero
     * or a true demon lord may learn them.
     */
    static boolean superTier(LivingEntity entity) {
        if (!NightmareGreatTombMagicConfig.get().School.superTierNeedsAwakening) {
            return true;
        }
        IExistence ext = TensuraStorages.getExistenceFrom(entity);
        // An entity with no existence storage fails the awakening check.
        return ext != null
               && (ext.isTrueHero() || ext.isTrueDemonLord());
    }
}
