/*
 * Holds the tunable values for Electromaster and the skills under it as public fields, each with a
 * @Comment description, and their initializers are the defaults. Callers read values through
 * get(). It asks ConfigRegistry for the instance registered under this class. If none is found, it
 * falls back to a lazily built, unregistered instance that carries only the field defaults. Fields
 * typed int take only whole numbers, so the int cooldowns cannot be set to fractions of a second
 * while the double durations can. Tick-based values convert at Minecraft's 20 ticks per second.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Tunables for Electromaster and its skills.
 */
@SyncToClient
public class ElectromasterConfig extends ManasConfig {
    /**
     * Supplies the slash-separated path for this config, which shares the
     * nightmare/ability/skill/nightmare_unique folder with FaithConfig's path.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/electromaster";
    }

    /**
     * @return the registered config, or a bare-defaults instance if none is registered.
     */
    public static ElectromasterConfig get() {
        // The lookup is keyed by class, and a null result means no instance is registered, which
        // the next line covers.
        ElectromasterConfig c = ConfigRegistry.getConfig(ElectromasterConfig.class);
        // The fallback is one shared static instance, so any change a caller makes to its fields
        // is seen by every later caller that also gets the fallback.
        return c != null ? c : Fallback.INSTANCE;
    }

    /**
     * Holder class: the JVM initializes it only on first access to INSTANCE, so the default-only
     * instance is built the first time get() finds nothing registered, and never if a config is
     * always found.
     */
    private static final class Fallback {
        private static final ElectromasterConfig INSTANCE = new ElectromasterConfig();
    }

    // ── Unique skill ────────────────────────────────────────────────────────────

    @Comment("Magicules needed to acquire Electromaster.")
    public double magiculeAcquirement = 60000;

    /**
     * Per its description this is the share kept, not the share removed: 0.5 would turn a
     * 40-damage Lightning hit into 20, and 1.0 would leave hits unchanged.
     */
    @Comment("Electro Body: share of Lightning damage you still take before mastery (0.5 = 50% less).")
    public double electroBodyDamageTaken = 0.5;
    @Comment("Level 5: share of a blocked Lightning hit that heals you instead (1.0 = all of it).")
    public double electroBodyHealShare = 1.0;

    @Comment("Electric Field: radius in blocks in which moving creatures are felt.")
    public double fieldRadius = 24;
    /**
     * Per the descriptions this sits inside fieldRadius: with 24 and 8, a creature 10 blocks
     * behind is felt but does not ping.
     */
    @Comment("Electric Field: a creature closer than this behind you triggers the ping.")
    public double fieldBehindRadius = 8;
    /**
     * A half-angle of 110 degrees makes the front view 220 degrees wide, leaving a 140-degree
     * wedge behind you.
     */
    @Comment("Electric Field: half-angle in degrees of your front view; anything outside it counts as behind you.")
    public double fieldFrontAngle = 110;
    /**
     * 3 seconds is 60 ticks before the same creature pings again.
     */
    @Comment("Electric Field: seconds before the same creature can ping again.")
    public double fieldPingCooldownSeconds = 3;
    @Comment("Electric Field: most markers drawn at once.")
    public int fieldMaxMarkers = 24;

    @Comment("Magnetic Levitation: blocks within this many blocks of you hold you up.")
    public double levitationRadius = 2.5;
    /**
     * 0.2 blocks per tick climbs 4 blocks per second.
     */
    @Comment("Magnetic Levitation: climbing speed up magnetic walls, in blocks per tick.")
    public double levitationClimbSpeed = 0.2;

    /**
     * 0.04 blocks per tick sinks 0.8 blocks per second while hovering.
     */
    @Comment("Magnetic Levitation: hover sink speed in blocks per tick. Keep it above 0.032 on servers with allow-flight off.")
    public double levitationHoverSink = 0.04;
    /**
     * Sneaking sinks 3.6 blocks per second, four and a half times the hover rate.
     */
    @Comment("Magnetic Levitation: sink speed while sneaking, in blocks per tick.")
    public double levitationSneakSink = 0.18;

    @Comment("Magnetic Levitation: radius in blocks of the Shift yank.")
    public double yankRadius = 12;
    @Comment("Magnetic Levitation: pull strength of the Shift yank per pulse.")
    public double yankStrength = 0.35;
    /**
     * 5 ticks between pulses gives 4 yank pulses per second.
     */
    @Comment("Magnetic Levitation: ticks between Shift yank pulses.")
    public int yankIntervalTicks = 5;

    @Comment("Railgun: reach in blocks.")
    public double railgunRange = 64;
    @Comment("Railgun: most targets the beam pierces.")
    public int railgunPierce = 5;
    @Comment("Railgun: Magicules spent per shot, on top of the coin.")
    public double railgunMagiculeCost = 1000;
    /**
     * Whole seconds only, like every int cooldown here: Railgun 5 and Coin Toss 3 cannot be set to
     * 2.5.
     */
    @Comment("Railgun: cooldown in seconds.")
    public int railgunCooldownSeconds = 5;
    @Comment("Coin Toss: Railgun cooldown in seconds.")
    public int coinTossCooldownSeconds = 3;

    /**
     * The coin tiers rise 60, 120, 200 and 400, so a Stellar Gold shot does twice a Gold shot and
     * more than six times a Bronze one.
     */
    @Comment("Railgun: Lightning damage with a Bronze Coin.")
    public double railgunBronzeDamage = 60;
    @Comment("Railgun: Lightning damage with a Silver Coin.")
    public double railgunSilverDamage = 120;
    @Comment("Railgun: Lightning damage with a Gold Coin.")
    public double railgunGoldDamage = 200;
    @Comment("Railgun: Lightning damage with a Stellar Gold Coin.")
    public double railgunStellarDamage = 400;

    @Comment("Railgun: break glass, panes and leaves along the beam (still respects mobGriefing and claims).")
    public boolean railgunBreaksBlocks = true;

    /**
     * With 1.5 seconds between shots and at most 5 shots per hold, five shots span at least 6
     * seconds from first to last, which is four gaps.
     */
    @Comment("Rapid Fire: seconds between automatic shots while held.")
    public double rapidFireIntervalSeconds = 1.5;
    @Comment("Rapid Fire: most coins fired per hold.")
    public int rapidFireMaxShots = 5;

    /**
     * Stored as a double though its description names only levels 1 and 2.
     */
    @Comment("Level 5: resistance bypass level of the Railgun (1 = resistances, 2 = nullifications too).")
    public double levelFiveBypassLevel = 2;

    @Comment("Iron Sand Sword: blade reach in blocks.")
    public double sandSwordReach = 6;
    /**
     * Grand Saw reaches 9 blocks, half again the sword's 6.
     */
    @Comment("Grand Saw: blade reach in blocks.")
    public double grandSawReach = 9;
    @Comment("Iron Sand Sword: Lightning damage per swing.")
    public double sandSwordDamage = 35;
    /**
     * 10 ticks between swings gives 2 swings per second, so at 400 Magicules a second each swing's
     * span of hold time costs 200.
     */
    @Comment("Iron Sand Sword: ticks between automatic swings while held.")
    public int sandSwordSwingTicks = 10;
    @Comment("Iron Sand Sword: Magicules drained every second.")
    public double sandSwordMagiculePerSecond = 400;
    /**
     * Unlike the other radii this is an int, so it counts whole blocks.
     */
    @Comment("Iron Sand Sword: radius in blocks searched for sand lying next to an iron block.")
    public int sandSearchRadius = 6;

    @Comment("Iron Sand Sword: blade thickness in blocks used for hits along the blade.")
    public double sandSwordWidth = 0.6;
    @Comment("Grand Saw: Paralysis seconds on hit.")
    public double grandSawParalysisSeconds = 1;

    @Comment("Lightning Spear: reach in blocks.")
    public double spearRange = 32;
    @Comment("Lightning Spear: Lightning damage to the first target.")
    public double spearDamage = 75;
    @Comment("Lightning Spear: Lightning damage of each arc.")
    public double spearArcDamage = 40;
    @Comment("Lightning Spear: number of arcs.")
    public int spearArcs = 2;
    @Comment("Ten Billion Volts: number of arcs.")
    public int tenBillionArcs = 4;
    @Comment("Ten Billion Volts: damage multiplier in rain or thunder.")
    public double tenBillionMultiplier = 2.0;
    @Comment("Lightning Spear: arc jump radius in blocks.")
    public double spearArcRadius = 6;
    @Comment("Lightning Spear: Magicules spent per throw.")
    public double spearMagiculeCost = 1500;
    @Comment("Lightning Spear: cooldown in seconds.")
    public int spearCooldownSeconds = 6;

    /**
     * A 2-second charge is 40 ticks.
     */
    @Comment("Electromagnetic Burst: charge time in seconds.")
    public double burstChargeSeconds = 2;
    @Comment("Electromagnetic Burst: pulse radius in blocks.")
    public double burstRadius = 12;
    @Comment("Electromagnetic Burst: Lightning damage to every enemy in the pulse.")
    public double burstDamage = 200;
    @Comment("Electromagnetic Burst: seconds of Magic Interference, golem stalls and disabled defenses.")
    public double burstDisruptSeconds = 5;
    /**
     * Amplifier 0 is Minecraft's lowest effect level, shown as level I.
     */
    @Comment("Electromagnetic Burst: Magic Interference amplifier.")
    public int burstInterferenceAmplifier = 0;
    @Comment("Electromagnetic Burst: Magicules spent per pulse.")
    public double burstMagiculeCost = 8000;
    @Comment("Electromagnetic Burst: cooldown in seconds.")
    public int burstCooldownSeconds = 60;

    @Comment("Blackout: Anti-Skill seconds on enemies.")
    public double blackoutSeconds = 2;

    // ── Railgun, Level 5 ─────────────────────────────────────────────────────────

    @Comment("Railgun, Level 5 - Magnetic Round: reach in blocks to grab an anvil, iron block or minecart.")
    public double roundGrabReach = 6;
    @Comment("Railgun, Level 5 - Magnetic Round: flight distance in blocks.")
    public double roundRange = 96;
    /**
     * At 1.6 blocks per tick, a round covers its 96-block range in 60 ticks, or 3 seconds.
     */
    @Comment("Railgun, Level 5 - Magnetic Round: speed in blocks per tick.")
    public double roundSpeed = 1.6;
    @Comment("Railgun, Level 5 - Magnetic Round: Lightning damage to everything it runs through.")
    public double roundDamage = 600;
    /**
     * A 1.2-block radius bores a tunnel 2.4 blocks across.
     */
    @Comment("Railgun, Level 5 - Magnetic Round: radius in blocks of the tunnel it bores.")
    public double roundTunnelRadius = 1.2;
    @Comment("Railgun, Level 5 - Magnetic Round: hardest block it can bore through (obsidian is 50).")
    public double roundMaxHardness = 50;
    /**
     * Caps the blocks one round breaks at 600, whatever its range.
     */
    @Comment("Railgun, Level 5 - Magnetic Round: most blocks one round can break.")
    public int roundMaxBlocks = 600;
    @Comment("Railgun, Level 5 - Magnetic Round: Magicules spent per round.")
    public double roundMagiculeCost = 20000;
    @Comment("Railgun, Level 5 - Magnetic Round: cooldown in seconds.")
    public int roundCooldownSeconds = 20;

    @Comment("Railgun, Level 5 - Iron Sand Whip: reach in blocks.")
    public double whipReach = 10;
    @Comment("Railgun, Level 5 - Iron Sand Whip: half-angle in degrees of the lash.")
    public double whipAngle = 55;
    @Comment("Railgun, Level 5 - Iron Sand Whip: Lightning damage per lash.")
    public double whipDamage = 45;
    @Comment("Railgun, Level 5 - Iron Sand Whip: pull strength per lash.")
    public double whipPull = 0.9;
    /**
     * 12 ticks is 0.6 seconds, so a held whip lashes about 1.67 times a second.
     */
    @Comment("Railgun, Level 5 - Iron Sand Whip: ticks between lashes while held.")
    public int whipLashTicks = 12;
    /**
     * One drain rate serves both the Whip and the Wall.
     */
    @Comment("Railgun, Level 5 - Iron Sand Whip and Wall: Magicules drained every second.")
    public double whipMagiculePerSecond = 600;

    @Comment("Railgun, Level 5 - Iron Sand Wall: distance in front of you in blocks.")
    public double wallDistance = 2.5;
    @Comment("Railgun, Level 5 - Iron Sand Wall: width in blocks.")
    public double wallWidth = 5;
    /**
     * With the defaults the wall is 5 by 4 blocks, a 20-square-block face, 2.5 blocks ahead.
     */
    @Comment("Railgun, Level 5 - Iron Sand Wall: height in blocks.")
    public double wallHeight = 4;

    /**
     * 6 arcs, against 4 for Ten Billion Volts and 2 for Lightning Spear.
     */
    @Comment("Railgun, Level 5 - Billion Volt Spear: number of arcs.")
    public int billionVoltArcs = 6;
    @Comment("Railgun, Level 5 - Billion Volt Spear: a real lightning bolt strikes the last link in rain or thunder.")
    public boolean billionVoltStrike = true;

    @Comment("Railgun, Level 5 - Pulse Lock: seconds Electromagnetic Burst keeps enemies from flying.")
    public double pulseLockSeconds = 3;
    @Comment("Railgun, Level 5 - Pulse Lock: durability damage to each iron, chain or magisteel armour piece.")
    public int pulseLockArmorDamage = 40;

    @Comment("Railgun, Level 5 - Electronic Intrusion: seconds your lightning stalls constructs and disables defenses.")
    public double intrusionSeconds = 2;
    @Comment("Railgun, Level 5 - Electronic Intrusion: radius in blocks around a hit in which defenses are disabled.")
    public double intrusionRadius = 3;

    @Comment("Railgun, Level 5 - Magnetic Flight: radius in blocks in which iron or magisteel lets you fly.")
    public double flightRadius = 6;
    @Comment("Railgun, Level 5 - Magnetic Deflection: radius in blocks in which metal projectiles curve away.")
    public double deflectRadius = 5;

    @Comment("Railgun, Level 5 - Level 6 Shift: duration in seconds.")
    public double shiftSeconds = 20;
    @Comment("Railgun, Level 5 - Level 6 Shift: damage multiplier of all Railgun, Level 5 attacks while it lasts.")
    public double shiftDamageMultiplier = 1.5;
    @Comment("Railgun, Level 5 - Level 6 Shift: Magicules spent to enter it.")
    public double shiftMagiculeCost = 50000;
    /**
     * With 20 seconds of Shift and a cooldown counted from its end, a new Shift can start at most
     * every 200 seconds.
     */
    @Comment("Railgun, Level 5 - Level 6 Shift: cooldown in seconds, counted from when it ends.")
    public int shiftCooldownSeconds = 180;
    @Comment("Railgun, Level 5 - Level 6 Shift: seconds of Exhaustion and Paralysis when it ends.")
    public double shiftExhaustionSeconds = 5;
    /**
     * A 0.25 share means a user with 40 max health would lose 10 when the Shift ends.
     */
    @Comment("Railgun, Level 5 - Level 6 Shift: share of max health lost when it ends (never lethal).")
    public double shiftHealthCost = 0.25;
}
