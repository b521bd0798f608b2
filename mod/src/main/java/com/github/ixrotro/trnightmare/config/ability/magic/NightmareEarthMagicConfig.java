/*
 * Holds default settings for four earth-magic spells, each a nested ManasSubConfig subclass
 * instantiated into a public field of the same name, with @Comment text on every option. Only
 * getFileName is overridden, so folder and legacy handling are inherited from SplitSkillConfig
 * unchanged.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareEarthMagicConfig extends SplitSkillConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/earth";
    }

    public NightmareEarthMagicConfig.DrillBreak DrillBreak =
            new NightmareEarthMagicConfig.DrillBreak();

    public NightmareEarthMagicConfig.Excavation Excavation =
            new NightmareEarthMagicConfig.Excavation();

    public NightmareEarthMagicConfig.MeteorSwarm MeteorSwarm =
            new NightmareEarthMagicConfig.MeteorSwarm();

    public NightmareEarthMagicConfig.FarmingField FarmingField =
            new NightmareEarthMagicConfig.FarmingField();

    /**
     * Unlike Excavation, cost here is a flat amount per cast.
     */
    public static class FarmingField extends ManasSubConfig {
        @Comment("Chant time in seconds.")
        public int castTime = 4;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 10000;

        @Comment("Spell Radius")
        public double spellRadius = 24;

        @Comment("Cooldown in seconds.")
        public int cooldown = 5;

        @Comment("Whether Farming Field ignores the skill grief gamerule.")
        public boolean ignoreGriefGamerule = false;
    }

    /**
     * Each meteor carries 250 gravity, 100 heat and 400 earth damage, 750 combined, so 8 meteors
     * total 6000 and the mastered 12 total 9000 if every one lands.
     */
    public static class MeteorSwarm extends ManasSubConfig {
        @Comment("Chant time in seconds.")
        public int castTime = 8;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1500000;

        @Comment("The amount of meteors.")
        public int meteors = 8;

        @Comment("The amount of meteors when mastered.")
        public int meteorsMastered = 12;

        @Comment("The gravity damage of each meteor.")
        public float gravityDamage = 250;

        @Comment("The heat damage of each meteor.")
        public float heatDamage = 100;

        @Comment("The earth damage of each meteor.")
        public float earthDamage = 400;

        @Comment("Spell Radius")
        public double spellRadius = 32;

        @Comment("The impact radius of each meteor in blocks.")
        public float impactRadius = 5;

        @Comment("Cooldown in seconds.")
        public int cooldown = 20;
    }

    /**
     * Cost is charged per ore rather than per cast: at 8 ores per second and 250 magicules each,
     * harvesting draws 2000 magicules per second, or 4000 when mastered at 16.
     */
    public static class Excavation extends ManasSubConfig {
        @Comment("The range to mark a block in blocks.")
        public double markRange = 32;

        /**
         * maxSpan is an int, unlike the double ranges, so spans are whole blocks.
         */
        @Comment("The max size of the marked area in blocks.")
        public int maxSpan = 24;

        /**
         * The harvest reach of 64 blocks is twice the 32-block marking range.
         */
        @Comment("The range of Harvest in blocks.")
        public double harvestRange = 64;

        @Comment("Cast time in seconds.")
        public int castTime = 1;

        @Comment("Ores harvested per second.")
        public double oresPerSecond = 8;

        @Comment("Ores harvested per second when mastered.")
        public double oresPerSecondMastered = 16;

        @Comment("Magicule cost per ore.")
        public double magiculePerOre = 250;

        @Comment("Cooldown in seconds.")
        public int cooldown = 3;

        @Comment("Whether Excavation ignores the skill grief gamerule.")
        public boolean ignoreGriefGamerule = false;
    }

    /**
     * At 1.5 blocks per tick the drill covers its full 48-block range in 32 ticks, followed by 20
     * ticks of grinding, 52 ticks in all at these defaults.
     */
    public static class DrillBreak extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 1;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 50000;

        @Comment("The piercing damage of the drill.")
        public float damage = 450;

        @Comment("The barrier bypass level of the drill.")
        public float barrierBypass = 3;

        @Comment("The range of the drill in blocks.")
        public double range = 48;

        /**
         * Speed is per tick while cast time and cooldown are in seconds, so a change here is not
         * on the same time scale as those fields.
         */
        @Comment("The speed of the drill (blocks per tick).")
        public double speed = 1.5;

        @Comment("The radius of the drill in blocks.")
        public float radius = 1.6f;

        @Comment("Ticks the drill grinds at the end of its path.")
        public int grindTicks = 20;

        @Comment("Cooldown in seconds.")
        public int cooldown = 6;

        /**
         * Measured in blast resistance units, not a block count like the other size fields.
         */
        @Comment("The blast resistance that stops the drill (1200 = obsidian).")
        public float maxBlastResistance = 1200;

        @Comment("The max blocks per tick that show the break effect.")
        public int breakEffectsPerTick = 8;
    }
}
