/*
 * Holds the Pelios tuning values, grouped by ability under section comments. get() returns the
 * instance registered in ConfigRegistry, or a shared default instance when the lookup returns
 * null, so readers never need a null check. Chances and shares are fractions of 1. Times are in
 * ticks or seconds as each field name states, so check the unit before converting.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class PeliosConfig extends ManasConfig {

    /** Never null — see {@link NemesisConfig}. */
    private static final class Fallback {
        /**
         * Built only on first use, when get() finds nothing registered. It holds the defaults
         * written below, and every such caller shares it.
         */
        private static final PeliosConfig INSTANCE = new PeliosConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_ultimate/pelios";
    }

    public static PeliosConfig get() {
        PeliosConfig config = ConfigRegistry.getConfig(PeliosConfig.class);
        return config == null ? Fallback.INSTANCE : config;
    }

    // ---- Void Rift radial and Chromatic Hands ----

    @Comment("Ticks the Void Rift radial must be held before it opens.")
    public int radialHoldTicks = 5;

    /**
     * At 1.5, an attack of power 20 becomes 30.
     */
    @Comment("Power multiplier of every Chromatic Hands attack used through Pelios.")
    public double handsPowerMultiplier = 1.5D;

    // ---- Shattered Across Time and Space ----

    @Comment("Shattered Across Time and Space: chance for an attack to phase through you before mastery.")
    public double phaseBaseChance = 0.08D;

    /**
     * With the defaults, the base and mastery chances add up to 0.08 + 0.17 = 0.25 at full
     * mastery, still under the 0.30 in phaseMaxChance. The cap only matters once that sum goes
     * past 0.30.
     */
    @Comment("Shattered Across Time and Space: extra phase chance gained at full mastery.")
    public double phaseMasteryChance = 0.17D;

    @Comment("Shattered Across Time and Space: highest phase chance.")
    public double phaseMaxChance = 0.30D;

    /**
     * If each second's roll is independent, a mob still has about 0.8^5 ≈ 0.33 chance of keeping
     * track of you after 5 seconds.
     */
    @Comment("Shattered Across Time and Space: chance every second for each hostile mob hunting you to lose track of you.")
    public double untrackChance = 0.20D;

    /**
     * 20 ticks is one refresh per second.
     */
    @Comment("Shattered Across Time and Space: ticks between presence refreshes sent to nearby players.")
    public int presenceRefreshTicks = 20;

    // ---- Void Blaster, Void Ring and Red ----

    @Comment("Void Blaster: reach in blocks used to pick a target.")
    public double voidBlasterRange = 40.0D;

    @Comment("Void Blaster: blasters opened around the target.")
    public int voidBlasterCount = 3;

    /**
     * Void Ring uses its own count of 8 instead of voidBlasterCount's 3.
     */
    @Comment("Void Ring: blasters in the full ring.")
    public int voidRingCount = 8;

    @Comment("Void Blaster: Gravity damage of each beam.")
    public double voidBlasterDamage = 60.0D;

    @Comment("Void Blaster: size of each skull.")
    public double voidBlasterScale = 1.2D;

    @Comment("Void Blaster: distance in blocks of the rifts from the target.")
    public double voidBlasterRadius = 6.0D;

    /**
     * Each rift sits 6 blocks out and 3 blocks up, so it is about √(36 + 9) ≈ 6.7 blocks from the
     * target.
     */
    @Comment("Void Blaster: height in blocks of the rifts above the target.")
    public double voidBlasterHeight = 3.0D;

    @Comment("Void Blaster: ticks between a rift opening and its blaster firing.")
    public int voidBlasterChargeTicks = 16;

    @Comment("Void Blaster: ticks the beams stay visible.")
    public int voidBlasterBeamTicks = 14;

    /**
     * If the blasters fire one stagger apart after the charge, the third of the default three
     * fires 16 + 2 × 2 = 20 ticks, one second, after its rift opens.
     */
    @Comment("Void Blaster: ticks between each blaster firing in turn.")
    public int voidBlasterStagger = 2;

    @Comment("Void Blaster: cooldown in seconds.")
    public int voidBlasterCooldownSeconds = 6;

    @Comment("Void Ring: cooldown in seconds.")
    public int voidRingCooldownSeconds = 10;

    /**
     * The default 2.0 doubles Red's damage.
     */
    @Comment("Red Annihilation: extra damage multiplier on Red.")
    public double redAnnihilationMultiplier = 2.0D;

    // ---- Orange ----

    @Comment("Orange Chain Detonation: share of a dot's damage dealt by each chained dot.")
    public double orangeChainShare = 0.5D;

    /**
     * At a 0.5 share with 3 dots, the chained dots on each caught enemy add up to 1.5 times one
     * dot's damage.
     */
    @Comment("Orange Chain Detonation: dots spawned on every enemy caught in a blast.")
    public int orangeChainDots = 3;

    /**
     * 12 ticks is 0.6 seconds.
     */
    @Comment("Orange Chain Detonation: ticks before the chained dots explode.")
    public int orangeChainFuseTicks = 12;

    // ---- Yellow ----

    @Comment("Yellow Fusillade: bullet count multiplier.")
    public int yellowFusilladeMultiplier = 2;

    /**
     * The bullet multiplier is an integer factor, so the default 2 doubles the bullet count, and
     * the bullets spread over at most 5 enemies.
     */
    @Comment("Yellow Fusillade: most enemies the bullets spread across.")
    public int yellowFusilladeTargets = 5;

    // ---- Green ----

    @Comment("Green Sanctuary: radius in blocks around the shielded body in which allies are also shielded.")
    public double greenSanctuaryRadius = 6.0D;

    @Comment("Green Sanctuary: health restored to the shielded body every second.")
    public double greenSanctuaryHeal = 2.0D;

    // ---- Cyan ----

    @Comment("Cyan Puppet: closest distance in blocks the bound target is held in front of you.")
    public double cyanPuppetMinDistance = 3.0D;

    /**
     * With the defaults, the bound target is held between 3 and 10 blocks in front of you.
     */
    @Comment("Cyan Puppet: farthest distance in blocks the bound target is held in front of you.")
    public double cyanPuppetMaxDistance = 10.0D;

    @Comment("Cyan Puppet: pull strength toward the point you look at.")
    public double cyanPuppetPull = 0.5D;

    // ---- Blue ----

    @Comment("Blue Ricochet: bounces of each disc after it hits.")
    public int blueRicochetBounces = 3;

    @Comment("Blue Ricochet: reach in blocks of each bounce.")
    public double blueRicochetRange = 8.0D;

    /**
     * Keeping 0.75 on each bounce takes 100 damage down to 75, then 56.25, then about 42.2 over
     * the default 3 bounces.
     */
    @Comment("Blue Ricochet: share of the damage kept on each bounce.")
    public double blueRicochetShare = 0.75D;

    // ---- Purple ----

    @Comment("Purple Abyss: damage multiplier of copied attacks and spikes.")
    public double purpleAbyssMultiplier = 1.5D;

    /**
     * 3 seconds is 60 ticks. This is a double, unlike the whole-second cooldown fields.
     */
    @Comment("Purple Abyss: seconds the target is rooted.")
    public double purpleAbyssRootSeconds = 3.0D;

    // ---- Rainbow ----

    @Comment("Prismatic Ray: width multiplier of the Rainbow beam.")
    public double prismaticWidthMultiplier = 3.0D;

    @Comment("Prismatic Ray: damage multiplier of the Rainbow beam.")
    public double prismaticDamageMultiplier = 2.0D;

    /**
     * 1.5 blocks on each side of the beam's line makes a hit zone about 3 blocks across.
     */
    @Comment("Prismatic Ray: radius in blocks around the beam that also takes its hits.")
    public double prismaticRadius = 1.5D;

    // ---- Void Step ----

    @Comment("Void Step: reach in blocks.")
    public double voidStepRange = 24.0D;

    @Comment("Void Step: cooldown in seconds.")
    public int voidStepCooldownSeconds = 4;

    // ---- Banish ----

    @Comment("Banish: reach in blocks used to pick a target.")
    public double banishRange = 24.0D;

    /**
     * 5 seconds is 100 ticks.
     */
    @Comment("Banish: seconds the target spends in the Void.")
    public double banishSeconds = 5.0D;

    @Comment("Banish: Darkness damage when the target returns.")
    public double banishDamage = 80.0D;

    /**
     * Dealt at the same return as banishDamage, so with the defaults the target takes 80 Darkness
     * damage and 80 spiritual damage.
     */
    @Comment("Banish: spiritual (SHP) damage when the target returns.")
    public double banishSpiritual = 80.0D;

    @Comment("Banish: cooldown in seconds.")
    public int banishCooldownSeconds = 30;

    // ---- Rift Ambush ----

    @Comment("Rift Ambush: reach in blocks used to pick a target.")
    public double ambushRange = 32.0D;

    @Comment("Rift Ambush: damage of each hand.")
    public double ambushDamage = 25.0D;

    /**
     * The rifts open closer than Void Blaster's 6 blocks: 2.5 blocks from the target.
     */
    @Comment("Rift Ambush: distance in blocks of the rifts from the target.")
    public double ambushRadius = 2.5D;

    @Comment("Rift Ambush: cooldown in seconds.")
    public int ambushCooldownSeconds = 12;

    // ---- Followers ----

    @Comment("Followers: Gaster Followers summoned.")
    public int followerCount = 3;

    @Comment("Follower Chorus: Gaster Followers summoned.")
    public int followerChorusCount = 5;

    @Comment("Followers: seconds the followers stay.")
    public int followerSeconds = 60;

    /**
     * At 0.3 each, 3 followers echo 0.9 of an attack's base damage, and a Chorus of 5 echoes 1.5
     * times it.
     */
    @Comment("Followers: share of a Chromatic Hands attack's base damage each follower echoes.")
    public double followerShare = 0.3D;

    /**
     * This is counted after the followers leave, so with the defaults it is 60 seconds of
     * followers plus 30 of cooldown, 90 seconds from one summon to the next.
     */
    @Comment("Followers: cooldown in seconds after they leave.")
    public int followerCooldownSeconds = 30;

    // ---- Dark, Darker, Yet Darker ----

    @Comment("Dark, Darker, Yet Darker: duration in seconds.")
    public int darkerSeconds = 30;

    @Comment("Dark, Darker, Yet Darker: radius in blocks of the domain.")
    public double darkerRadius = 20.0D;

    /**
     * Spreading to 20 blocks over 3 seconds is about 6.7 blocks per second if the growth is even.
     */
    @Comment("Dark, Darker, Yet Darker: seconds the darkness takes to spread to its full radius.")
    public double darkerGrowSeconds = 3.0D;

    @Comment("Dark, Darker, Yet Darker: power multiplier of Chromatic Hands attacks inside the domain.")
    public double darkerHandsMultiplier = 1.5D;

    @Comment("Dark, Darker, Yet Darker: chance for a cursed enemy's skill to misfire.")
    public double curseMisfireChance = 0.35D;

    /**
     * This is counted from when the domain ends, so with the defaults there are 30 + 240 = 270
     * seconds from one cast to the next.
     */
    @Comment("Dark, Darker, Yet Darker: cooldown in seconds, counted from when it ends.")
    public int darkerCooldownSeconds = 240;
}
