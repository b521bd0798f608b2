/*
 * Holds the tunable numbers for the Trace skill as public fields with defaults, grouped into five
 * nested ManasSubConfig sections for tracing, projection, reinforcement, passives and the archer
 * ability. getFileName ties the class to its config file. Callers read the values through the
 * static get(), which returns the registered instance or, when the registry has none, one shared
 * instance holding only these defaults. The fields are plain mutable values with no range checks
 * in this class, so whoever edits them must keep the ranges sensible.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

/**
 * Config for Trace.
 */
@SyncToClient
public class TraceConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // A relative path without extension, in the same nightmare/ability/skill/nightmare_unique
        // folder as the sibling skill configs.
        return "nightmare/ability/skill/nightmare_unique/trace";
    }

    /** Config instance, tolerant of a missing registration. */
    public static TraceConfig get() {
        // A null here means the class is not registered. The fallback then hands out an
        // unregistered instance whose fields stay at the defaults declared below, unless code
        // changes them.
        TraceConfig registered = ConfigRegistry.getConfig(TraceConfig.class);
        return registered != null ? registered : Fallback.INSTANCE;
    }

    /**
     * Holder class: the JVM initialises INSTANCE on first access to Fallback, so the default
     * object is built only if get() ever falls back, and at most once.
     */
    private static final class Fallback {
        private static final TraceConfig INSTANCE = new TraceConfig();
    }

    @Comment("Magicules spent to obtain Trace.")
    public double epAcquirement = 50_000.0D;

    /**
     * The default is an unmodifiable List.of, so adding to it in place throws. Replace the whole
     * list instead. Entries are item ids as plain strings and are not checked here against any
     * registry.
     */
    @Comment("Weapons that can never be traced (item ids). Items in the trnightmare:untraceable tag are refused too.")
    public List<String> untraceable = List.of(
            "trnightmare:gilgamesh_ea",
            "trnightmare:nodens_scythe",
            "trnightmare:nodens_the_world",
            "trnightmare:noble_phantasm_avalon",
            "trnightmare:noble_phantasm_avalon_lionheart",
            "trnightmare:noble_phantasm_holy_grail",
            "trnightmare:noble_phantasm_jeweled_sword_zelretch");

    @Comment("Most weapons Trace Storage remembers.")
    public int storageSize = 64;

    public TracingSettings tracing = new TracingSettings();
    public ProjectionSettings projection = new ProjectionSettings();
    public ReinforceSettings reinforce = new ReinforceSettings();
    public PassiveSettings passives = new PassiveSettings();
    public ArcherSettings archer = new ArcherSettings();

    public static class TracingSettings extends ManasSubConfig {
        /**
         * With the defaults, 4 levels at 100 ticks each take 400 ticks. Halving ticksPerLevel to
         * 50 would reach level 4 in 10 seconds.
         */
        @Comment("Ticks of tracing per analysis level (100 = 5 seconds, so 20 seconds reaches level 4).")
        public int ticksPerLevel = 100;

        @Comment("Highest analysis level.")
        public int maxLevel = 4;

        @Comment("Magicules spent each time a trace is recorded.")
        public double cost = 500.0D;

        /**
         * This annotation also covers heroicArmScale, which has none of its own. At 0.75, a
         * 600-tick projection charge comes to 450 ticks, or 22.5 seconds.
         */
        @Comment("Charge time multiplier for trace and projection while the user has Thought Acceleration, and while Heroic Arm is awakened.")
        public double thoughtAccelerationScale = 0.75D;

        public double heroicArmScale = 0.75D;
    }

    public static class ProjectionSettings extends ManasSubConfig {
        @Comment("Ticks a projection must be held before it can be released (600 = 30 seconds).")
        public int chargeTicks = 600;

        /**
         * Worked example with the defaults: a weapon with 10 attack damage and 1,000 stored EP at
         * level 1 gives (2000 + 10 x 250 + 1000 x 0.5) x 0.4 = 5000 x 0.4 = 2000 magicules. At
         * level 4 the scale is 1.0, so the same weapon costs 5000.
         */
        @Comment("Magicule cost: base + attack damage x perDamage + the weapon's stored EP x perEp, then x the level's cost scale.")
        public double baseCost = 2000.0D;

        public double perDamage = 250.0D;

        public double perEp = 0.5D;

        /**
         * Four entries, matching the default maxLevel of 4, so a higher maxLevel has no entry of
         * its own in this list. Like every List.of default here, it is unmodifiable.
         */
        public List<Double> levelCostScale = List.of(0.4D, 0.6D, 0.85D, 1.0D);

        /**
         * At level 1, a replica of a 10-damage weapon gets 5 damage and a quarter of its
         * durability. At level 2 it gets 7.5 damage and half its durability.
         */
        @Comment("Attribute and EP multiplier, and durability multiplier, for analysis levels 1 and 2 (level 3 and up is a perfect replica).")
        public double level1Attributes = 0.5D;

        public double level1Durability = 0.25D;

        public double level2Attributes = 0.75D;

        public double level2Durability = 0.5D;

        /**
         * Four entries, one per level like levelCostScale. The defaults run 3, 5, 10 and 20
         * minutes.
         */
        @Comment("Seconds a projection lasts at analysis levels 1-4 before it fades (0 = never fades).")
        public List<Integer> lifetimeSeconds = List.of(180, 300, 600, 1200);

        @Comment("Seconds a projection lying on the ground lasts before it fades.")
        public int groundSeconds = 30;
    }

    public static class ReinforceSettings extends ManasSubConfig {
        /**
         * bodyHealth is counted in half-hearts, so the default 20.0 adds ten hearts.
         */
        @Comment("Body: magicule cost, cooldown and duration in seconds, Resistance level and extra health in half-hearts.")
        public double bodyCost = 3000.0D;

        public int bodyCooldownSeconds = 45;

        public int bodySeconds = 30;

        public int bodyResistance = 1;

        public double bodyHealth = 20.0D;

        /**
         * With a 10-damage weapon, the default 0.30 share adds 3 damage. The default weaponSeconds
         * of 45 is longer than weaponCooldownSeconds of 30.
         */
        @Comment("Weapon: magicule cost, cooldown and duration in seconds, attack damage bonus as a share of the weapon's damage, and durability multiplier while reinforced.")
        public double weaponCost = 2000.0D;

        public int weaponCooldownSeconds = 30;

        public int weaponSeconds = 45;

        public double weaponDamageBonus = 0.30D;

        public double weaponDurability = 1.5D;

        /**
         * Scaling the defaults by 1.5 turns the 0.30 damage share into 0.45 and the 1.5 durability
         * multiplier into 2.25.
         */
        @Comment("Multiplier on the weapon reinforcement bonuses for projected weapons once Heroic Arm is awakened.")
        public double heroicProjectionBonus = 1.5D;
    }

    public static class PassiveSettings extends ManasSubConfig {
        /**
         * For a holder with 40 max health, 0.25 means below 10 health. At 0.12 per second over 8
         * seconds, the blessing restores up to 0.96 of max health, or 38.4 health.
         */
        @Comment("Avalon's Blessing: share of max health under which the countdown runs, seconds below it before the blessing starts, seconds it lasts and cooldown in seconds.")
        public double avalonThreshold = 0.25D;

        public int avalonDelaySeconds = 10;

        public int avalonSeconds = 8;

        public int avalonCooldownSeconds = 180;

        @Comment("Avalon's Blessing: share of max health restored each second while it lasts.")
        public double avalonHealPerSecond = 0.12D;

        /**
         * Like avalonThreshold, heroicThreshold is a share of max health, so 0.25 of 40 health is
         * 10.
         */
        @Comment("Heroic Arm: share of max health under which a mastered Trace awakens it while fighting a boss, and how close the boss must be in blocks.")
        public double heroicThreshold = 0.25D;

        public double heroicBossRange = 32.0D;

        @Comment("Trace Memory: analysis levels a re-traced weapon starts with.")
        public int memoryBonus = 1;
    }

    public static class ArcherSettings extends ManasSubConfig {
        /**
         * This cost field is separate from tracing.cost, even though both are named cost.
         */
        @Comment("Archer's Arm: magicule cost and cooldown in seconds of summoning Kanshou and Bakuya.")
        public double cost = 8000.0D;

        public int cooldownSeconds = 20;
    }
}
