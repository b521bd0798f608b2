/*
 * Holds the tuning values for the Zinthos skill in one flat config class with no nested groups.
 * The fields fall under the chant, Composure, Rage and its aftermath, and the Black Grasp, Dark
 * Wall, Raven Bolt, Shadow Sink and Meditate abilities. Callers read values through get(), which
 * returns the ConfigRegistry instance or, when that is null, one shared default built from the
 * field initializers. Units are mixed: cooldowns and durations are in seconds, hold times and
 * strike intervals in ticks, speeds in blocks per tick, and Share fields are fractions of 1.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

// Tuning for Zinthos and the Composure its caster keeps.
@SyncToClient
public class ZinthosConfig extends ManasConfig
{
    /**
     * Holder class: Java builds INSTANCE only when get() first reaches it, and does so once.
     */
    private static final class Fallback {
        private static final ZinthosConfig INSTANCE = new ZinthosConfig();
    }

    /**
     * Never returns null, and every caller that gets the fallback shares the same object.
     */
    public static ZinthosConfig get() {
        ZinthosConfig config = ConfigRegistry.getConfig(ZinthosConfig.class);
        return config == null ? Fallback.INSTANCE : config;
    }

    @Override
    public String getFileName()
    {
        // Sits in the same directory as WoeConfig's file, under its own last segment.
        return "nightmare/ability/skill/nightmare_unique/zinthos";
    }

    @Comment("Magicules needed to acquire Zinthos.")
    public double magiculeAcquirement = 50000;

    /**
     * A multiplier, so 1.0 would leave damage unchanged.
     */
    @Comment("Damage multiplier once Zinthos is mastered.")
    public double masteredMultiplier = 1.25;

    // The chant that loads a strike. Each word adds its value to the power of the next spell,
    // Zinthos additionally empowers the spell, and it resets after a while without a landed spell.

    @Comment("Power added by the first word of the chant, Azarath.")
    public double chantAzarath = 0.15;

    @Comment("Power added by the second word of the chant, Metrion.")
    public double chantMetrion = 0.30;

    /**
     * All three words together add 0.15 + 0.30 + 0.75 = 1.20.
     */
    @Comment("Power added by the third word of the chant, Zinthos, which also empowers the spell.")
    public double chantZinthos = 0.75;

    @Comment("Seconds without a landed spell before the chant resets.")
    public int chantResetSeconds = 10;

    @Comment("Share of max health a single hit must deal to reset the chant and interrupt Meditate.")
    public double heavyHitShare = 0.15;

    // Composure erodes from being hurt and recovers on its own, or faster through Meditate.

    @Comment("Composure lost per 1% of max health taken in one hit.")
    public double composureLossPerPercent = 1.0;

    /**
     * With defaults, a hit of 10% of max health costs 10 Composure but does not reach
     * heavyHitShare, while a 15% hit costs 15 and also resets the chant; a 4% hit costs nothing.
     */
    @Comment("Share of max health a hit must deal before it costs Composure.")
    public double composureMinHitShare = 0.05;

    @Comment("Composure regained per second out of combat.")
    public double composureRegenPerSecond = 2.0;

    /**
     * After the delay, climbing from 30 to 50 Composure at the default 2 per second takes 10
     * seconds.
     */
    @Comment("Seconds after being hit before Composure starts to recover.")
    public int composureRegenDelaySeconds = 5;

    /**
     * The default composureAfterRage of 50 sits above this threshold, so Rage ends with Composure
     * above the burst level.
     */
    @Comment("Below this Composure, black energy bursts out at random.")
    public double burstThreshold = 30.0;

    @Comment("Damage of a low Composure burst.")
    public double burstDamage = 20.0;

    @Comment("Radius of a low Composure burst in blocks.")
    public double burstRadius = 4.0;

    @Comment("Shortest gap between bursts in seconds.")
    public int burstMinSeconds = 3;

    /**
     * With defaults, bursts come 3 to 6 seconds apart.
     */
    @Comment("Longest gap between bursts in seconds.")
    public int burstMaxSeconds = 6;

    @Comment("If true, bursts break nearby glass and light sources. Respects the mobGriefing gamerule and land claims.")
    public boolean burstBreaksBlocks = true;

    @Comment("Most blocks one burst can break.")
    public int burstMaxBlocks = 3;

    // Rage.

    @Comment("Seconds Rage lasts once Composure hits 0.")
    public int rageSeconds = 15;

    @Comment("Damage of each Rage tendril strike.")
    public double rageTendrilDamage = 25.0;

    @Comment("Ticks between Rage tendril strikes.")
    public int rageTendrilIntervalTicks = 10;

    @Comment("Radius of the Rage tendrils in blocks.")
    public double rageRadius = 8.0;

    /**
     * At 1.5, a 60-damage thrown mob from Black Grasp deals 90.
     */
    @Comment("Multiplier on all other damage you deal during Rage.")
    public double rageDamageMultiplier = 1.5;

    // What Rage costs you once it ends.

    @Comment("Seconds you can't cast Zinthos after Rage ends.")
    public int drainedSeconds = 30;

    @Comment("Composure you come back to after Rage.")
    public double composureAfterRage = 50.0;

    // Black Grasp.

    @Comment("Magicule cost of Black Grasp.")
    public double graspCost = 800.0;

    @Comment("Cooldown of Black Grasp in seconds.")
    public int graspCooldownSeconds = 6;

    @Comment("Reach of Black Grasp in blocks.")
    public double graspRange = 24.0;

    @Comment("Distance in front of you that grabbed things are held at.")
    public double graspHoldDistance = 5.0;

    @Comment("Longest you can hold something in ticks. Targets with more EP than you break free proportionally sooner.")
    public int graspMaxHoldTicks = 100;

    @Comment("Damage a thrown mob takes, and deals to anything it hits.")
    public double graspDamage = 60.0;

    @Comment("Damage of a thrown block.")
    public double graspBlockDamage = 40.0;

    @Comment("Radius of the empowered Black Grasp slam in blocks.")
    public double graspSlamRadius = 5.0;

    @Comment("Speed of thrown things in blocks per tick.")
    public double graspThrowSpeed = 1.8;

    @Comment("If true, lifting a block removes it from the world instead of throwing a temporary copy. Respects land claims.")
    public boolean graspBreaksTerrain = false;

    // Dark Wall.

    @Comment("Magicule cost of Dark Wall.")
    public double wallCost = 1000.0;

    @Comment("Cooldown of Dark Wall in seconds.")
    public int wallCooldownSeconds = 10;

    @Comment("Damage Dark Wall can block before it breaks.")
    public double wallBlock = 200.0;

    @Comment("Most damage Dark Wall can return.")
    public double wallReturnCap = 150.0;

    /**
     * At 15 per projectile, ten caught projectiles count 150 damage, which equals wallReturnCap.
     */
    @Comment("Damage counted for each projectile Dark Wall catches.")
    public double wallProjectileValue = 15.0;

    @Comment("Longest Dark Wall can be held in ticks.")
    public int wallMaxHoldTicks = 160;

    @Comment("Half width of the wall in blocks.")
    public double wallRadius = 2.5;

    @Comment("Radius of the empowered dome in blocks.")
    public double domeRadius = 4.0;

    @Comment("Reach of the returned damage in blocks.")
    public double wallReturnRange = 16.0;

    // Raven Bolt.
    // A flock only when empowered, one bolt otherwise.

    @Comment("Magicule cost of Raven Bolt.")
    public double ravenCost = 400.0;

    @Comment("Cooldown of Raven Bolt in seconds.")
    public int ravenCooldownSeconds = 3;

    @Comment("Damage of Raven Bolt.")
    public double ravenDamage = 45.0;

    @Comment("Damage of each raven in the empowered flock, before the chant bonus.")
    public double flockDamage = 20.0;

    /**
     * Five ravens at 20 give 100 damage in all before the chant bonus, against 45 for the single
     * bolt.
     */
    @Comment("Ravens in the empowered flock.")
    public int flockCount = 5;

    @Comment("Reach of Raven Bolt in blocks.")
    public double ravenRange = 40.0;

    @Comment("Radius around the aim point the flock hunts in, in blocks.")
    public double flockRadius = 16.0;

    @Comment("Speed of a raven in blocks per tick.")
    public double ravenSpeed = 1.6;

    /**
     * At 0.3, a 45-damage bolt also deals 13.5 to Spirit HP.
     */
    @Comment("Share of raven damage also dealt to Spirit HP.")
    public double ravenSpiritualShare = 0.3;

    // Shadow Sink.

    @Comment("Magicule cost of Shadow Sink.")
    public double sinkCost = 600.0;

    @Comment("Cooldown of Shadow Sink in seconds.")
    public int sinkCooldownSeconds = 8;

    @Comment("Reach of Shadow Sink in blocks.")
    public double sinkRange = 24.0;

    @Comment("Damage of the burst when you come up.")
    public double sinkBurstDamage = 30.0;

    @Comment("Radius of the burst in blocks.")
    public double sinkBurstRadius = 3.0;

    @Comment("Damage per second of the empowered pool.")
    public double poolDamage = 25.0;

    /**
     * Something that stays in the pool all 5 seconds takes 25 × 5 = 125 damage.
     */
    @Comment("Seconds the empowered pool lasts.")
    public int poolSeconds = 5;

    @Comment("Radius of the empowered pool in blocks.")
    public double poolRadius = 4.0;

    // Meditate.

    @Comment("Seconds of holding Meditate for a full meditation, which starts the chant on Zinthos.")
    public int meditateSeconds = 10;

    @Comment("Composure regained per second of Meditate.")
    public double meditateComposurePerSecond = 10.0;

    /**
     * A full 10-second meditation returns 20% of max magicules and, at 10 per second, 100
     * Composure.
     */
    @Comment("Share of max magicules regained per second of Meditate.")
    public double meditateMagiculeShare = 0.02;

    @Comment("Cooldown of Meditate in seconds.")
    public int meditateCooldownSeconds = 15;
}
