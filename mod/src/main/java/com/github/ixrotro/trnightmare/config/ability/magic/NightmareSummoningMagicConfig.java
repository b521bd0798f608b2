/*
 * Holds the Pegasus summon's tuning as one sub-config of a SplitSkillConfig, stored under the path
 * getFileName returns; chant time and cooldown each pair a base value with a lower mastered one.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Tuning for the summoning spells. Times are in seconds.
 */
public class NightmareSummoningMagicConfig extends SplitSkillConfig {
    @Override
    public String getFileName() {
        // Changing this path moves these values to a different file, and values saved under the
        // old path stop applying.
        return "nightmare/ability/magic/summoning";
    }

    public NightmareSummoningMagicConfig.Pegasus Pegasus = new NightmareSummoningMagicConfig.Pegasus();

    public static class Pegasus extends ManasSubConfig {
        @Comment("Chant time in seconds.")
        public int castTime = 3;
        @Comment("Chant time in seconds once mastered.")
        public int castTimeMastered = 1;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 5000;
        /**
         * At 50 per second, a full 600-second stay costs 30,000 magicules on top of the 5,000 paid
         * to cast.
         */
        @Comment("Magicule cost per second while the pegasus stays.")
        public double magiculeCostSecond = 50;
        @Comment("Cooldown in seconds.")
        public int cooldown = 30;
        @Comment("Cooldown in seconds once mastered.")
        public int cooldownMastered = 15;
        @Comment("Seconds the pegasus stays summoned.")
        public int summonDuration = 600;
    }
}
