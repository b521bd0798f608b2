/*
 * Holds Forest Guardian's tunables for its passive flora regeneration, its slam and its beam and
 * stampede attacks, as public fields with defaults and @Comment texts, and has no logic beyond
 * lookup. The static get() returns the ConfigRegistry instance, or a lazily built default instance
 * when the registry has none, so it never returns null. Some costs are doubles while the cooldowns
 * are int seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class ForestGuardianConfig extends ManasConfig {

    /**
     * Built by the JVM only when get() first needs it, which happens only if the registry returns
     * null.
     */
    private static final class Fallback {
        private static final ForestGuardianConfig INSTANCE = new ForestGuardianConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/forest_guardian";
    }

    public static ForestGuardianConfig get() {
        ForestGuardianConfig config = ConfigRegistry.getConfig(ForestGuardianConfig.class);
        // A registered config always takes precedence over the defaults held here.
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Magicules needed to acquire Forest Guardian.")
    public double magiculeAcquirement = 45000.0;

    // -------------------- Photosynther --------------------

    @Comment("Photosynther: blocks of flora are counted within this many blocks of you.")
    public int floraRadius = 6;

    /**
     * Flora is counted within floraRadius, so raising the radius without raising this threshold
     * makes the bonus easier to reach.
     */
    @Comment("Photosynther: how many flora blocks (block tag trnightmare:forest_guardian_flora) must be around you.")
    public int floraThreshold = 12;

    /**
     * 40 ticks is a flora scan every 2 seconds.
     */
    @Comment("Photosynther: ticks between flora scans.")
    public int floraScanTicks = 40;

    @Comment("Photosynther: Magicule, Aura and Spiritual Health regeneration multiplier near flora (4.0 = x4).")
    public double regenMultiplier = 4.0;

    @Comment("Photosynther: extra natural health regeneration near flora, as a multiple of vanilla natural regeneration (3.0 on top of vanilla = x4).")
    public double healthRegenBonus = 3.0;

    /**
     * 10 ticks gives two pulses per second.
     */
    @Comment("Photosynther: ticks between extra health regeneration pulses.")
    public int healthRegenTicks = 10;

    // -------------------- Shockwave Slam --------------------

    @Comment("Shockwave Slam: radius in blocks around the struck target.")
    public double slamRadius = 2.5;

    /**
     * A punch of 20 damage sends 10 to each other target in the radius.
     */
    @Comment("Shockwave Slam: share of the punch's damage dealt to everyone else in the radius (0.5 = 50%).")
    public double slamDamageShare = 0.5;

    @Comment("Shockwave Slam: knockback strength of the shockwave.")
    public double slamKnockback = 0.4;

    /**
     * The Big Thorn radius is 2.5 + 3 = 5.5 blocks.
     */
    @Comment("Big Thorn Shockwave Slam: extra radius in blocks.")
    public double bigThornRadiusBonus = 3.0;

    @Comment("Big Thorn Shockwave Slam: extra Earth damage dealt by the shockwave.")
    public double bigThornEarthDamage = 50.0;

    // -------------------- Photosynthesis Cannon --------------------

    @Comment("Photosynthesis Cannon: seconds of charging before the beam is ready.")
    public double cannonChargeSeconds = 4.0;

    @Comment("Photosynthesis Cannon: Light damage of each beam.")
    public double cannonDamage = 100.0;

    @Comment("Photosynthesis Cannon: reach in blocks.")
    public double cannonRange = 48.0;

    @Comment("Photosynthesis Cannon: Magicules spent per shot.")
    public double cannonMagiculeCost = 1500.0;

    @Comment("Photosynthesis Cannon: cooldown in seconds after firing.")
    public int cannonCooldownSeconds = 8;

    @Comment("Photosynthesis Cannon: movement speed lost while charging (0.6 = -60%). Lightfooted removes it.")
    public double cannonSlow = 0.6;

    /**
     * Only full seconds count, so a hold of 1.9 seconds past the charge gives +50.
     */
    @Comment("Super-Charged Vaporizer: bonus damage for every full second held past the charge time.")
    public double vaporizerDamagePerSecond = 50.0;

    /**
     * The hold is capped at 4 extra seconds, which gives 100 + 4 × 50 = 300 damage, fired by
     * itself after 4 + 4 = 8 seconds in total.
     */
    @Comment("Super-Charged Vaporizer: most extra seconds that add damage; the beam fires by itself at this cap.")
    public int vaporizerMaxSeconds = 4;

    @Comment("Treefolk Tripleshot: number of beams fired.")
    public int tripleshotBeams = 3;

    @Comment("Treefolk Tripleshot: extra beams seek other enemies within this many blocks of the aim point.")
    public double tripleshotSeekRadius = 5.0;

    /**
     * A double, though its comment lists only the levels 1 and 2.
     */
    @Comment("Sun Skewer: resistance bypass level of the beam (1 = resistances, 2 = nullifications too).")
    public double sunSkewerBypassLevel = 2.0;

    // -------------------- Sequoia Stampede --------------------

    @Comment("Sequoia Stampede: radius in blocks.")
    public double stampedeRadius = 6.0;

    @Comment("Sequoia Stampede: Earth damage dealt to every enemy in the radius.")
    public double stampedeDamage = 75.0;

    @Comment("Sequoia Stampede: upward launch strength.")
    public double stampedeKnockUp = 0.7;

    @Comment("Sequoia Stampede: outward push strength.")
    public double stampedePush = 0.5;

    @Comment("Sequoia Stampede: Magicules spent per slam.")
    public double stampedeMagiculeCost = 1000.0;

    @Comment("Sequoia Stampede: cooldown in seconds.")
    public int stampedeCooldownSeconds = 10;

    @Comment("Super Stampede: base critical chance in percent, added to your critical attack chance attribute.")
    public double stampedeCritChance = 25.0;

    /**
     * Used in place of your critical damage attribute only when the attribute is below 1.5.
     */
    @Comment("Super Stampede: critical damage multiplier used when your critical damage attribute is lower.")
    public double stampedeCritMultiplier = 1.5;

    /**
     * At 40 max health, 0.5 adds 20 bonus damage.
     */
    @Comment("Ultimate Stampede: share of your max health added as bonus damage (0.5 = half).")
    public double ultimateStampedeHealthShare = 0.5;
}
