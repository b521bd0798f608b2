/*
 * Holds every tunable number of the Ma'at skill as a public field with its default value, grouped
 * by move, and hands an instance out through get(). The unit of each value is given in its
 * @Comment text, not its type: ticks (20 per second in Minecraft), seconds and blocks are mixed.
 * get() asks ConfigRegistry for the registered instance and, when that returns null, gives back a
 * shared instance that carries only the defaults written here.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class MaatConfig extends ManasConfig {
    /**
     * Holder class: the JVM initialises it, and so builds the default instance, only the first
     * time get() takes the fallback path, and only once even under concurrent calls. Every caller
     * that falls back shares this one object, so writing to its fields changes the defaults seen
     * by all of them.
     */
    private static final class Fallback { private static final MaatConfig INSTANCE = new MaatConfig(); }
    @Override
    public String getFileName() {
        // Fixed name handed to the ManasConfig base; Meltdowner's name differs from this one only
        // in its last two segments.
        return "nightmare/ability/skill/nightmare_ultimate/maat";
    }

    /**
     * Never returns null: a missing registry entry yields the fallback, so callers can read fields
     * directly, though they then see only the defaults below.
     */
    public static MaatConfig get(){
        MaatConfig config = ConfigRegistry.getConfig(MaatConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    // --- general ---
    @Comment("Good Study: Learning added while you hold Ma'at.") public double learningBonus = 8.0;
    @Comment("Good Study: Mastery added while you hold Ma'at.") public double masteryBonus = 8.0;
    /**
     * Six ticks is 0.3 seconds of holding before the radial opens.
     */
    @Comment("Ticks a radial mode key must be held before its radial menu opens.") public int radialHoldTicks = 6;
    /**
     * Thirty ticks is a 1.5-second lock between swaps.
     */
    @Comment("Mode: cooldown in ticks after swapping between Normal and Bad Time.") public int swapLockTicks = 30;
    @Comment("Dodge Charges: perfect dodges stored while in Bad Time.") public int dodgeCharges = 20;
    /**
     * At the default 3.0 seconds per charge, regaining the 5 charges Drowsy asks for takes 15
     * seconds if charges refill one after another.
     */
    @Comment("Dodge Charges: seconds to refill one charge.") public double dodgeRefillSeconds = 3.0;
    /**
     * Added on top of dodgeCharges, so with Sidestep the default stock is 20 + 4 = 24.
     */
    @Comment("Dodge Charges: extra charges when the Karma tree's Sidestep is owned.") public int sidestepBonusCharges = 4;
    @Comment("Drowsy: charges needed before Drowsy wears off after running dry.") public int drowsyRecoverCharges = 5;
    /**
     * A share, not a percentage: 0.3 leaves 70% of normal speed.
     */
    @Comment("Drowsy: movement speed lost (0.3 = 30% slower).") public double drowsySpeedPenalty = 0.3;
    /**
     * Multiplies charge time, so values above 1 slow charging: a 20-tick charge becomes 35 ticks
     * at 1.75.
     */
    @Comment("Drowsy: multiplier on blaster charge time.") public double drowsyChargeMultiplier = 1.75;

    // --- Line Sweep ---
    @Comment("Line Sweep: blasters in the line.") public int lineSweepBlasters = 5;
    /**
     * Five blasters have four gaps, so the default line spans 4 × 2.2 = 8.8 blocks from first to
     * last.
     */
    @Comment("Line Sweep: blocks between neighbouring blasters.") public double lineSweepSpacing = 2.2;
    @Comment("Line Sweep: Gravity damage of each beam.") public double lineSweepDamage = 30.0;
    @Comment("Line Sweep: beam reach in blocks.") public double lineSweepRange = 40.0;
    /**
     * With 5 blasters firing 3 ticks apart, the last fires 12 ticks after the first.
     */
    @Comment("Line Sweep: ticks between each blaster firing in turn.") public int lineSweepStagger = 3;
    @Comment("Line Sweep: cooldown in seconds.") public int lineSweepCooldownSeconds = 14;

    // --- Crossfire ---
    @Comment("Crossfire: blaster pairs per wave.") public int crossfirePairs = 3;
    /**
     * Three pairs put six blasters in each wave, and the second wave follows 12 ticks, 0.6
     * seconds, after the first.
     */
    @Comment("Crossfire: distance in blocks of the blasters from the target.") public double crossfireRadius = 6.0;
    @Comment("Crossfire: Gravity damage of each beam.") public double crossfireDamage = 30.0;
    @Comment("Crossfire: ticks between the two waves.") public int crossfireWaveDelay = 12;
    @Comment("Crossfire: cooldown in seconds.") public int crossfireCooldownSeconds = 18;

    // --- bones ---
    @Comment("White Bones: rows of bones in one wave.") public int boneRows = 10;
    @Comment("White Bones: length in blocks the wave travels.") public double boneLength = 16.0;
    @Comment("White Bones: width in blocks of each row.") public double boneWidth = 5.0;
    @Comment("White Bones: height in blocks of the bones.") public double boneHeight = 2.0;
    /**
     * Ten rows two ticks apart means the last row rises 18 ticks after the first.
     */
    @Comment("White Bones: ticks between rows rising.") public int boneRowTicks = 2;
    @Comment("White Bones: Gravity damage of a row.") public double boneDamage = 30.0;
    @Comment("White Bones: spiritual (SHP) damage of a row.") public double boneSpiritualDamage = 15.0;
    @Comment("White Bones: cooldown in seconds.") public int boneCooldownSeconds = 6;
    @Comment("White Bones: seconds the last row stays up as a bone wall.") public double boneWallSeconds = 8.0;
    /**
     * Coloured bones deal twice the White Bones amounts by default, 60 and 30 against 30 and 15.
     */
    @Comment("Blue/Orange Bones: Gravity damage of a row.") public double colouredBoneDamage = 60.0;
    @Comment("Blue/Orange Bones: spiritual (SHP) damage of a row.") public double colouredBoneSpiritualDamage = 30.0;
    @Comment("Blue/Orange Bones: cooldown in seconds.") public int colouredBoneCooldownSeconds = 8;
    /**
     * Measured per tick, so 0.04 blocks equals 0.8 blocks per second.
     */
    @Comment("Blue/Orange Bones: blocks per tick a target must move to count as moving.") public double moveThreshold = 0.04;

    // --- Bone Cage ---
    @Comment("Bone Cage: reach in blocks used to pick a target.") public double cageRange = 24.0;
    @Comment("Bone Cage: seconds the target stays caged.") public double cageSeconds = 5.0;
    /**
     * Added to the target's own width, so the cage grows with the target rather than having one
     * fixed size.
     */
    @Comment("Bone Cage: extra radius in blocks around the target's width.") public double cageRadius = 0.8;
    @Comment("Bone Cage: Gravity damage when the cage closes.") public double cageDamage = 40.0;
    @Comment("Bone Cage: cooldown in seconds.") public int cageCooldownSeconds = 20;

    // --- Heavy Gravity Field (Blue Soul) ---
    @Comment("Blue Soul: works in Normal Mode as well as Bad Time.") public boolean blueSoulAnyMode = true;
    @Comment("Blue Soul: seconds the target stays gravity-locked after the slams end.") public double gravityLockSeconds = 4.0;
    @Comment("Blue Soul: Slowness amplifier while gravity-locked.") public int gravityLockSlowness = 3;
    @Comment("Wall Slam: sideways speed in blocks per tick.") public double wallSlamSpeed = 1.6;
    /**
     * Upper bound on a throw: at 1.6 blocks per tick, 12 ticks carry a target at most about 19.2
     * blocks sideways.
     */
    @Comment("Wall Slam: most ticks of a throw before the impact is forced.") public int wallSlamTicks = 12;
    @Comment("Wall Slam: damage multiplier of a wall impact.") public double wallSlamDamageMultiplier = 1.5;
    @Comment("Wall Slam: blocks within which a bone wall is aimed at.") public double boneWallSearchRadius = 14.0;
    @Comment("Heavy Gravity Field: radius in blocks around the Blue Soul target.") public double gravityFieldRadius = 6.0;
    /**
     * A share of each slam, so at 0.5 half of a slam's damage reaches everything within the
     * 6-block field.
     */
    @Comment("Heavy Gravity Field: share of each slam's damage dealt to everything in the field.") public double gravityFieldDamageShare = 0.5;

    // --- Shortcut ---
    @Comment("Shortcut: blink distance in blocks.") public double shortcutRange = 12.0;
    @Comment("Shortcut: cooldown in seconds.") public int shortcutCooldownSeconds = 3;
    @Comment("Shortcut Chain: blinks in a Bad Time chain.") public int shortcutChainBlinks = 3;
    /**
     * In seconds while the chain cooldown is whole seconds; 2.5 here is 50 ticks.
     */
    @Comment("Shortcut Chain: seconds to use the next blink of a chain.") public double shortcutChainWindowSeconds = 2.5;
    @Comment("Shortcut Chain: cooldown in seconds after a chain.") public int shortcutChainCooldownSeconds = 6;

    // --- Karmic Retribution ---
    @Comment("Karmic Retribution: stacks added by each hit.") public int krStacksPerHit = 1;
    @Comment("Karmic Retribution: most stacks on one target.") public int krMaxStacks = 30;
    /**
     * Overdose doubles the default stack cap, 60 against 30.
     */
    @Comment("KR Overdose: most stacks on one target.") public int krOverdoseMaxStacks = 60;
    /**
     * Ten ticks gives two pulses a second; with krSeconds of 6, a target that stops being hit
     * takes about 12 more pulses.
     */
    @Comment("Karmic Retribution: ticks between damage pulses.") public int krPulseTicks = 10;
    @Comment("Karmic Retribution: seconds the stacks keep ticking after the last hit.") public double krSeconds = 6.0;
    @Comment("Karmic Retribution: damage per stack per pulse.") public double krDamagePerStack = 1.0;
    /**
     * Scales with LV above 1: at LV 5 the extra share is 0.15 × 4 = 0.6, against 0.35 × 4 = 1.4
     * with Overdose.
     */
    @Comment("Karmic Retribution: extra damage share per LV above 1.") public double krLvScaling = 0.15;
    @Comment("KR Overdose: extra damage share per LV above 1.") public double krOverdoseLvScaling = 0.35;

    // --- Sin ---
    @Comment("Sin: weight of each human kill.") public double sinPerHumanKill = 5.0;
    @Comment("Sin: weight of each mob kill (players only).") public double sinPerMobKill = 0.05;
    @Comment("Sin: base sin of hostile monsters (they have no kill records).") public double sinHostileMob = 20.0;
    /**
     * By that formula a hostile mob's base 20 sin gives 1 + sqrt(20 / 4) ≈ 3.24 before any
     * rounding, and reaching LV 20 needs sin of 4 × 19² = 1444, about 289 human kills at 5 each.
     */
    @Comment("Sin needed per LV step (LV = 1 + sqrt(sin / step)).") public double sinPerLvStep = 4.0;
    @Comment("Highest LV.") public int maxLv = 20;

    // --- Judgement Hall ---
    @Comment("Judge: reach in blocks to read a target's LV.") public double judgeRange = 32.0;
    @Comment("Judgement Hall: length in blocks of the corridor.") public double hallLength = 32.0;
    @Comment("Judgement Hall: width in blocks of the corridor.") public double hallWidth = 12.0;
    @Comment("Judgement Hall: height in blocks of the corridor.") public double hallHeight = 9.0;
    @Comment("Judgement Hall: seconds before Sans's Special Attack ends it.") public double hallSeconds = 20.0;
    @Comment("Judgement Hall: magicules spent to open it.") public double hallMagiculeCost = 50000.0;
    /**
     * Both end-of-hall values are where their ramps finish; hallChargeSpeed removes a share, so
     * 0.5 halves blaster charge time by the end.
     */
    @Comment("Judgement Hall: attack speed added at the end of the hall (ramps up over time).") public double hallAttackSpeed = 1.0;
    @Comment("Judgement Hall: share of blaster charge time removed at the end of the hall (ramps up over time).") public double hallChargeSpeed = 0.5;
    @Comment("Sans's Special Attack: seconds everyone inside skips their turn.") public double specialAttackSeconds = 6.0;
    /**
     * 600 seconds is a ten-minute cooldown, set against a 20-second hall and 20 seconds of
     * exhaustion afterwards.
     */
    @Comment("Judgement Hall: cooldown in seconds.") public int hallCooldownSeconds = 600;
    @Comment("Judgement Hall: seconds of Weakness, Slowness and empty Dodge Charges afterwards.") public double hallExhaustionSeconds = 20.0;
}
