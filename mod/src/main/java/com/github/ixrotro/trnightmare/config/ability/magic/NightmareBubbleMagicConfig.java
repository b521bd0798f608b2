/*
 * Holds every tunable number for six Bubble Magic spells, plus two values shared by all of them,
 * as public mutable fields that are grouped into one nested sub-config per spell. Callers reach
 * the values through get(), which returns the instance held by ConfigRegistry, or a shared default
 * instance when the registry has none. Each sub-config object is created when the outer config is
 * constructed, so no spell group is ever null on a fresh instance. Time values mix units: cast,
 * duration and interval fields are in ticks, while cooldowns are in seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * All of Nightmare's Bubble Magic tuning lives here: Bubble Shot, Pop Barrage,
 * Bubble Prison, Bubble Shield, Sea of Foam and Abyssal Bubble.
 */
public class NightmareBubbleMagicConfig extends ManasConfig {

    /**
     * Reports a path-like name, nightmare/ability/magic/bubble, that sits next to the crystal
     * config's name in the same folder, so the two configs never share one name.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/bubble";
    }

    /**
     * The registry lookup is repeated on every call, so a caller that keeps the result may miss a
     * later registered instance. When the lookup yields null, the Fallback holder supplies one
     * instance that is built with the field defaults and shared by every such caller, so writing
     * to its fields affects all of them.
     */
    public static NightmareBubbleMagicConfig get() {
        var loaded = ConfigRegistry.getConfig(NightmareBubbleMagicConfig.class);
        return loaded != null ? loaded : Fallback.INSTANCE;
    }

    /**
     * Holder class: INSTANCE is only built the first time get() needs it, because the JVM
     * initialises a nested class on first use, and that initialisation is thread-safe.
     */
    private static final class Fallback {
        private static final NightmareBubbleMagicConfig INSTANCE = new NightmareBubbleMagicConfig();
    }

    /**
     * Each field name matches its nested type name. Inside this class, a bare name such as General
     * resolves to the field when used as a value and to the type when used as a type.
     */
    public General General = new General();
    public BubbleShot BubbleShot = new BubbleShot();
    public PopBarrage PopBarrage = new PopBarrage();
    public BubblePrison BubblePrison = new BubblePrison();
    public BubbleShield BubbleShield = new BubbleShield();
    public SeaOfFoam SeaOfFoam = new SeaOfFoam();
    public AbyssalBubble AbyssalBubble = new AbyssalBubble();

    public static class General extends ManasSubConfig {
        /**
         * For example, a mastered Bubble Shot bubble would go from 33.75 to 33.75 × 1.5 = 50.625
         * total damage.
         */
        @Comment("Damage multiplier for every Bubble Magic spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5F;
        /**
         * With the default 0.30, a 33.75 bubble splits into 10.125 Water damage and 23.625 plain
         * magic damage.
         */
        @Comment("Share of every Bubble Magic hit dealt as Water elemental damage. The rest is plain magic damage.")
        public float elementShare = 0.30F;
    }

    // --- Bubble Shot -------------------------------------------------------

    public static class BubbleShot extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 800.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 3;
        @Comment("Number of bubbles in one volley.")
        public int bubbleCount = 6;
        @Comment("Total width of the fan in degrees.")
        public double fanDegrees = 24.0D;
        /**
         * At 0.8 blocks per tick, the 28-block range takes 35 ticks, or 1.75 seconds at 20 ticks
         * per second, before a bubble pops on its own.
         */
        @Comment("Travel speed of each bubble in blocks per tick.")
        public double speed = 0.8D;
        @Comment("Maximum travel distance in blocks before a bubble pops on its own.")
        public double range = 28.0D;
        @Comment("Extra reach around a bubble that counts as a hit, in blocks.")
        public double hitRadius = 0.35D;
        @Comment("Total damage of each bubble.")
        public float damage = 33.75F;
        @Comment("Knockback of each bubble. Entities tagged no_forced_move are never moved.")
        public double knockback = 0.30D;
    }

    // --- Pop Barrage --------------------------------------------------------

    public static class PopBarrage extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 1200.0D;
        @Comment("Cooldown in seconds. It starts once the clinging bubbles pop.")
        public int cooldown = 8;
        @Comment("Length of the spray cone in blocks.")
        public double range = 10.0D;
        @Comment("Full opening angle of the spray cone in degrees.")
        public double coneDegrees = 30.0D;
        @Comment("How long the spray keeps flowing from the caster, in ticks.")
        public int sprayTicks = 16;
        /**
         * A 16-tick spray that attaches every 2 ticks gives about 8 attachments, which matches
         * maxPerTarget. A fully coated enemy therefore takes up to 8 × 13.5 = 108 when all its
         * bubbles pop.
         */
        @Comment("Ticks between bubbles sticking to each enemy inside the spray.")
        public int attachInterval = 2;
        @Comment("Most bubbles that can cling to a single enemy.")
        public int maxPerTarget = 8;
        @Comment("How long clinging bubbles last before popping on their own, in ticks.")
        public int lifeTicks = 200;
        @Comment("Total damage of each clinging bubble when it pops.")
        public float damagePerBubble = 13.5F;
    }

    // --- Bubble Prison ------------------------------------------------------

    public static class BubblePrison extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 16000.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;
        @Comment("How far away the target can be, in blocks.")
        public double range = 20.0D;
        /**
         * At 80 ticks, or 4 seconds, the prisoner takes 4 × 8.7 = 34.8 pressure damage before any
         * pop. A boss held for bossDurationTicks (20 ticks) takes only 8.7.
         */
        @Comment("How long the prison holds, in ticks.")
        public int durationTicks = 80;
        @Comment("How long the prison holds a boss, in ticks.")
        public int bossDurationTicks = 20;
        @Comment("How high the prisoner is lifted, in blocks. Entities tagged no_forced_move are never lifted.")
        public double liftHeight = 2.0D;
        @Comment("Movement speed taken from entities tagged no_forced_move while imprisoned. 1.0 roots them.")
        public double immovableSlow = 0.6D;
        @Comment("Total drowning-pressure damage per second to the prisoner.")
        public float damagePerSecond = 8.7F;
        /**
         * Shell health is the larger of this fraction and minShellHealth. A prisoner with 100 max
         * health gets 15, which is raised to 20, while one with 400 gets 60.
         */
        @Comment("Bubble health as a fraction of the prisoner's max health.")
        public float shellHealthFraction = 0.15F;
        @Comment("Lowest bubble health.")
        public float minShellHealth = 20.0F;
        @Comment("Total damage of the pop when the bubble bursts.")
        public float popDamage = 58.0F;
        @Comment("Whether the bubble also pops for full damage when it simply runs out instead of being broken.")
        public boolean popOnExpire = true;
    }

    // --- Bubble Shield ------------------------------------------------------

    public static class BubbleShield extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 12000.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 25;
        @Comment("How long the shield lasts, in ticks.")
        public int durationTicks = 200;
        @Comment("Radius of the bubble around the caster, in blocks.")
        public double radius = 1.8D;
        @Comment("Whether enemy arrows and other non-spell projectiles bounce off.")
        public boolean deflectProjectiles = true;
        @Comment("Whether enemy Tensura spell projectiles bounce off.")
        public boolean deflectSpells = true;
        @Comment("Speed multiplier for bounced projectiles.")
        public double deflectSpeedMultiplier = 0.8D;
        /**
         * With 0.40, a 50-damage melee hit is reduced to 30 while the shield holds for its 200
         * ticks (10 seconds).
         */
        @Comment("Fraction of incoming melee damage removed while the shield holds.")
        public float meleeReduction = 0.40F;
        @Comment("Radius of the burst when the shield pops, in blocks.")
        public double popRadius = 4.0D;
        @Comment("Total damage of the burst when the shield pops.")
        public float popDamage = 43.5F;
        @Comment("Knockback of the burst. Entities tagged no_forced_move are never moved.")
        public double popKnockback = 0.9D;
    }

    // --- Sea of Foam --------------------------------------------------------

    public static class SeaOfFoam extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 50;
        @Comment("Magicule cost.")
        public double magiculeCost = 49000.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("How far away the field can be centred, in blocks.")
        public double aimRange = 28.0D;
        @Comment("Radius of the field in blocks.")
        public double radius = 12.0D;
        /**
         * 240 ticks is 12 seconds, so an enemy that stays in the field takes 12 × 24 = 288 damage.
         * At a 5-tick slideInterval, it also receives about 48 shoves.
         */
        @Comment("How long the field lasts, in ticks.")
        public int durationTicks = 240;
        @Comment("Total damage per second to every enemy inside.")
        public float damagePerSecond = 24.0F;
        @Comment("Slowness amplifier for enemies inside. 2 means Slowness III.")
        public int slownessAmplifier = 2;
        @Comment("Strength of the slippery shove enemies get on the foam. Entities tagged no_forced_move are never moved.")
        public double slideStrength = 0.32D;
        @Comment("Ticks between slippery shoves.")
        public int slideInterval = 5;
        @Comment("Speed amplifier for allies inside. 0 means Speed I.")
        public int allySpeedAmplifier = 0;
        @Comment("Whether allies inside get Dolphin's Grace.")
        public boolean allyDolphinsGrace = true;
    }

    // --- Abyssal Bubble -----------------------------------------------------

    public static class AbyssalBubble extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost.")
        public double magiculeCost = 70000.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 90;
        @Comment("How far away the bubble can be centred, in blocks.")
        public double aimRange = 32.0D;
        @Comment("Radius of the bubble in blocks.")
        public double radius = 7.0D;
        /**
         * 120 ticks is 6 seconds, so an enemy inside takes 6 × 48 = 288 damage over time, and 400
         * more from the implosion, for 688 total.
         */
        @Comment("How long the bubble holds before it implodes, in ticks.")
        public int durationTicks = 120;
        @Comment("Total damage per second to every enemy inside.")
        public float damagePerSecond = 48.0F;
        @Comment("Total damage of the implosion.")
        public float implosionDamage = 400.0F;
        /**
         * The factor is applied each tick, so a horizontal speed of 1.0 falls to 0.35 after one
         * tick and to 0.1225 after two.
         */
        @Comment("Fraction of horizontal speed floating enemies keep each tick. Lower means more helpless.")
        public double horizontalDamping = 0.35D;
        @Comment("Inward pull of the implosion. Entities tagged no_forced_move and bosses are never moved.")
        public double implosionPull = 0.90D;
    }
}
