/*
 * Holds the tunable values for a set of time-themed spells, which ManasCore's ConfigRegistry
 * stores under the file name returned by getFileName. Each spell gets its own nested
 * ManasSubConfig, plus a General section. Each section is a public field with built-in defaults,
 * and callers read values through chains such as get().Rewind.rewindTicks. Most sections mix
 * units: cooldowns are in seconds, while cast, chant and effect lengths are in ticks, at 20 ticks
 * per second.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareTimeMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // Relative name under which the registry keeps this config; the slashes group it with the
        // other nightmare ability configs.
        return "nightmare/ability/magic/time";
    }

    /**
     * Never returns null: when the registry has no instance of this class, callers get a shared
     * instance that holds only the defaults written below.
     */
    public static NightmareTimeMagicConfig get() {
        NightmareTimeMagicConfig c = ConfigRegistry.getConfig(NightmareTimeMagicConfig.class);
        // The same Fallback instance is handed to every caller, and its fields are public and
        // mutable, so a write made through it is seen by every later caller that also falls back.
        return c != null ? c : Fallback.INSTANCE;
    }
    /**
     * Holder class: Java initialises it only on first use of INSTANCE, so the default instance is
     * built once, and only if a registry lookup has failed.
     */
    private static final class Fallback {
        private static final NightmareTimeMagicConfig INSTANCE = new NightmareTimeMagicConfig();
    }

    /**
     * Each field has the same name as its nested class; after a dot, as in get().General, Java
     * resolves the name to the field, not the type.
     */
    public General General = new General();
    public Accelerate Accelerate = new Accelerate();
    public TempoField TempoField = new TempoField();
    public ChronoLock ChronoLock = new ChronoLock();
    public Rewind Rewind = new Rewind();
    public TemporalEcho TemporalEcho = new TemporalEcho();
    public Entropy Entropy = new Entropy();
    public StoppedWorld StoppedWorld = new StoppedWorld();
    public TimeSteal TimeSteal = new TimeSteal();
    public TimeReserve TimeReserve = new TimeReserve();
    public Grigora Grigora = new Grigora();
    public Chronoanastasis Chronoanastasis = new Chronoanastasis();
    public FutureGlimpse FutureGlimpse = new FutureGlimpse();
    public OverTime OverTime = new OverTime();

    /**
     * Values that apply across spells rather than to one spell.
     */
    public static class General extends ManasSubConfig {
        /**
         * Example: a mastered spell that would hit for 20 deals 20 × 1.5 = 30.
         */
        @Comment("Damage multiplier for every damaging Time Magic spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5f;
    }

    /**
     * Self-buff. With the defaults it lasts 200 ticks, which is 10 seconds, and at a rate bonus of
     * 0.5 that removes 5 extra cooldown seconds over the whole buff.
     */
    public static class Accelerate extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 1000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 25;
        @Comment("How long the acceleration lasts, in ticks.")
        public int durationTicks = 200;
        @Comment("Movement speed bonus as a fraction of base speed. 0.4 means +40%.")
        public double movementSpeedBonus = 0.4;
        @Comment("Attack speed bonus as a fraction of base attack speed. 0.4 means +40%.")
        public double attackSpeedBonus = 0.4;
        @Comment("Extra cooldown seconds removed from the caster's spells per real second while active. 0.5 means spell cooldowns tick 50% faster.")
        public double spellCooldownRateBonus = 0.5;
    }

    /**
     * Area field. Potion amplifiers are zero-based, so each displayed level is the amplifier plus
     * one; the comments below follow this rule.
     */
    public static class TempoField extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost.")
        public double magiculeCost = 16000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 30;
        @Comment("How far away the field can be centred, in blocks.")
        public double aimRange = 24.0;
        @Comment("Radius of the field in blocks.")
        public double radius = 10.0;
        @Comment("How long the field lasts, in ticks.")
        public int durationTicks = 200;
        @Comment("Slowness amplifier on enemies inside. 2 means Slowness III.")
        public int enemySlownessAmplifier = 2;
        @Comment("Mining Fatigue amplifier on enemies inside. 1 means Mining Fatigue II.")
        public int enemyMiningFatigueAmplifier = 1;
        @Comment("Attack speed penalty on enemies inside, as a fraction. 0.4 means -40%.")
        public double enemyAttackSpeedPenalty = 0.4;
        /**
         * With a multiplier of 0.3, a projectile that would move 2 blocks per tick moves 0.6
         * inside the field.
         */
        @Comment("Speed multiplier for enemy projectiles while inside the field. 0.3 means they fly at 30% speed.")
        public double projectileSpeedMultiplier = 0.3;
        @Comment("Speed amplifier on allies inside. 1 means Speed II.")
        public int allySpeedAmplifier = 1;
        @Comment("Haste amplifier on allies inside. 1 means Haste II.")
        public int allyHasteAmplifier = 1;
    }

    /**
     * Single-target lock. It lasts 50 ticks, which is 2.5 seconds, against normal targets and 20
     * ticks, which is 1 second, against bosses.
     */
    public static class ChronoLock extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 14000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;
        @Comment("How far away the target can be, in blocks.")
        public double range = 24.0;
        @Comment("How long the target is locked in time, in ticks.")
        public int lockTicks = 50;
        @Comment("How long a boss is locked in time, in ticks.")
        public int bossLockTicks = 20;
        /**
         * Example: 40 damage taken during the lock lands as 40 × 1.25 = 50 when the lock ends.
         */
        @Comment("Damage taken while locked is stored and dealt all at once when the lock ends, multiplied by this.")
        public float storedDamageMultiplier = 1.25f;
    }

    /**
     * Snapshot history. The number of snapshots held per caster is roughly rewindTicks /
     * sampleIntervalTicks, so 100 / 2 gives about 50. Lowering the interval or raising the rewind
     * length grows this number.
     */
    public static class Rewind extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 20000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 45;
        @Comment("How far back in time the caster snaps, in ticks.")
        public int rewindTicks = 100;
        @Comment("Ticks between recorded snapshots. Lower is more precise but costs more memory.")
        public int sampleIntervalTicks = 2;
        @Comment("Whether health is restored to what it was back then. Health is only ever raised, never lowered.")
        public boolean restoreHealth = true;
        @Comment("Whether harmful effects gained since then are removed.")
        public boolean clearNewHarmfulEffects = true;
    }

    /**
     * Delayed repeat hits. With the defaults, a 20-damage hit echoes for 10 damage 20 ticks, or 1
     * second, later, while the buff lasts 10 seconds.
     */
    public static class TemporalEcho extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 12000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 25;
        @Comment("How long hits echo, in ticks.")
        public int durationTicks = 200;
        @Comment("Delay before a hit echoes, in ticks.")
        public int echoDelayTicks = 20;
        @Comment("Echo damage as a fraction of the original hit.")
        public float echoDamageFraction = 0.5f;
        @Comment("The echo only lands if the target is still within this many blocks of the caster.")
        public double echoRange = 32.0;
    }

    /**
     * Damage over time that scales with the target. The per-second hit against non-bosses is the
     * target's max health × 0.04, capped at 80. A 500-health target takes 20 per second, and the
     * cap is reached at 2000 max health. Bosses take a flat 40 per second instead. The defaults
     * last 160 ticks, which is 8 seconds.
     */
    public static class Entropy extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;
        @Comment("Magicule cost.")
        public double magiculeCost = 42000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 50;
        @Comment("How far away the target can be, in blocks.")
        public double range = 24.0;
        @Comment("How long the target ages, in ticks.")
        public int durationTicks = 160;
        @Comment("Damage per second as a fraction of the target's max health. 0.04 means 4%.")
        public float maxHealthFractionPerSecond = 0.04f;
        @Comment("Highest damage per second against non-bosses.")
        public float maxDamagePerSecond = 80.0f;
        @Comment("Flat damage per second against bosses.")
        public float bossDamagePerSecond = 40.0f;
        @Comment("Durability each worn armour piece loses per second.")
        public int armorDurabilityPerSecond = 6;
        @Comment("Whether beneficial effects are stripped from the target every second.")
        public boolean stripBeneficialEffects = true;
        @Comment("Weakness amplifier applied while aging. 1 means Weakness II.")
        public int weaknessAmplifier = 1;
    }

    /**
     * Area time stop centred on the caster. It lasts 60 ticks, which is 3 seconds, while bosses
     * are freed after 20 ticks, which is 1 second. Stored damage follows the same × 1.25 rule as
     * ChronoLock.
     */
    public static class StoppedWorld extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost.")
        public double magiculeCost = 80000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 180;
        @Comment("Radius of stopped time around the caster, in blocks.")
        public double radius = 24.0;
        @Comment("How long time stays stopped, in ticks.")
        public int durationTicks = 60;
        @Comment("How long a boss stays stopped, in ticks.")
        public int bossFreezeTicks = 20;
        @Comment("Whether the caster's allies keep moving. False freezes everyone but the caster.")
        public boolean alliesExempt = false;
        @Comment("Damage dealt to stopped entities is stored and dealt all at once when time resumes, multiplied by this.")
        public float storedDamageMultiplier = 1.25f;
        @Comment("Whether stopped time ends early when the caster dies or leaves.")
        public boolean endOnCasterLoss = true;
    }

    /**
     * Cheap ranged touch that also feeds the Time Reserve pool. The touch adds 5 seconds of
     * Reserve, or 5 × 2 = 10 against a boss. Melee hits add 1 second each, at most once per 10
     * ticks, so at most 2 seconds per real second.
     */
    public static class TimeSteal extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 800.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 3;
        @Comment("How far away the target can be, in blocks.")
        public double range = 16.0;
        @Comment("Damage dealt by the touch.")
        public float damage = 25.31f;
        @Comment("Slowness amplifier on the target. 1 means Slowness II.")
        public int slownessAmplifier = 1;
        @Comment("How long the slowness lasts, in ticks.")
        public int slownessTicks = 60;
        @Comment("Seconds added to the caster's Time Reserve by the touch.")
        public float reserveSeconds = 5.0f;
        @Comment("Seconds added to the Time Reserve by each melee hit the caster lands while Time Steal is learned. 0 disables.")
        public float meleeReserveSeconds = 1.0f;
        @Comment("Least ticks between two melee Reserve gains.")
        public int meleeIntervalTicks = 10;
        @Comment("Reserve gains from bosses are multiplied by this.")
        public float bossMultiplier = 2.0f;
    }

    /**
     * Limits and decay of the shared Reserve pool that TimeSteal fills and Chronoanastasis and
     * OverTime spend. Going by the comments below, a full 60-second Reserve that decays 1 second
     * every 10 seconds empties after 600 seconds out of combat, counted once the caster has gone
     * 10 seconds without dealing or taking damage.
     */
    public static class TimeReserve extends ManasSubConfig {
        @Comment("Most seconds the Reserve can hold while Time Reserve is learned.")
        public float maxSeconds = 60.0f;
        @Comment("Most seconds the Reserve can hold without Time Reserve learned.")
        public float maxSecondsUnlearned = 20.0f;
        @Comment("Seconds lost per decay step while out of combat. 0 disables decay.")
        public float decaySeconds = 1.0f;
        @Comment("Seconds between decay steps.")
        public int decayIntervalSeconds = 10;
        @Comment("Seconds without dealing or taking damage before the caster counts as out of combat.")
        public int outOfCombatSeconds = 10;
        @Comment("Whether the caster sees a Reserve clock on the HUD while they hold Reserve and a Julius spell is in their ability bar.")
        public boolean showHud = true;
    }

    /**
     * Projectile stasis sphere. The cooldown starts only when the stasis ends, so with the
     * defaults a recast is possible about 20 + 120 ticks (7 seconds) plus 25 seconds, or 32
     * seconds, after the chant begins.
     */
    public static class Grigora extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 14000.0;
        @Comment("Cooldown in seconds, started when the stasis ends.")
        public int cooldown = 25;
        @Comment("Radius of the stasis sphere around the caster, in blocks.")
        public double radius = 8.0;
        @Comment("How long the stasis lasts, in ticks.")
        public int durationTicks = 120;
        @Comment("Most projectiles held at once.")
        public int maxHeld = 64;
        /**
         * A redirected projectile's exit speed ranges from minRedirectSpeed to maxRedirectSpeed.
         */
        @Comment("Lowest speed a redirected projectile leaves at, in blocks per tick.")
        public double minRedirectSpeed = 1.0;
        @Comment("Highest speed a redirected projectile leaves at, in blocks per tick.")
        public double maxRedirectSpeed = 4.0;
    }

    /**
     * Heals an ally by reverting recent injuries, paid for in Reserve. Reverting the full 200-tick
     * (10-second) window at 2 seconds per Reserve second costs 5 Reserve seconds.
     */
    public static class Chronoanastasis extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 10000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 30;
        @Comment("How far away the ally can be, in blocks.")
        public double range = 16.0;
        @Comment("How far back injuries can be reverted, in ticks.")
        public int windowTicks = 200;
        @Comment("Seconds of reverted time paid for by one Reserve second.")
        public float secondsPerReserve = 2.0f;
        @Comment("How long a non-player ally near a Chronoanastasis caster keeps its injury history recorded, in ticks.")
        public int watchTicks = 600;
    }

    /**
     * Defensive foresight. The negation threshold is the caster's max health × 0.25, so a caster
     * with 40 max health has any hit of 10 or more negated once, and a lethal hit is negated even
     * if it is smaller.
     */
    public static class FutureGlimpse extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 12000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 40;
        @Comment("How long the glimpse lasts, in ticks.")
        public int durationTicks = 200;
        @Comment("Enemies within this many blocks show a telegraph when winding up to attack the caster.")
        public double radius = 20.0;
        @Comment("Extra reach beyond melee range at which an aggressive mob counts as winding up, in blocks.")
        public double windupRange = 4.0;
        @Comment("A hit at least this fraction of the caster's max health, or a lethal hit, is negated once.")
        public float negateHealthFraction = 0.25f;
        @Comment("How far the caster blinks aside when a hit is negated, in blocks.")
        public double blinkDistance = 3.0;
    }

    /**
     * Time stop bought with Reserve. The stop length is capped by maxSeconds, and each second
     * costs reservePerSecond. At the defaults the 10-second minimum buys 2 seconds, and the
     * 12-second cap costs 12 × 5 = 60, which matches TimeReserve.maxSeconds.
     */
    public static class OverTime extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;
        @Comment("Magicule cost.")
        public double magiculeCost = 70000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 240;
        @Comment("Least Reserve seconds needed. The spell fails without cost below this.")
        public float minReserveSeconds = 10.0f;
        @Comment("Reserve seconds spent per second of stopped time.")
        public float reservePerSecond = 5.0f;
        @Comment("Longest the stop can last, in seconds.")
        public float maxSeconds = 12.0f;
        @Comment("Radius of stopped time around the caster, in blocks.")
        public double radius = 20.0;
        @Comment("Damage dealt to stopped entities is stored and dealt all at once when time resumes, multiplied by this.")
        public float storedDamageMultiplier = 1.25f;
        @Comment("Whether stopped time ends early when the caster dies or leaves.")
        public boolean endOnCasterLoss = true;
    }
}
