/*
 * Holds the tunable numbers for nine holy spells. Each spell has its own nested ManasSubConfig,
 * reached through a public field of the outer ManasConfig, and each default is a field
 * initializer. The outer class adds only getFileName, which picks the name these settings are
 * stored under. Each @Comment annotation attaches a description to its field, and that text is
 * where a field's unit is given, so read it before assuming seconds or ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareHolyMagicConfig extends ManasConfig
{
    @Override
    public String getFileName()
    {
        // Shares the nightmare/ability/magic prefix with the lava and lightning dragon configs,
        // and only the last segment sets this one apart, so keep it distinct from theirs.
        return "nightmare/ability/magic/holy";
    }

    /**
     * A field can share its name with its nested type because Java keeps variable names and type
     * names apart, so Disintegration in a type position still means the class; the same holds for
     * every sub-config field here.
     */
    public Disintegration Disintegration = new Disintegration();

    /**
     * The plain fields describe a single caster's cast. The multiStage- and trinity-prefixed
     * groups each carry their own cast time and costs, so retuning one group leaves the other two
     * as they were.
     */
    public static class Disintegration extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 8;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 350000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 90;

        @Comment("The holy damage of the spell per damage tick.")
        public float holyDamage = 350.0f;
        @Comment("Multi stage bind multiplier.")
        public float multiStageBindMultiplier = 0.5f;
        @Comment("Multi stage cast time.")
        public int multiStageCastTime = 8;
        @Comment("Multi stage final burst damage.")
        public float multiStageFinalBurstDamage = 1500.0f;
        @Comment("Multi stage magicule cost.")
        public double multiStageMagiculeCost = 500000;
        @Comment("Multi stage second judgment multiplier.")
        public float multiStageSecondJudgmentMultiplier = 1.5f;
        @Comment("Multi stage spiritron cost.")
        public int multiStageSpiritronCost = 120;
        @Comment("Trinity cast time.")
        public int trinityCastTime = 10;
        @Comment("Trinity damage multiplier.")
        public float trinityDamageMultiplier = 3.0f;
        @Comment("Trinity magicule cost.")
        public double trinityMagiculeCost = 300000;
        @Comment("Trinity range.")
        public double trinityRange = 16.0;
        @Comment("Trinity required casters.")
        public int trinityRequiredCasters = 3;
        @Comment("Trinity spiritron cost.")
        public int trinitySpiritronCost = 90;
    }

    public HolyCannon HolyCannon = new HolyCannon();

    /**
     * Has the same five fields as MeltStrike. At the defaults MeltStrike costs 20 times the
     * magicules (100000 against 5000) and 6 times the spiritrons (60 against 10) for 5 times the
     * damage (200 against 40), at the same 8-block range.
     */
    public static class HolyCannon extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 3;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 5000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 10;

        @Comment("The holy damage of the beam.")
        public float holyDamage = 40.0f;

        @Comment("The block range of the beam.")
        public float range = 8.0f;
    }

    public MeltStrike MeltStrike = new MeltStrike();

    public static class MeltStrike extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 6;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 100000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 60;

        @Comment("The holy damage of the beam.")
        public float holyDamage = 200.0f;

        @Comment("The block range of the beam.")
        public float range = 8.0f;
    }

    public JudgementWall JudgementWall = new JudgementWall();

    public static class JudgementWall extends ManasSubConfig {

        /**
         * The cast times of the other sub-configs are in seconds, but this one is in ticks, so a
         * value copied over from a sibling changes its meaning.
         */
        @Comment("Cast time in tick.")
        public int castTime = 60;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 5000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 5;

        @Comment("The range in block of the magic.")
        public double range = 10;

        @Comment("The width radius of Judgement Wall.")
        public int width = 4;

        @Comment("The height of Judgement Wall.")
        public int height = 8;

        @Comment("The damage of Judgement Wall.")
        public float damage = 40.0f;

        @Comment("The damaging interval in ticks of Judgement Wall.")
        public int damageInterval = 10;

        /**
         * Read this with the two durations below. If a hit lands once per interval for the wall's
         * whole life, mastery gives three times as many hits: 15 against 10 seconds is 1.5 times
         * as long, and a 5-tick against a 10-tick interval is twice as often.
         */
        @Comment("The damaging interval in ticks of Judgement Wall when mastered.")
        public int damageIntervalMastered = 5;

        @Comment("The knockback multiplier.")
        public float knockback = 0.5f;

        @Comment("The knockback resistance negation.")
        public float knockResistNegate = 0.6f;

        @Comment("The duration in seconds.")
        public int wallDuration = 10;

        @Comment("The duration in seconds when mastered.")
        public int wallDurationMastered = 15;
    }

    public WeddingBell WeddingBell = new WeddingBell();

    /**
     * The ally boosts read as amounts added to the current value. A mastered bell with an ally
     * near would reach 40 + 15 = 55 damage and 7 + 3 = 10 blocks.
     */
    public static class WeddingBell extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 6;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 10000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 15;

        @Comment("The holy damage of the bell unmastered.")
        public float holyDamage = 20.0f;

        @Comment("The holy damage of the bell mastered.")
        public float holyDamageMastered = 40.0f;

        @Comment("The holy damage boost amount with ally.")
        public float holyDamageBoost = 15.0f;

        @Comment("The block range of the bell unmastered.")
        public float range = 5.0f;

        @Comment("The block range of the bell mastered.")
        public float rangeMastered = 7.0f;

        @Comment("The block range amount with ally.")
        public float rangeBoost = 3.0f;

        /**
         * Separate from range: this is how near the ally must be for the boost, not how far the
         * bell reaches.
         */
        @Comment("The block range for ally boost.")
        public float allyRange = 7.0f;
    }

    public Overdrive Overdrive = new Overdrive();

    public static class Overdrive extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 3;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 25000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 15;

        @Comment("The block range of the spell unmastered.")
        public float range = 12.0f;

        /**
         * Mastery multiplies the reach by 2.5, from 12 to 30 blocks, the largest mastered step
         * among the range pairs here.
         */
        @Comment("The block range of the spell mastered.")
        public float rangeMastered = 30.0f;
    }

    public Rejuvenate Rejuvenate = new Rejuvenate();

    public static class Rejuvenate extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 10;

        /**
         * Charged per heal and per target, so healing three targets once costs 15000 magicules and
         * 6 spiritrons at these defaults.
         */
        @Comment("Magicule Cost  per heal per target.")
        public double magiculeCost = 5000;

        @Comment("Spiritron Cost per heal per target.")
        public int spiritronCost = 2;

        @Comment("Amount HP healed per second.")
        public float healAmount = 50f;

        @Comment("The block range of the spell unmastered.")
        public float range = 6.0f;

        @Comment("The block range of the spell mastered.")
        public float rangeMastered = 10.0f;
    }

    public Isolate Isolate = new Isolate();

    public static class Isolate extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 6;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 15000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 10;

        /**
         * A percentage, not a fraction: 10f means ten percent per Isolate level. Level 2 adds 20%
         * to a magicule cost, and the mastered level 3 adds 30%.
         */
        @Comment("Percentage of magicule cost added per level of Isolate Effect.")
        public float debuffPercentage = 10f;

        @Comment("Level of Isolate applied.")
        public int isolateLevel = 2;

        @Comment("Isolate level applied on Mastery.")
        public int isolateLevelMastered = 3;

        @Comment("The block range of the spell unmastered.")
        public float range = 5.0f;

        @Comment("The block range of the spell mastered.")
        public float rangeMastered = 7.0f;

        @Comment("Effect duration of Isolate in seconds.")
        public int isolateDuration = 60;
    }

    public HolyLightning HolyLightning = new HolyLightning();

    public static class HolyLightning extends ManasSubConfig {

        @Comment("Cast time in seconds.")
        public int castTime = 3;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 15000;

        @Comment("Spiritron Cost to cast.")
        public int spiritronCost = 5;

        @Comment("Damage dealt by lance.")
        public float damage = 40f;
    }
}
