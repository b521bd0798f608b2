/*
 * Holds the tunable values for two Blood-school spells in nested ManasSubConfig groups, one public
 * field per spell, each named after its own class. Unlike the Merlin config it does not override
 * fileFor, and get() returns whatever ConfigRegistry holds for this class without a fallback.
 * Chant times and cooldowns are in seconds, while hit and effect timings use ticks or seconds
 * depending on the field.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Config for the Blood-school spells Blood Armory and Piercing Blood.
 */
@SyncToClient
public class NightmareBloodMagicConfig extends SplitSkillConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/blood";
    }

    public static NightmareBloodMagicConfig get() {
        return ConfigRegistry.getConfig(NightmareBloodMagicConfig.class);
    }

    /**
     * A field sharing its name with its nested type is legal Java. In an expression such as
     * config.BloodArmory.cooldown, the name resolves to this field.
     */
    public BloodArmory BloodArmory = new BloodArmory();
    public PiercingBlood PiercingBlood = new PiercingBlood();

    public static class PiercingBlood extends ManasSubConfig {
        @Comment("Chant time in seconds before the beam fires.")
        public int castTime = 3;
        @Comment("Chant time in seconds once Piercing Blood is mastered.")
        public int castTimeMastered = 1;
        @Comment("Damage the beam deals every second to everything it passes through.")
        public float damagePerSecond = 350.0f;
        @Comment("Magicules drained every second while the beam fires.")
        public double magiculePerSecond = 45000.0;
        @Comment("Damage the caster takes every second while the beam fires.")
        public float selfDamagePerSecond = 50.0f;
        @Comment("If false, the beam stops instead of letting its own blood cost kill the caster.")
        public boolean selfDamageCanKill = false;
        /**
         * At the default 4 ticks there are 5 hits a second. Each hit therefore deals 350 / 5 = 70
         * damage, drains 45,000 / 5 = 9,000 magicules and costs the caster 50 / 5 = 10 health.
         */
        @Comment("Ticks between each beam hit; damage and costs are split evenly across the hits in a second.")
        public int hitInterval = 4;
        @Comment("Beam range in blocks.")
        public double range = 48;
        @Comment("Beam radius in blocks for hitting entities.")
        public double radius = 0.8;
        @Comment("Seconds of Bleeding every beam hit inflicts.")
        public int bleedSeconds = 4;
        @Comment("Cooldown in seconds after the beam ends.")
        public int cooldown = 8;
    }

    public static class BloodArmory extends ManasSubConfig {
        @Comment("Chant time in seconds.")
        public int castTime = 3;
        @Comment("Magicule cost to forge a weapon.")
        public double magiculeCost = 900000.0;
        /**
         * A caster with 40 max health spills 6 health at 15 percent; this value is a percent, not
         * a 0..1 fraction like the lifesteal fields below.
         */
        @Comment("Percent of max health spilled to forge a weapon. The spell fails if this would kill you.")
        public double healthCostPercent = 15.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        @Comment("Fraction (0..1) of the damage every Blood Armory weapon heals its wielder.")
        public double lifesteal = 0.1;
        @Comment("Fraction (0..1) of the damage the Blood Scythe heals its wielder (instead of the base lifesteal).")
        public double scytheLifesteal = 0.2;
        @Comment("Seconds of Bleeding every Blood Armory hit inflicts.")
        public int bleedSeconds = 4;
        /**
         * The default 4 therefore means Bleeding V.
         */
        @Comment("Highest Bleeding level (0 = I) the Blood Daggers can stack a target up to.")
        public int daggerMaxBleed = 4;
        @Comment("Damage Bleeding deals every second per level.")
        public float bleedDamage = 4.0f;
        /**
         * At 0.5, a 20-damage spear hit deals 10 to the enemy behind its target, within 3 blocks.
         */
        @Comment("Fraction (0..1) of a Blood Spear hit dealt to the enemy behind its target.")
        public double spearPierceShare = 0.5;
        @Comment("How far behind its target (in blocks) the Blood Spear pierces.")
        public double spearPierceRange = 3.0;
        /**
         * At 0.4, a 50-damage critical hit bursts for 20 on each enemy within the 3-block radius.
         */
        @Comment("Fraction (0..1) of a critical Blood Greatsword hit dealt to every enemy round its target in a blood burst.")
        public double greatswordBurstShare = 0.4;
        @Comment("Blood Greatsword burst radius in blocks.")
        public double greatswordBurstRadius = 3.0;
    }
}
