/*
 * Exposes single Tensura config values as static getters. Each getter fetches its config object
 * from ConfigRegistry on every call instead of holding it, so callers read whatever that registry
 * currently returns. The private helpers at the end name the config class behind each group:
 * intrinsic-skill possession limits, energy, ability learning and mastery, unique skill creator,
 * race, and Charybdis core block settings.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.BlockConfig;
import io.github.manasmods.tensura.config.EnergyConfig;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.config.ability.skill.IntrinsicSkillConfig;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.config.entity.EffectConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.List;

public final class TensuraLegacyConfig {
    private TensuraLegacyConfig() {
    }

    public static int bodyDespawnTicks() {
        // The three possession values come from the Possession section of the intrinsic skill
        // config.
        return getIntrinsic().Possession.bodyDespawnTick;
    }

    public static double maxAttackPossession() {
        return getIntrinsic().Possession.maxAttack;
    }

    public static double maxHealthPossession() {
        return getIntrinsic().Possession.maxHealth;
    }

    public static double maximumEPSteal() {
        return getEnergy().maximumEPSteal;
    }

    public static int maxFear() {
        // This is the only getter that calls ConfigRegistry directly rather than through a private
        // helper.
        return ConfigRegistry.getConfig(EffectConfig.class).maxFear;
    }

    public static int bonusLearningGain() {
        return getAbility().Learning.learningPoint;
    }

    public static int bonusMasteryGain() {
        return getAbility().Mastery.masteryPoint;
    }

    public static List<String> skillCreatorSkillIds() {
        return getUnique().Creator.uniqueSkills;
    }

    public static int epToSoulRatePercent() {
        return getRace().epToSoulRate;
    }

    public static List<String> fusingInactiveCoreSkillIds() {
        // Of the three Charybdis core skill lists, inactive and active map to the suffixed fields,
        // while the inert list reads the unsuffixed field.
        return getBlock().CharybdisCore.charybdisCoreFusingSkillsInactive;
    }

    public static List<String> fusingActiveCoreSkillIds() {
        return getBlock().CharybdisCore.charybdisCoreFusingSkillsActive;
    }

    public static List<String> fusingInertCoreSkillIds() {
        return getBlock().CharybdisCore.charybdisCoreFusingSkills;
    }

    public static double fusingCoreEP() {
        return getBlock().CharybdisCore.charybdisCoreFusingEP;
    }

    private static IntrinsicSkillConfig getIntrinsic() {
        // Each helper looks the config up anew; none caches it.
        return ConfigRegistry.getConfig(IntrinsicSkillConfig.class);
    }

    private static EnergyConfig getEnergy() {
        return ConfigRegistry.getConfig(EnergyConfig.class);
    }

    private static AbilityConfig getAbility() {
        return ConfigRegistry.getConfig(AbilityConfig.class);
    }

    private static BlockConfig getBlock() {
        return ConfigRegistry.getConfig(BlockConfig.class);
    }

    private static RaceConfig getRace() {
        return ConfigRegistry.getConfig(RaceConfig.class);
    }

    private static UniqueSkillConfig getUnique() {
        return ConfigRegistry.getConfig(UniqueSkillConfig.class);
    }
}
