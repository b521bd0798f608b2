/*
 * Holds the tunable numbers for the Medium and Greater Spirits of Light and Darkness and for the
 * spells that summon them, as public fields with defaults in a ManasConfig subclass. Its static
 * get returns the registered instance, or else one shared instance built with the field defaults,
 * so it never returns null. Damage fields here are multiples of the spirit's own attack damage
 * rather than flat amounts. Most timing fields are in ticks.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/** Stats and intervals of the Medium and Greater Spirits of Light and Darkness and their summon spells. */
@SyncToClient
public class LightDarkSpiritConfig extends ManasConfig {
    /** Defaults used when no config instance is registered. */
    private static final class Fallback {
        /**
         * Placing this in a nested holder class means the instance is created when get first needs
         * it. That instance is never registered, and every caller that falls back shares it.
         */
        private static final LightDarkSpiritConfig INSTANCE = new LightDarkSpiritConfig();
    }

    /**
     * The name carries a folder part, placing this file under nightmare/mob beside the other mob
     * configs.
     */
    @Override public String getFileName() { return "nightmare/mob/light_dark_spirits"; }

    /** The registered instance, or stock defaults if none is registered. */
    public static LightDarkSpiritConfig get() {
        LightDarkSpiritConfig config = ConfigRegistry.getConfig(LightDarkSpiritConfig.class);
        // When the registry has no instance, callers get the shared Fallback instance, so they
        // never need their own null check.
        return config == null ? Fallback.INSTANCE : config;
    }


    // ------------------------------------------------------------------ Spawning

    @Comment("Chance a naturally spawned Medium Spirit of Light or Darkness is replaced by its Greater Spirit.")
    public double greaterSpawnChance = 0.01D;

    // ------------------------------------------------------------------ Medium Spirits

    @Comment("Medium spirits: range in blocks of Solar Beam and Shadow Bind.")
    public double mediumSpecialRange = 16.0D;
    @Comment("Medium spirits: ticks between Solar Beam or Shadow Bind.")
    public int mediumSpecialCooldown = 60;
    /**
     * A multiple of attack damage: a spirit with 20 attack deals 30 with either special.
     */
    @Comment("Medium spirits: Solar Beam and Shadow Bind damage as a multiple of attack damage.")
    public double mediumSpecialDamage = 1.5D;
    /**
     * 60 ticks is 3 seconds, the same as the default cooldown between specials.
     */
    @Comment("Medium Spirit of Darkness: ticks Shadow Bind slows its target.")
    public int shadowBindTicks = 60;

    // ------------------------------------------------------------------ Greater Spirits

    @Comment("Greater spirits: range in blocks of their attacks.")
    public double greaterRange = 24.0D;
    @Comment("Greater spirits: ticks between attacks.")
    public int greaterAttackCooldown = 30;
    @Comment("Greater spirits: basic bolt damage as a multiple of attack damage.")
    public double greaterBoltDamage = 1.0D;

    /**
     * At 3.0 the flare hits for three times a basic bolt at its default 1.0.
     */
    @Comment("Greater Spirit of Light: Solar Flare damage as a multiple of attack damage.")
    public double solarFlareDamage = 3.0D;
    @Comment("Greater Spirit of Light: Solar Flare radius in blocks.")
    public double solarFlareRadius = 5.0D;
    @Comment("Greater Spirit of Light: damage of each Solar Rain shaft as a multiple of attack damage.")
    public double solarRainDamage = 1.5D;
    @Comment("Greater Spirit of Light: radius in blocks of each Solar Rain shaft.")
    public double solarRainRadius = 2.5D;

    @Comment("Greater Spirit of Darkness: Darkness Cannon damage as a multiple of attack damage.")
    public double darknessCannonDamage = 3.0D;
    @Comment("Greater Spirit of Darkness: damage of each True Darkness pulse as a multiple of attack damage.")
    public double trueDarknessDamage = 0.8D;
    @Comment("Greater Spirit of Darkness: True Darkness radius in blocks.")
    public double trueDarknessRadius = 7.0D;

    @Comment("Greater spirits: ticks between calling two Medium spirits to fight.")
    public int greaterSummonCooldown = 600;
    /**
     * Both defaults are 600 ticks (30 seconds), so a called pair lasts as long as the wait before
     * the next call.
     */
    @Comment("Greater spirits: ticks a called Medium spirit lasts.")
    public int calledSpiritTicks = 600;

    // ------------------------------------------------------------------ Summon spells

    @Comment("Summon Medium Spirit of Light or Darkness: magicule cost.")
    public double summonMediumCost = 500.0D;
    /**
     * Held for the full 600-tick summonDuration (30 seconds) at 50 per second, upkeep comes to
     * 1500 magicules on top of the 500 cost.
     */
    @Comment("Summon Medium Spirit of Light or Darkness: magicule upkeep per second.")
    public double summonMediumUpkeep = 50.0D;
    @Comment("Summon Medium Spirit of Light or Darkness: cooldown.")
    public int summonMediumCooldown = 300;

    @Comment("Summon Greater Spirit of Light or Darkness: magicule cost.")
    public double summonGreaterCost = 3000.0D;
    /**
     * Worked the same way as the Medium spell, 30 seconds at 300 per second adds 9000 to the 3000
     * cost, for 12000 in all.
     */
    @Comment("Summon Greater Spirit of Light or Darkness: magicule upkeep per second.")
    public double summonGreaterUpkeep = 300.0D;
    @Comment("Summon Greater Spirit of Light or Darkness: cooldown.")
    public int summonGreaterCooldown = 600;

    @Comment("Summoned spirits: how long they last.")
    public int summonDuration = 600;

    /**
     * At the defaults, 100 ticks is 5 seconds and the mastered 60 ticks is 3 seconds, so mastery
     * cuts the cast by 40%.
     */
    @Comment("Summon spells: cast time in ticks.")
    public int summonCastTime = 100;
    @Comment("Summon spells: cast time in ticks once mastered.")
    public int summonCastTimeMastered = 60;
}
