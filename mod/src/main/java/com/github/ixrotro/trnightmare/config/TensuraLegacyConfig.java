package com.github.ixrotro.trnightmare.config;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.BlockConfig;
import io.github.manasmods.tensura.config.EnergyConfig;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.config.ability.skill.IntrinsicSkillConfig;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.config.entity.EffectConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.List;

/**
 * Accessors for Tensura settings read from the {@link ConfigRegistry} configs. Each call reads the
 * live config value.
 */
public final class TensuraLegacyConfig {

    private TensuraLegacyConfig() {}

    /** Ticks a possessed body lingers before despawn. */
    public static int bodyDespawnTicks() {
        // The cast through Object compiles whatever type getConfig declares. A mismatch fails at
        // run time with ClassCastException.
        return ((IntrinsicSkillConfig) (Object) ConfigRegistry.getConfig(IntrinsicSkillConfig.class))
                .Possession.bodyDespawnTick;
    }

    /** Possession max attack. */
    public static double maxAttackPossession() {
        return ((IntrinsicSkillConfig) (Object) ConfigRegistry.getConfig(IntrinsicSkillConfig.class))
                .Possession.maxAttack;
    }

    /** Possession max health. */
    public static double maxHealthPossession() {
        return ((IntrinsicSkillConfig) (Object) ConfigRegistry.getConfig(IntrinsicSkillConfig.class))
                .Possession.maxHealth;
    }

    /** Maximum EP that can be stolen. */
    public static double maximumEPSteal() {
        return ((EnergyConfig) (Object) ConfigRegistry.getConfig(EnergyConfig.class)).maximumEPSteal;
    }

    /** Max accumulated Fear. */
    public static int maxFear() {
        return ((EffectConfig) (Object) ConfigRegistry.getConfig(EffectConfig.class)).maxFear;
    }

    /** Learning points gained per learning step. */
    public static int bonusLearningGain() {
        return ((AbilityConfig) (Object) ConfigRegistry.getConfig(AbilityConfig.class)).Learning.learningPoint;
    }

    /** Mastery points gained per mastery step. */
    public static int bonusMasteryGain() {
        return ((AbilityConfig) (Object) ConfigRegistry.getConfig(AbilityConfig.class)).Mastery.masteryPoint;
    }

    /** The Creator's unique skill ids (Tensura's {@code uniqueSkills}). */
    public static List<String> skillCreatorSkillIds() {
        // Returns the config's own list with no copy, so a caller's changes land in the live
        // config.
        return ((UniqueSkillConfig) (Object) ConfigRegistry.getConfig(UniqueSkillConfig.class)).Creator.uniqueSkills;
    }

    /** EP-to-soul conversion rate in percent. */
    public static int epToSoulRatePercent() {
        // Whole percent only, so a fractional rate can't be expressed.
        return ((RaceConfig) (Object) ConfigRegistry.getConfig(RaceConfig.class)).epToSoulRate;
    }

    /** Skill ids for fusing an inactive Charybdis Core. */
    public static List<String> fusingInactiveCoreSkillIds() {
        return ((BlockConfig) (Object) ConfigRegistry.getConfig(BlockConfig.class))
                .CharybdisCore.charybdisCoreFusingSkillsInactive;
    }

    /** Skill ids for fusing an active Charybdis Core. */
    public static List<String> fusingActiveCoreSkillIds() {
        return ((BlockConfig) (Object) ConfigRegistry.getConfig(BlockConfig.class))
                .CharybdisCore.charybdisCoreFusingSkillsActive;
    }

    /** Skill ids for fusing a Charybdis Core (Tensura's {@code charybdisCoreFusingSkills}). */
    public static List<String> fusingInertCoreSkillIds() {
        // Despite its name, this reads the field with no Active or Inactive suffix.
        return ((BlockConfig) (Object) ConfigRegistry.getConfig(BlockConfig.class))
                .CharybdisCore.charybdisCoreFusingSkills;
    }

    /** EP value used for Charybdis Core fusing. */
    public static double fusingCoreEP() {
        return ((BlockConfig) (Object) ConfigRegistry.getConfig(BlockConfig.class))
                .CharybdisCore.charybdisCoreFusingEP;
    }
}
