/*
 * Holds the tunable values for the Merlin magic skills as public fields whose name prefix names
 * the skill, such as cube, ray or storm. fileFor hands each field name to the inherited byPrefix
 * helper together with "general" and a list of prefix and name pairs, so a field's prefix is what
 * ties it to its entry. getFileName supplies the base path, and get() looks up the registered
 * instance in ConfigRegistry by class. Durations are given in ticks and cooldowns in seconds, so
 * the two units must not be mixed when a value is edited.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.SyncToClient;

/** Config for the Merlin magic skills. */
@SyncToClient
public class MerlinMagicConfig extends SplitSkillConfig {

    @Override
    protected String fileFor(String field) {
        // The first entry of each pair matches a field prefix used below, e.g. cubeRange starts
        // with "cube", which sits next to "perfect_cube". A new skill group needs a new field
        // prefix and a matching pair here, kept in step with each other; "projection" is paired
        // with itself.
        return byPrefix(field, "general",
                "cube", "perfect_cube",
                "ray", "exterminate_ray",
                "shock", "shock_stinger",
                "storm", "fire_storm",
                "teleport", "mass_teleportation",
                "projection", "projection",
                "random", "random_ball",
                "fake", "fake_ball",
                "seal", "infinity_seal",
                "weave", "spell_weave");
    }

    @Override
    public String getFileName() {
        // Shares the nightmare/ability/magic root with the blood and blood_rites configs in this
        // package.
        return "nightmare/ability/magic/merlin";
    }

    /**
     * Looks the instance up by class on every call instead of caching it in a static field.
     */
    public static MerlinMagicConfig get() {
        return ConfigRegistry.getConfig(MerlinMagicConfig.class);
    }

    // === Perfect Cube ===
    @Comment("Perfect Cube: magicule cost to raise the cube.")
    public double cubeMagiculeCost = 20000.0;
    @Comment("Perfect Cube: magicules drained each second while the key is held to sustain the cube.")
    public double cubeDrainPerSecond = 4000.0;
    @Comment("Perfect Cube: range in blocks to pick a target.")
    public double cubeRange = 24.0;
    @Comment("Perfect Cube: ticks the cube stands without being held.")
    public int cubeDurationTicks = 100;
    /**
     * At 20 ticks per second the 400-tick cap is 20 seconds of holding. At the default drain that
     * costs 80,000 magicules on top of the 20,000 needed to raise the cube; cubeDurationTicks (100
     * ticks, 5 seconds) is the shorter unheld lifetime.
     */
    @Comment("Perfect Cube: maximum ticks the cube can be sustained by holding.")
    public int cubeMaxHoldTicks = 400;
    @Comment("Perfect Cube: blocks of space between the occupant and the cube's walls.")
    public double cubePadding = 0.6;
    @Comment("Perfect Cube: cooldown in seconds.")
    public int cubeCooldown = 20;

    // === Exterminate Ray ===
    @Comment("Exterminate Ray: magicule cost to open the beam.")
    public double rayMagiculeCost = 15000.0;
    @Comment("Exterminate Ray: magicules drained each second while the beam is held.")
    public double rayDrainPerSecond = 6000.0;
    @Comment("Exterminate Ray: beam length in blocks.")
    public double rayRange = 96.0;
    @Comment("Exterminate Ray: beam radius in blocks for hitting targets.")
    public double rayRadius = 0.6;
    @Comment("Exterminate Ray: magic damage per hit at the start of the hold.")
    public float rayDamage = 30.0f;
    /**
     * With 4 ticks between hits the beam lands 5 hits per second, so at the base 30 damage it
     * deals 150 per second to each target before growth.
     */
    @Comment("Exterminate Ray: ticks between hits on everything in the beam.")
    public int rayHitIntervalTicks = 4;
    @Comment("Exterminate Ray: damage growth added per second of holding (0.6 = +60% per second).")
    public double rayGrowthPerSecond = 0.6;
    /**
     * If the multiplier starts at 1 and grows by rayGrowthPerSecond, the 4.0 cap is reached after
     * (4.0 - 1) / 0.6 = 5 seconds (100 ticks). That is well inside the 200-tick hold limit, so the
     * second half of a full hold runs at the capped damage.
     */
    @Comment("Exterminate Ray: maximum damage multiplier reached by holding.")
    public double rayMaxGrowth = 4.0;
    @Comment("Exterminate Ray: maximum ticks the beam can be held.")
    public int rayMaxHoldTicks = 200;
    /**
     * At the base rayDamage of 30, the default 6 hits' worth make a burst of 180 damage.
     */
    @Comment("Exterminate Ray: hits' worth of damage dealt by the single burst used by Projection and Spell Weave.")
    public float rayBurstHits = 6.0f;
    @Comment("Exterminate Ray: cooldown in seconds after the beam ends.")
    public int rayCooldown = 12;

    // === Shock Stinger ===
    @Comment("Shock Stinger: magicule cost.")
    public double shockMagiculeCost = 12000.0;
    @Comment("Shock Stinger: range in blocks to the first target.")
    public double shockRange = 32.0;
    @Comment("Shock Stinger: blocks the bolt can jump between targets.")
    public double shockChainRange = 10.0;
    /**
     * If all 5 targets are struck at 120 each, one cast adds up to 600 lightning damage.
     */
    @Comment("Shock Stinger: maximum number of targets struck.")
    public int shockTargets = 5;
    @Comment("Shock Stinger: lightning damage per target.")
    public float shockDamage = 120.0f;
    @Comment("Shock Stinger: ticks each struck target is paralysed.")
    public int shockStunTicks = 30;
    @Comment("Shock Stinger: cooldown in seconds.")
    public int shockCooldown = 6;

    // === Fire Storm ===
    @Comment("Fire Storm: magicule cost.")
    public double stormMagiculeCost = 25000.0;
    @Comment("Fire Storm: range in blocks to the storm's spot.")
    public double stormRange = 40.0;
    @Comment("Fire Storm: whirlwind radius in blocks.")
    public double stormRadius = 4.5;
    @Comment("Fire Storm: whirlwind height in blocks.")
    public double stormHeight = 9.0;
    @Comment("Fire Storm: ticks the whirlwind lasts.")
    public int stormDurationTicks = 160;
    /**
     * 160 ticks split into 10-tick pulses gives 16 pulses over the storm's life.
     */
    @Comment("Fire Storm: ticks between damage pulses.")
    public int stormPulseTicks = 10;
    @Comment("Fire Storm: fire damage per pulse before magic scaling.")
    public float stormDamage = 40.0f;
    @Comment("Fire Storm: extra damage per pulse for every 1,000,000 maximum magicules of the caster.")
    public float stormDamagePerMillionMagicules = 20.0f;
    /**
     * With 20 extra damage per million, the 200 cap is met at 8,000,000 maximum magicules: 40 + 20
     * × 8 = 200. Casters above that gain nothing more per pulse.
     */
    @Comment("Fire Storm: maximum damage per pulse after magic scaling.")
    public float stormMaxDamage = 200.0f;
    @Comment("Fire Storm: strength of the pull toward the eye of the storm.")
    public double stormPull = 0.25;
    @Comment("Fire Storm: seconds targets keep burning.")
    public int stormBurnSeconds = 5;
    @Comment("Fire Storm: whether the storm sets the ground alight (still needs skill griefing enabled).")
    public boolean stormIgnitesGround = true;
    @Comment("Fire Storm: cooldown in seconds.")
    public int stormCooldown = 18;

    // === Mass Teleportation ===
    @Comment("Mass Teleportation: magicule cost to teleport.")
    public double teleportMagiculeCost = 30000.0;
    /**
     * Carrying 5 allies raises the teleport cost from 30,000 to 30,000 + 5 × 2,000 = 40,000
     * magicules.
     */
    @Comment("Mass Teleportation: extra magicule cost for each ally carried along.")
    public double teleportPerPassengerCost = 2000.0;
    @Comment("Mass Teleportation: magicule cost to set the mark.")
    public double teleportMarkCost = 1000.0;
    @Comment("Mass Teleportation: radius in blocks around the caster in which allies are carried.")
    public double teleportRadius = 12.0;
    @Comment("Mass Teleportation: maximum distance to the mark in blocks (0 = unlimited).")
    public double teleportMaxDistance = 0.0;
    @Comment("Mass Teleportation: cooldown in seconds after teleporting.")
    public int teleportCooldown = 30;

    // === Projection ===
    @Comment("Projection: magicule cost.")
    public double projectionMagiculeCost = 40000.0;
    @Comment("Projection: ticks the projected image lasts.")
    public int projectionDurationTicks = 600;
    /**
     * At 0.5, a caster with 40 max health yields an image with 20.
     */
    @Comment("Projection: share of the caster's max health given to the image.")
    public double projectionHealthShare = 0.5;
    @Comment("Projection: power of the spells the image mirrors (0.5 = half).")
    public double projectionPower = 0.5;
    @Comment("Projection: radius in blocks in which enemies are lured onto the image.")
    public double projectionAggroRadius = 24.0;
    @Comment("Projection: cooldown in seconds.")
    public int projectionCooldown = 60;

    // === Random Ball ===
    @Comment("Random Ball: magicule cost.")
    public double randomMagiculeCost = 15000.0;
    /**
     * Eight balls at 60 damage each total 480 if every ball hits.
     */
    @Comment("Random Ball: number of balls in a volley.")
    public int randomCount = 8;
    @Comment("Random Ball: ball speed in blocks per tick.")
    public double randomSpeed = 1.6;
    @Comment("Random Ball: spread of the volley in degrees.")
    public double randomSpreadDegrees = 18.0;
    @Comment("Random Ball: range in blocks before a ball fades.")
    public double randomRange = 48.0;
    @Comment("Random Ball: damage per ball.")
    public float randomDamage = 60.0f;
    /**
     * At the defaults each 60-damage ball splits into 30 elemental and 30 pure magic damage; a
     * share of 1.0 would leave no pure magic part.
     */
    @Comment("Random Ball: share of each ball's damage dealt as its element (the rest is pure magic).")
    public float randomElementShare = 0.5f;
    @Comment("Random Ball: ticks the rolled status effect lasts.")
    public int randomEffectTicks = 60;
    @Comment("Random Ball: knockback strength of wind balls.")
    public double randomKnockback = 1.2;
    @Comment("Random Ball: cooldown in seconds.")
    public int randomCooldown = 5;

    // === Fake Ball ===
    @Comment("Fake Ball: magicule cost.")
    public double fakeMagiculeCost = 18000.0;
    @Comment("Fake Ball: ball speed in blocks per tick.")
    public double fakeSpeed = 1.8;
    @Comment("Fake Ball: range in blocks before the ball fades.")
    public double fakeRange = 56.0;
    @Comment("Fake Ball: damage of the true element.")
    public float fakeDamage = 250.0f;
    /**
     * A 250-damage ball at a 0.7 share splits into 175 true-element and 75 pure magic damage.
     */
    @Comment("Fake Ball: share of the damage dealt as the true element (the rest is pure magic).")
    public float fakeElementShare = 0.7f;
    @Comment("Fake Ball: radius in blocks the ball engulfs on impact.")
    public double fakeRadius = 2.5;
    @Comment("Fake Ball: ticks the true element's status effect lasts.")
    public int fakeEffectTicks = 80;
    @Comment("Fake Ball: whether the caster sees a faint tint of the true element.")
    public boolean fakeCasterSeesTruth = true;
    @Comment("Fake Ball: cooldown in seconds.")
    public int fakeCooldown = 8;

    // === Infinity Seal ===
    @Comment("Infinity Seal: magicule cost to seal an effect.")
    public double sealMagiculeCost = 50000.0;
    @Comment("Infinity Seal: the sealed effect is held at no less than this many ticks.")
    public int sealMinDurationTicks = 200;
    @Comment("Infinity Seal: cooldown in seconds after releasing a seal.")
    public int sealCooldown = 10;

    // === Spell Weave ===
    @Comment("Spell Weave: magicule cost of the weave itself (Spellbook spells from outside Merlin still pay their own cost).")
    public double weaveMagiculeCost = 10000.0;
    /**
     * At 0.7, a woven spell that would deal 100 damage deals 70.
     */
    @Comment("Spell Weave: power of each woven spell (0.7 = 70%).")
    public double weavePower = 0.7;
    @Comment("Spell Weave: ticks during which damage from a woven Spellbook spell is scaled by the weave power.")
    public int weaveWindowTicks = 100;
    @Comment("Spell Weave: cooldown in seconds.")
    public int weaveCooldown = 15;
}
