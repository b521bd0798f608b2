/*
 * Holds Monspeet's tunable numbers as public fields with defaults, in a ManasConfig subclass: his
 * body and natural spawning, his domain, Silence, Hellblaze bolts and birds, Firestorm, his Encore
 * stage and his partnership with Derieri. getFileName names the file and the static get fetches
 * the registered instance. Callers read the fields straight off that instance. Several fields use
 * 0 as an off switch, and the Encore multipliers scale other values in this class.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/** Stats of Monspeet. */
@SyncToClient
public class MonspeetConfig extends ManasConfig {
    /**
     * The name carries a folder part, placing this file under nightmare/mob with the other mob
     * configs.
     */
    @Override public String getFileName() { return "nightmare/mob/monspeet"; }

    /**
     * Returns the registry's instance as it is, with no substituted defaults.
     */
    public static MonspeetConfig get() { return ConfigRegistry.getConfig(MonspeetConfig.class); }

    // ------------------------------------------------------------------ body
    @Comment("Max health.")
    public double health = 18000.0;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 30000.0;
    /**
     * At the defaults this is 25 health per second, or 50 after 5 seconds (100 ticks) without
     * being hurt.
     */
    @Comment("Health he regenerates every second (doubled when he has not been hurt for 5 seconds).")
    public double regenPerSecond = 25.0;
    @Comment("Whether he spawns naturally in Tensura's Hell.")
    public boolean hellSpawn = true;
    /**
     * This chance applies only while hellSpawn is true; 0.01 lets 1 attempt in 100 through.
     */
    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked him goes through. Lower is rarer.")
    public double hellSpawnChance = 0.01;
    /**
     * 256 blocks is sixteen chunks.
     */
    @Comment("Natural spawns fail if another Monspeet is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 256;

    // ------------------------------------------------------------------ domain
    @Comment("Whether he keeps the Domain of Reticence open, sealing anyone who leans on skills and spells too often.")
    public boolean domain = true;

    // ------------------------------------------------------------------ Absolute Silence
    @Comment("Ticks between casting Absolute Silence. 0 turns it off.")
    public int silenceCooldown = 900;

    // ------------------------------------------------------------------ Hellblaze
    @Comment("Ticks Black Burn lasts on anything his Hellblaze touches. 0 turns it off.")
    public int blackBurnTicks = 100;
    @Comment("Damage of a Hellblaze bolt.")
    public double boltDamage = 400.0;
    @Comment("Ticks between Hellblaze bolts.")
    public int boltCooldown = 50;
    /**
     * At the defaults, a bolt covers the full 32-block range in 20 ticks, which is one second.
     */
    @Comment("Blocks a Hellblaze bolt travels each tick.")
    public double boltSpeed = 1.6;
    @Comment("Range in blocks at which he throws Hellblaze bolts.")
    public double boltRange = 32.0;
    @Comment("Splash radius of a Hellblaze bolt, in blocks.")
    public double boltRadius = 1.5;

    // ------------------------------------------------------------------ Hellblaze birds
    @Comment("Damage of each Hellblaze bird.")
    public double birdDamage = 300.0;
    @Comment("Fewest Hellblaze birds in a flock.")
    public int flockMin = 3;
    /**
     * The default maximum of 5 stays at or above the minimum of 3.
     */
    @Comment("Most Hellblaze birds in a flock.")
    public int flockMax = 5;
    @Comment("Ticks between flocks.")
    public int flockCooldown = 260;
    @Comment("Range in blocks at which he looses a flock.")
    public double flockRange = 28.0;
    /**
     * At 1.1 blocks per tick, a bird needs about 25 ticks to cross the 28-block flock range.
     */
    @Comment("Top speed of a Hellblaze bird, in blocks per tick.")
    public double birdSpeed = 1.1;
    @Comment("Burst radius of a Hellblaze bird, in blocks.")
    public double birdRadius = 2.5;

    // ------------------------------------------------------------------ Firestorm
    @Comment("Damage at the heart of Firestorm, halving toward its edge.")
    public double firestormDamage = 500.0;
    @Comment("Radius of Firestorm, in blocks.")
    public double firestormRadius = 7.0;
    @Comment("Ticks between Firestorms.")
    public int firestormCooldown = 220;
    /**
     * Either condition sets it off: 2 foes within 7 blocks, or any one foe within 3.
     */
    @Comment("Firestorm goes off when at least this many foes stand within its radius.")
    public int crowdedFoes = 2;
    @Comment("Firestorm also goes off when any foe comes within this many blocks.")
    public double crowdedRange = 3.0;

    // ------------------------------------------------------------------ Encore
    @Comment("Share of max health at which he feigns death and rises for his Encore, the second stage.")
    public double feignHealth = 0.5;
    /**
     * This applies only before the Encore; once he has risen, lethal blows are not turned aside by
     * this flag.
     */
    @Comment("Whether a blow that would kill him before his Encore makes him feign death instead.")
    public boolean feignOnLethal = true;
    @Comment("Damage of the burst when he rises from his feigned death.")
    public double riseDamage = 400.0;
    @Comment("Radius of the burst when he rises from his feigned death, in blocks.")
    public double riseRadius = 8.0;
    /**
     * At 1.3, a 400-damage bolt hits for 520.
     */
    @Comment("Encore stage: multiplier on all his damage.")
    public double encoreDamageMultiplier = 1.3;
    /**
     * At 0.75, the 50-tick bolt cooldown becomes 37.5 ticks and the 220-tick Firestorm cooldown
     * becomes 165.
     */
    @Comment("Encore stage: multiplier on his spell cooldowns.")
    public double encoreCooldownMultiplier = 0.75;
    /**
     * With 2 extra birds, a 3 to 5 flock becomes 5 to 7.
     */
    @Comment("Encore stage: extra Hellblaze birds in every flock.")
    public int encoreExtraBirds = 2;
    @Comment("Encore stage: Hellblaze bolts thrown per cast.")
    public int encoreBolts = 3;

    // ------------------------------------------------------------------ working with Derieri
    @Comment("A living Derieri within this many blocks fights beside him. 0 turns the partnership off.")
    public double partnerRange = 32.0;
    /**
     * If this stacks with the Encore's 1.3, the two multiply to 1.625, taking a 400-damage bolt to
     * 650.
     */
    @Comment("Multiplier on his damage while Derieri fights beside him.")
    public double partnerDamageMultiplier = 1.25;
}
