/*
 * Holds the tunable numbers for seven wood-magic abilities, kept in one config file named by
 * getFileName. The outer class owns one instance of each nested section. Ability code reads values
 * through get(), which asks ConfigRegistry for the registered instance by class. Every section is
 * a ManasSubConfig whose public fields carry a default and an @Comment text. Units are mixed:
 * castTicks and most durations are in ticks, while cooldown and crushSeconds are in whole seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareWoodMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The slash-separated name places the file within a nested path, so changing it makes the
        // config read and write a different file.
        return "nightmare/ability/magic/wood";
    }

    /**
     * Returns the instance the registry holds, not a new one, so callers see the loaded values;
     * constructing the class directly would give only the defaults written below.
     */
    public static NightmareWoodMagicConfig get() {
        return ConfigRegistry.getConfig(NightmareWoodMagicConfig.class);
    }

    /**
     * Each field shares its name with its nested type, which Java allows because type and variable
     * names are kept apart. The fields are filled at construction, so every section has its
     * defaults before any file is read.
     */
    public RootLance RootLance = new RootLance();
    public WoodBind WoodBind = new WoodBind();
    public WoodClone WoodClone = new WoodClone();
    public WoodDragon WoodDragon = new WoodDragon();
    public DeepForest DeepForest = new DeepForest();
    public WorldTree WorldTree = new WorldTree();
    public WoodenTitan WoodenTitan = new WoodenTitan();

    public static class RootLance extends ManasSubConfig {
        /**
         * At 20 ticks a second, 10 ticks is half a second of chanting, while the cooldown below
         * counts whole seconds.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 10;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 800;

        @Comment("Cooldown in seconds.")
        public int cooldown = 3;

        @Comment("The range a target can be aimed at in blocks.")
        public double aimRange = 24;

        @Comment("The length of the line of roots in blocks.")
        public double length = 12;

        @Comment("Ticks between two roots bursting from the ground.")
        public int rootInterval = 1;

        @Comment("The earth damage of each root.")
        public float damage = 75.94f;

        @Comment("The reach of each root around its base in blocks.")
        public double hitRadius = 1.1;

        @Comment("The upward push of each root.")
        public double knockUp = 0.45;

        /**
         * With 75.94 damage per root, an enemy capped at 2 hits takes at most 151.88 from one
         * line.
         */
        @Comment("The most roots of one line that can hit the same enemy.")
        public int maxHitsPerTarget = 2;
    }

    public static class WoodBind extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1200;

        @Comment("Cooldown in seconds.")
        public int cooldown = 8;

        @Comment("The range a target can be aimed at in blocks.")
        public double aimRange = 24.0;

        @Comment("Ticks the target is rooted in place.")
        public int bindTicks = 60;

        @Comment("Ticks the target is rooted in place while standing on grass or dirt.")
        public int groundBindTicks = 80;

        /**
         * The text describes this as a cap on every Wood Magic bind, not only this one. With the
         * defaults, binds of 60 or 80 ticks and the clone's 30-tick collapse bind would all be cut
         * to 20 ticks, one second, on a boss.
         */
        @Comment("The longest any Wood Magic bind holds a boss, in ticks.")
        public int bossBindTicks = 20;

        @Comment("Whether fire damage burns the roots away early.")
        public boolean breakOnFire = true;
    }

    public static class WoodClone extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 16000;

        @Comment("Cooldown in seconds.")
        public int cooldown = 25;

        @Comment("Ticks the clone lasts.")
        public int lifetimeTicks = 400;

        /**
         * With 0.5, a caster whose melee hit deals 40 gives the clone hits of 20.
         */
        @Comment("Share of the caster's melee damage the clone deals.")
        public double damageShare = 0.5;

        @Comment("Share of the caster's max health the clone gets.")
        public double healthShare = 0.5;

        /**
         * Works as a floor under healthShare: a caster with 30 max health would give the clone 15,
         * which is raised to 20.
         */
        @Comment("The least max health the clone gets.")
        public double minHealth = 20;

        @Comment("The radius in blocks in which the collapsing clone roots enemies.")
        public double collapseRadius = 4;

        @Comment("Ticks enemies are rooted by the collapsing clone.")
        public int collapseBindTicks = 30;
    }

    public static class WoodDragon extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 20000;

        @Comment("Cooldown in seconds.")
        public int cooldown = 25;

        @Comment("The range a target can be aimed at in blocks.")
        public double aimRange = 32.0;

        @Comment("Ticks the dragon takes to erupt and strike.")
        public int eruptTicks = 10;

        @Comment("The earth damage of the impact.")
        public float impactDamage = 217.5f;

        /**
         * Over the default 4 seconds the squeezes add up to 4 × 108.75 = 435, twice the 217.5
         * impact.
         */
        @Comment("The earth damage of each crushing squeeze, once a second.")
        public float crushDamagePerSecond = 108.75f;

        @Comment("Seconds the dragon crushes and holds its target.")
        public int crushSeconds = 4;

        /**
         * For a target holding 10000 magicules, 0.05 moves 500 in the first second. Because it is
         * a share of current magicules, each later second takes less as the target empties.
         */
        @Comment("Share of the target's current magicules drained to the caster each second.")
        public double drainFraction = 0.05;

        @Comment("Whether the coils hold the target in place.")
        public boolean holdTarget = true;
    }

    public static class DeepForest extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 63000;

        @Comment("Cooldown in seconds.")
        public int cooldown = 60;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 40.0;

        @Comment("The radius of the forest in blocks.")
        public double radius = 14;

        @Comment("Ticks the forest stands.")
        public int durationTicks = 240;

        @Comment("The earth damage of the lashing roots each second.")
        public float damagePerSecond = 30f;

        /**
         * Counted from 0 as Minecraft effect amplifiers are, so the default 2 shows as Slowness
         * III.
         */
        @Comment("The Slowness level applied inside the forest, starting at 0.")
        public int slowAmplifier = 2;
    }

    public static class WorldTree extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 80;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 80000;

        @Comment("Cooldown in seconds.")
        public int cooldown = 120;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 40.0;

        @Comment("The reach of the branches and canopy in blocks.")
        public double radius = 16;

        @Comment("Ticks the tree stands.")
        public int durationTicks = 400;

        /**
         * An enemy holding 10000 magicules would lose 300 in the first second at 0.03.
         */
        @Comment("Share of each enemy's current magicules drained every second.")
        public double drainFraction = 0.03;

        @Comment("Health restored to each ally in range every second.")
        public float allyHealPerSecond = 4f;

        /**
         * With the default 0.25, a spell costing 1000 would cost an enemy under the canopy 1250.
         */
        @Comment("Extra spell cost for enemies inside the canopy, as a share. 0.25 is +25%.")
        public double spellCostIncrease = 0.25;

        /**
         * At 0.3, an ally with 40 max health gets 12 back from the burst.
         */
        @Comment("Share of max health restored to allies by the closing burst.")
        public double burstHealFraction = 0.3;
    }

    public static class WoodenTitan extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;

        @Comment("Magicule cost to summon.")
        public double magiculeCost = 52500;

        /**
         * Because the cooldown starts at the summon, 30 of the 90 seconds remain when a titan that
         * lasts its full 1200 ticks (60 seconds) ends.
         */
        @Comment("Cooldown in seconds, started when the titan is summoned.")
        public int cooldown = 90;

        @Comment("Ticks the titan lasts.")
        public int lifetimeTicks = 1200;

        /**
         * Over the full 60-second lifetime this comes to 9000 magicules, on top of the 52500 paid
         * to summon.
         */
        @Comment("Magicules drained from the rider every second.")
        public double magiculeDrainPerSecond = 150;

        @Comment("The titan's max health.")
        public double maxHealth = 600;

        @Comment("The titan's armor.")
        public double armor = 12;

        @Comment("The titan's walking speed.")
        public double speed = 0.1;

        @Comment("The most degrees the titan turns each tick.")
        public float turnDegrees = 6f;

        @Comment("The upward speed of the jump-stomp.")
        public double jumpStrength = 0.75;

        @Comment("The earth damage of the landing stomp.")
        public float stompDamage = 120f;

        @Comment("The radius of the landing stomp in blocks.")
        public double stompRadius = 5.0;

        @Comment("The knockback of the landing stomp.")
        public double stompKnockback = 1.2;

        /**
         * Stomps are spaced 40 ticks apart, so at most one every 2 seconds, against one punch
         * every 16 ticks.
         */
        @Comment("Ticks between two jump-stomps.")
        public int stompCooldownTicks = 40;

        @Comment("The earth damage of the fist punch.")
        public float punchDamage = 180f;

        @Comment("The radius of the fist punch impact in blocks.")
        public double punchRadius = 3.5;

        @Comment("How far in front of the titan the fist lands in blocks.")
        public double punchReach = 3.5;

        @Comment("The knockback of the fist punch.")
        public double punchKnockback = 2.2;

        @Comment("Ticks between two punches.")
        public int punchCooldownTicks = 16;

        @Comment("Magicule cost of the root-spike barrage, used with the skill key while riding.")
        public double barrageMagiculeCost = 1500;

        @Comment("Ticks between two root-spike barrages.")
        public int barrageCooldownTicks = 100;

        @Comment("The earth damage of each barrage root.")
        public float barrageDamage = 90f;

        /**
         * With 5 lines of 14 blocks, one barrage covers 70 blocks of line in total, and each root
         * on them deals 90.
         */
        @Comment("Lines of roots in each barrage.")
        public int barrageLines = 5;

        @Comment("The length of each barrage line in blocks.")
        public double barrageLength = 14.0;
    }
}
