/*
 * Holds the tunable numbers for Reprisal, a skill built around Marks taken from rivals who defeat
 * the holder. It sets the rules for earning a Mark and the Magicule lost with it. It also sets the
 * Mark counts, chances, cooldowns and bonuses of Tenacity, Loss Is the Greatest Teacher, That
 * Trick Is Getting Old, Memory of an Adversary, Against All Odds, Analyze Loss and Magnum Opus.
 * get() prefers the registered instance and falls back to one built from these field defaults.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

@SyncToClient
public class ReprisalConfig extends ManasConfig {

    /**
     * Holder class: the JVM initializes it only on first access, so the default instance is built
     * the first time get() finds nothing registered, not when ReprisalConfig loads.
     */
    private static final class Fallback {
        private static final ReprisalConfig INSTANCE = new ReprisalConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/reprisal";
    }

    public static ReprisalConfig get() {
        ReprisalConfig cfg = ConfigRegistry.getConfig(ReprisalConfig.class);
        return cfg == null ? Fallback.INSTANCE : cfg;
    }

    @Comment("Magicules needed to acquire Reprisal.")
    public double magiculeAcquirement = 100_000.0;

    @Comment("Mastery points needed to master Reprisal.")
    public int maxMastery = 1_000;

    /**
     * With 100 max health, the killer must have dealt 40 damage within the last
     * markDamageWindowSeconds.
     */
    @Comment("Reprise Mark: share of your max health the killer must have dealt inside the damage window (0.4 = 40%).")
    public double markDamageShare = 0.40;

    @Comment("Reprise Mark: length of the damage window in seconds.")
    public int markDamageWindowSeconds = 30;

    /**
     * Against a holder with 200,000 max EP, a killer below 100,000 earns no Mark.
     */
    @Comment("Reprise Mark: the killer's max EP must be at least this share of yours (0.5 = 50%).")
    public double markEpShare = 0.50;

    @Comment("Reprise Mark: real-time seconds before the same rival can be marked again (180 = 3 minutes).")
    public int markCooldownSeconds = 180;

    @Comment("Reprise Mark: base max Magicules permanently lost on every qualifying defeat.")
    public double markMagiculeLoss = 10_000.0;

    /**
     * tenacityMarks and trickMarks count Total Marks across all rivals, whereas memoryMarks and
     * oddsMarks count the Marks of one rival.
     */
    @Comment("Tenacity: Total Marks needed before death revives you.")
    public int tenacityMarks = 10;

    @Comment("Tenacity: share of max health restored on revival (0.3 = 30%).")
    public double tenacityHealthShare = 0.30;

    /**
     * 60 ticks is 3 seconds.
     */
    @Comment("Tenacity: ticks of invulnerability after reviving.")
    public int tenacityInvulnerableTicks = 60;

    /**
     * 650 seconds is 10 minutes 50 seconds.
     */
    @Comment("Tenacity: cooldown in seconds between revivals.")
    public int tenacityCooldownSeconds = 650;

    @Comment("Loss Is the Greatest Teacher: damage multiplier against the recorded skill (0.5 = halved).")
    public double teacherDamageMultiplier = 0.50;

    @Comment("Loss Is the Greatest Teacher: cooldown in seconds forced onto the attacker's recorded skill.")
    public int teacherSkillCooldownSeconds = 15;

    @Comment("Loss Is the Greatest Teacher: cooldown in seconds between triggers.")
    public int teacherCooldownSeconds = 160;

    @Comment("That Trick Is Getting Old: Total Marks needed before dodged melee attacks are returned.")
    public int trickMarks = 15;

    @Comment("Memory of an Adversary: Marks a rival needs before their skills can be analyzed.")
    public int memoryMarks = 10;

    /**
     * At 0.15 per defeat, a rival who already has memoryMarks Marks is analyzed on about one
     * qualifying defeat in seven, on average.
     */
    @Comment("Memory of an Adversary: chance per qualifying defeat to analyze the rival (0.15 = 15%).")
    public double memoryChance = 0.15;

    @Comment("Against All Odds: Marks the looked-at entity needs.")
    public int oddsMarks = 3;

    @Comment("Against All Odds: reach in blocks for the looked-at entity.")
    public double oddsRange = 30.0;

    /**
     * Damage reaches oddsDamageCap at 20 Marks (20 × 0.05 = 1.0), and dodge reaches oddsDodgeCap
     * at the same count (20 × 2.5 = 50); the damage pair is a fraction while the dodge pair is in
     * percent.
     */
    @Comment("Against All Odds: attack damage bonus per Mark (0.05 = +5%).")
    public double oddsDamagePerMark = 0.05;

    @Comment("Against All Odds: highest attack damage bonus (1.0 = +100%).")
    public double oddsDamageCap = 1.0;

    @Comment("Against All Odds: melee and projectile dodge chance per Mark, in percent.")
    public double oddsDodgePerMark = 2.5;

    @Comment("Against All Odds: highest dodge chance bonus, in percent.")
    public double oddsDodgeCap = 50.0;

    @Comment("Against All Odds: buff duration in seconds.")
    public int oddsDurationSeconds = 60;

    @Comment("Against All Odds: cooldown in seconds.")
    public int oddsCooldownSeconds = 120;

    /**
     * A skill that costs 40,000 to acquire costs 100,000 to copy.
     */
    @Comment("Analyze Loss: Magicule cost as a multiple of the copied skill's acquisition cost.")
    public double analyzeCostMultiplier = 2.5;

    @Comment("Analyze Loss: success chance for Extra skills and Magic (0.5 = 50%).")
    public double analyzeChance = 0.5;

    /**
     * 1,200 seconds is 20 minutes; a failed attempt waits 600.
     */
    @Comment("Analyze Loss: cooldown in seconds. Failure uses half of it.")
    public int analyzeCooldownSeconds = 1_200;

    @Comment("Analyze Loss: allow Unique skills to be archived and copied.")
    public boolean allowUniques = false;

    @Comment("Analyze Loss: success chance for Unique skills when allowed (0.25 = 25%).")
    public double uniqueChance = 0.25;

    @Comment("Analyze Loss: most Unique skills that can ever be copied when allowed.")
    public int maxUniques = 2;

    /**
     * Entries are namespaced skill ids in namespace:path form.
     */
    @Comment("Analyze Loss and Memory of an Adversary: skill ids that can never be archived or copied. Ultimates, Intrinsics, racial-tree skills and truly-unique skills are always refused.")
    public List<String> blacklist = List.of(
            "trnightmare:reprisal",
            "trnightmare:vanity",
            "trnightmare:vainglory",
            "trnightmare:stealer",
            "trnightmare:ventriloquist",
            "trnightmare:karma",
            "trnightmare:chromas");

    /**
     * 40 ticks is 2 seconds.
     */
    @Comment("Magnum Opus: longest counter window in ticks while held.")
    public int opusWindowTicks = 40;

    @Comment("Magnum Opus: true damage dealt to the countered attacker.")
    public double opusDamage = 150.0;

    /**
     * Countering a 60-damage hit deals 150 + 30 = 180 true damage.
     */
    @Comment("Magnum Opus: share of the countered damage added to the counter (0.5 = 50%).")
    public double opusReflectShare = 0.5;

    @Comment("Magnum Opus: cooldown in seconds.")
    public int opusCooldownSeconds = 25;

    @Comment("Magnum Opus: cooldown in seconds when the countered attacker is a marked rival.")
    public int opusRivalCooldownSeconds = 12;

    @Comment("Magnum Opus: resistance bypass level of the counter (1 = resistances, 2 = nullifications too).")
    public double opusResistanceBypass = 1.0;

    @Comment("Magnum Opus: barrier bypass level of the counter.")
    public double opusBarrierBypass = 3.0;
}
