/*
 * Holds the tunable numbers, switches and stage names of the subordinate life system as public
 * fields with default initializers, split into sixteen nested sub-config groups reached through
 * fields of the root, such as moods, bonds or romance. Callers get the root through get(), which
 * asks the config registry for the registered instance on each call and falls back to one shared
 * default instance when the registry returns null. Nothing in this class reads, checks or clamps
 * the values. Tick counts follow Minecraft's 20 ticks per second, so 1200 ticks is one minute and
 * 24000 is one in-game day.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * All numbers of the Subordinate Life system.
 */
public class SubordinateLifeConfig extends ManasConfig {

    /**
     * The returned name holds two folder segments before the file stem, so it names a nested path
     * rather than a bare file name.
     */
    @Override
    public String getFileName() {
        return "nightmare/mechanic/subordinate_life";
    }

    /**
     * Initialization-on-demand holder: the JVM loads Fallback and builds INSTANCE only the first
     * time get() reaches it, so no spare instance is made while the registry supplies one, and
     * class initialization runs once even if several threads arrive together.
     */
    private static final class Fallback {
        /**
         * A fresh object, so it carries the field initializers below rather than any loaded
         * values.
         */
        private static final SubordinateLifeConfig INSTANCE = new SubordinateLifeConfig();
    }

    /**
     * Looks the config up again on every call instead of caching it, so a config registered after
     * an earlier call is returned from then on. The result is never null: the registry's object
     * when present, otherwise the shared fallback.
     */
    public static SubordinateLifeConfig get() {
        SubordinateLifeConfig config = ConfigRegistry.getConfig(SubordinateLifeConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Master switch; several groups below, such as romance, social, gossip, memories and requests,
     * carry their own enabled flags as well.
     */
    @Comment("Turn the whole Subordinate Life system on or off.")
    public boolean enabled = true;

    /**
     * 100 ticks is five seconds, so each subordinate gets twelve life updates per minute and 240
     * per in-game day by default.
     */
    @Comment("Ticks between life updates for each subordinate (mood drift, condition decay, fatigue).")
    public int updateTicks = 100;

    /**
     * Reach toward subordinates only; players.talkRange holds the separate reach between two
     * players, with the same 8.0 default.
     */
    @Comment("Blocks from which the Talk key reaches a subordinate.")
    public double talkRange = 8.0;

    /**
     * 10 ticks is half a second.
     */
    @Comment("Ticks a player must wait between two talk actions.")
    public int talkCooldownTicks = 10;

    /**
     * Each group is built with its own defaults when the root is constructed, so even the fallback
     * instance has all sixteen groups filled rather than null.
     */
    public Moods moods = new Moods();
    public Bonds bonds = new Bonds();
    public Actions actions = new Actions();
    public Gifts gifts = new Gifts();
    public Conditions conditions = new Conditions();
    public Rolling rolling = new Rolling();
    public Triggers triggers = new Triggers();
    public Effects effects = new Effects();
    public Consequences consequences = new Consequences();
    public Romance romance = new Romance();
    public Social social = new Social();
    public Family family = new Family();
    public Gossip gossip = new Gossip();
    public Memories memories = new Memories();
    public Requests requests = new Requests();
    public Players players = new Players();

    /**
     * Player-to-player settings, separate from the Actions and Romance groups that govern talking
     * with subordinates.
     */
    public static class Players extends ManasSubConfig {
        @Comment("Let players use the Talk key on each other.")
        public boolean enabled = true;
        @Comment("Let players date, get engaged to and marry each other. The spouse limit is romance.maxSpouses, counting subordinates and players together.")
        public boolean romance = true;
        @Comment("Blocks from which the Talk key reaches another player.")
        public double talkRange = 8.0;
        /**
         * 40 ticks is two seconds, four times the talkCooldownTicks gap used toward subordinates.
         */
        @Comment("Ticks a player must wait between two actions toward other players.")
        public int cooldownTicks = 40;
        /**
         * 2400 ticks is two minutes; the share applies to the reward, so a second chat on the same
         * player within that window would add 2.0 × 0.25 = 0.5 affection instead of 2.0.
         */
        @Comment("Ticks during which repeating the same action on the same player only gives a share of the reward, and that share.")
        public int repeatTicks = 2400;
        public double repeatShare = 0.25;
        /**
         * Only some actions carry a respect value as well: scold costs 3 affection but gives 1
         * respect, and spar trades 1 affection for 3 respect.
         */
        @Comment("Affection (and respect) each action adds to the bond between two players. Bonds run from -100 to 100 and use the subordinate stage lines.")
        public double chatAffection = 2.0;
        public double jokeAffection = 2.0;
        public double praiseAffection = 1.0;
        public double praiseRespect = 2.0;
        public double scoldAffection = -3.0;
        public double scoldRespect = 1.0;
        public double sparAffection = 1.0;
        public double sparRespect = 3.0;
        public double hugAffection = 3.0;
        public double flirtAffection = 2.0;
        public double giftAffection = 4.0;
        public double kissAffection = 3.0;
        public double dateAffection = 4.0;
        public double dateRespect = 1.0;
        /**
         * Held as a stage name string; the defaults FRIEND and CLOSE_FRIEND are spelled exactly as
         * in the listed names, upper case with underscores.
         */
        @Comment("Lowest bond stage at which a player can ask another out, and at which a dating player can propose (HOSTILE, WARY, ACQUAINTANCE, FRIEND, CLOSE_FRIEND, DEVOTED).")
        public String askOutStage = "FRIEND";
        public String proposeStage = "CLOSE_FRIEND";
        /**
         * 1200 ticks is one minute.
         */
        @Comment("Ticks a player has to answer an ask-out, proposal or wedding request.")
        public int requestTicks = 1200;
        @Comment("Affection lost when a request is declined.")
        public double declineAffection = -2.0;
        /**
         * The default 0 lets the wedding follow the engagement with no wait, unlike
         * romance.weddingDelayTicks, which asks 12000 ticks (half a day) for subordinates.
         */
        @Comment("Ticks an engaged couple must wait before the wedding.")
        public int weddingDelayTicks = 0;
        /**
         * Going through all three steps adds 4 + 6 + 10 = 20 affection to the bond.
         */
        @Comment("Affection gained when two players start dating, get engaged and marry.")
        public double datingAffection = 4.0;
        public double engagedAffection = 6.0;
        public double weddingAffection = 10.0;
        @Comment("Affection lost when a player breaks up with, or divorces, another player.")
        public double breakUpAffection = -30.0;
        public double divorceAffection = -50.0;
        /**
         * On the -100 to 100 bond scale, -8 roughly cancels two dates at 4 affection each.
         */
        @Comment("Whether a player's partners who see them flirt, kiss or date someone else are told, and the affection their bond loses.")
        public boolean cheatNotice = true;
        public double cheatAffection = -8.0;
    }

    /**
     * Inputs to each subordinate's mood baseline and to how fast mood moves toward it.
     */
    public static class Moods extends ManasSubConfig {
        /**
         * Spread evenly over a 24000-tick day and the default 240 life updates, 60 points is 0.25
         * points per update.
         */
        @Comment("Mood points a subordinate drifts toward its baseline over one Minecraft day.")
        public double dailyDrift = 60.0;
        @Comment("Largest random swing of the daily baseline, scaled by the personality's temper.")
        public double dailyVariance = 12.0;
        /**
         * If the baseline contributions add up, a fed, housed subordinate with its owner near sits
         * at 8 + 8 + 6 = 22, while a starving, homeless one sits at -18 - 8 = -26.
         */
        @Comment("Baseline mood while the nation is fed, and while it is starving.")
        public double fedMood = 8.0;
        public double starvingMood = -18.0;
        @Comment("Baseline mood while housed in a nation bed, and while a nation member has no bed.")
        public double housedMood = 8.0;
        public double homelessMood = -8.0;
        @Comment("Baseline mood while the owner is within ownerNearbyRange blocks.")
        public double ownerNearbyMood = 6.0;
        public double ownerNearbyRange = 24.0;
        /**
         * 600 ticks is thirty seconds.
         */
        @Comment("Baseline mood lost right after taking damage, and how many ticks that lasts.")
        public double damageMood = -14.0;
        public int damageMemoryTicks = 600;
        /**
         * 0.6 per damage point reaches the 12.0 cap at 20 damage; a 10-damage hit costs 6 mood.
         */
        @Comment("Immediate mood lost per point of damage taken, capped by damageShockCap.")
        public double damageShock = 0.6;
        public double damageShockCap = 12.0;
        @Comment("Baseline mood per friendly subordinate nearby for Social subordinates, and for Loners when nobody is near.")
        public double socialMood = 2.0;
        public double lonerMood = 6.0;
    }

    /**
     * Bond lines, diminishing returns and the chance modifiers that apply to talk actions toward
     * subordinates.
     */
    public static class Bonds extends ManasSubConfig {
        /**
         * With the stage lines below, 15 affection sits between Acquaintance (-10) and Friend
         * (20), so a new subordinate starts as Acquaintance and needs 5 more affection for Friend.
         */
        @Comment("Affection and respect a subordinate starts with toward its owner.")
        public double ownerAffection = 15.0;
        public double ownerRespect = 25.0;
        /**
         * The defaults rise strictly in stage order, from -50 through -10, 20 and 50 to 80.
         */
        @Comment("Affection needed for each stage: Wary, Acquaintance, Friend, Close Friend, Devoted. Below the Wary line is Hostile.")
        public double waryAffection = -50.0;
        public double acquaintanceAffection = -10.0;
        public double friendAffection = 20.0;
        public double closeAffection = 50.0;
        public double devotedAffection = 80.0;
        /**
         * The default ownerRespect of 25 already clears this 20, so by default only affection
         * stands between a subordinate and Devoted toward its owner.
         */
        @Comment("Respect needed on top of affection to reach Devoted.")
        public double devotedRespect = 20.0;
        /**
         * 6000 ticks is five minutes; with 8 slots, at most eight past interactions can be counted
         * toward repeats.
         */
        @Comment("Talk interactions remembered per player, for diminishing returns.")
        public int memorySize = 8;
        @Comment("Ticks an interaction stays in memory for the repeat penalty.")
        public int repeatWindowTicks = 6000;
        /**
         * Example: chatChance 0.8 with two recent chats becomes 0.8 - 2 × 0.15 = 0.5 before the
         * other modifiers.
         */
        @Comment("Success chance lost and reward share lost for each recent repeat of the same action.")
        public double repeatPenalty = 0.15;
        /**
         * Ten fatigue points cost 0.25 chance, and each point fades after 1200 ticks, one minute.
         */
        @Comment("Success chance lost per point of talk fatigue, and ticks for one point of fatigue to fade.")
        public double fatiguePenalty = 0.025;
        public int fatigueDecayTicks = 1200;
        /**
         * Rewards are never cut below a fifth of their base by repeats.
         */
        @Comment("Smallest share of a reward that diminishing returns can leave.")
        public double minimumReturn = 0.2;
        /**
         * At the ends of the scale, chatChance 0.8 becomes 1.0 at mood 100, then capped to
         * maximumChance 0.95, and 0.6 at mood -100.
         */
        @Comment("How much mood moves success chances (at mood 100 this is added, at -100 it is subtracted).")
        public double moodChanceWeight = 0.2;
        /**
         * Devoted is three steps above Acquaintance (Friend, Close Friend, Devoted), giving +0.15;
         * Hostile is two below, giving -0.10.
         */
        @Comment("Chance bonus per stage step above Acquaintance (negative below it).")
        public double stageChanceStep = 0.05;
        @Comment("Lowest and highest success chance after every modifier.")
        public double minimumChance = 0.05;
        public double maximumChance = 0.95;
        /**
         * With the defaults, three successful flirts (3 × 10 = 30) reach a Crush.
         */
        @Comment("Romance points a successful flirt adds, and points that turn into a Crush.")
        public double flirtRomance = 10.0;
        public double crushRomance = 30.0;
    }

    /**
     * Each talk action has a success chance, effects on success and smaller or negative effects on
     * failure; no action has a failure respect value, so failures touch only affection and mood.
     */
    public static class Actions extends ManasSubConfig {
        /**
         * Expected affection per chat before modifiers is 0.8 × 3 + 0.2 × (-1) = 2.2.
         */
        @Comment("Chat: success chance, then affection/respect/mood on success, then affection/mood on failure.")
        public double chatChance = 0.8;
        public double chatAffection = 3.0;
        public double chatRespect = 0.0;
        public double chatMood = 3.0;
        public double chatFailAffection = -1.0;
        public double chatFailMood = -2.0;
        /**
         * Expected affection is 0.65 × 4 + 0.35 × (-2) = 1.9, lower than chat but with a larger
         * mood gain.
         */
        @Comment("Joke.")
        public double jokeChance = 0.65;
        public double jokeAffection = 4.0;
        public double jokeRespect = 0.0;
        public double jokeMood = 6.0;
        public double jokeFailAffection = -2.0;
        public double jokeFailMood = -3.0;
        @Comment("Praise.")
        public double praiseChance = 0.8;
        public double praiseAffection = 3.0;
        public double praiseRespect = 1.0;
        public double praiseMood = 6.0;
        public double praiseFailAffection = 0.0;
        public double praiseFailMood = -1.0;
        /**
         * Expected respect per scold is 0.55 × 6 = 3.3, while both outcomes cost affection and
         * mood.
         */
        @Comment("Scold: success means the lesson lands (respect up, a little affection lost).")
        public double scoldChance = 0.55;
        public double scoldAffection = -1.0;
        public double scoldRespect = 6.0;
        public double scoldMood = -2.0;
        public double scoldFailAffection = -5.0;
        public double scoldFailMood = -6.0;
        /**
         * Trains give the highest respect of the non-scold actions at 4 on success.
         */
        @Comment("Train Together.")
        public double trainChance = 0.7;
        public double trainAffection = 2.0;
        public double trainRespect = 4.0;
        public double trainMood = 3.0;
        public double trainFailAffection = -1.0;
        public double trainFailMood = -3.0;
        @Comment("Hug.")
        public double hugChance = 0.6;
        public double hugAffection = 5.0;
        public double hugRespect = 0.0;
        public double hugMood = 5.0;
        public double hugFailAffection = -3.0;
        public double hugFailMood = -3.0;
        /**
         * 0.45 is the lowest base chance among these actions.
         */
        @Comment("Flirt (only from Friend on).")
        public double flirtChance = 0.45;
        public double flirtAffection = 4.0;
        public double flirtRespect = 0.0;
        public double flirtMood = 4.0;
        public double flirtFailAffection = -3.0;
        public double flirtFailMood = -2.0;
        /**
         * These apply instead of the flirt chance when the bond is still below Friend.
         */
        @Comment("Affection and mood lost when flirting before the Friend stage.")
        public double flirtLockedAffection = -1.0;
        public double flirtLockedMood = -1.0;
        /**
         * Has only an affection value, with no chance or failure field.
         */
        @Comment("Ask How They Feel: affection gained.")
        public double askAffection = 1.0;
    }

    /**
     * Gift rewards by preference tier, plus the memory that makes repeated items worth less.
     */
    public static class Gifts extends ManasSubConfig {
        @Comment("Affection and mood from a loved, liked, plain and disliked gift.")
        public double lovedAffection = 8.0;
        public double lovedMood = 10.0;
        public double likedAffection = 4.0;
        public double likedMood = 5.0;
        public double neutralAffection = 1.0;
        public double neutralMood = 1.0;
        public double dislikedAffection = -4.0;
        public double dislikedMood = -6.0;
        /**
         * A loved gift with three recent copies gives 8 / 2 / 2 / 2 = 1 affection; with 6 slots
         * the reward can be halved at most six times, down to 8 / 64 = 0.125.
         */
        @Comment("Recent gifts remembered per player; each recent copy of the same item halves the reward.")
        public int saturationSize = 6;
    }

    /**
     * Durations and entry rules for conditions.
     */
    public static class Conditions extends ManasSubConfig {
        /**
         * In days: Content, Stressed, Lovesick and Homesick last one, Inspired and Jealous half,
         * Traumatized two, Obsessed one and a half, Grieving three and Broken four.
         */
        @Comment("Default ticks each condition lasts at full severity.")
        public int contentTicks = 24000;
        public int stressedTicks = 24000;
        public int grievingTicks = 72000;
        public int traumatizedTicks = 48000;
        public int inspiredTicks = 12000;
        public int obsessedTicks = 36000;
        public int lovesickTicks = 24000;
        public int brokenTicks = 96000;
        public int jealousTicks = 12000;
        public int homesickTicks = 24000;
        /**
         * 6000 ticks is five minutes of mood at or below -50.
         */
        @Comment("Mood at or below this for stressDelayTicks makes a subordinate Stressed.")
        public double stressMood = -50.0;
        public int stressDelayTicks = 6000;
        @Comment("Mood at or above this for contentDelayTicks makes a subordinate Content.")
        public double contentMood = 60.0;
        public int contentDelayTicks = 6000;
        /**
         * For example, 0.5 would halve every listed pull and 0 would leave the baseline untouched
         * by conditions.
         */
        @Comment("How strongly conditions pull the mood baseline (1 = as listed per condition).")
        public double moodPullScale = 1.0;
    }

    /**
     * Random roll weights used when a personality and traits are picked.
     */
    public static class Rolling extends ManasSubConfig {
        /**
         * The three weights sum to 100, so they read directly as 40%, 45% and 15% odds.
         */
        @Comment("Weights for rolling one, two or three traits.")
        public int oneTraitWeight = 40;
        public int twoTraitWeight = 45;
        public int threeTraitWeight = 15;
        /**
         * Weights are integers, so a bias adds a whole 20 to whatever weight the personality or
         * trait already had.
         */
        @Comment("Extra weight a species or bloodline bias adds to a personality or trait.")
        public int biasWeight = 20;
    }

    /**
     * Events that start conditions, with their chances and severities.
     */
    public static class Triggers extends ManasSubConfig {
        /**
         * Severities rise from comrade (0.45) through dead owner (0.7) to family or loved one
         * (0.85).
         */
        @Comment("Grief: blocks within which a fallen fellow subordinate is mourned, and the severity for a comrade, for family or a loved one, and for a Devoted subordinate whose owner died.")
        public double griefRange = 32.0;
        public double griefComradeSeverity = 0.45;
        public double griefFamilySeverity = 0.85;
        public double griefOwnerSeverity = 0.7;
        @Comment("Affection a subordinate must hold toward the fallen for grief to reach it from anywhere.")
        public double griefBondAffection = 50.0;
        @Comment("Mood a beast loses when a fellow subordinate falls near it (beasts never grieve as a condition).")
        public double beastGriefMood = -15.0;
        /**
         * With 20 max health, 0.15 leaves 3 health.
         */
        @Comment("Trauma: health share left after a hit that counts as near-death, and the chance it leaves trauma.")
        public double traumaHealthShare = 0.15;
        public double traumaNearDeathChance = 0.35;
        /**
         * With 20 max health, 0.35 means one hit of 7 damage.
         */
        @Comment("Trauma: share of max health one explosion or boss hit must deal to count as huge, and the chance it leaves trauma.")
        public double traumaHugeHitShare = 0.35;
        public double traumaHugeHitChance = 0.5;
        @Comment("Trauma severity, and ticks before the same subordinate can be traumatized again.")
        public double traumaSeverity = 0.5;
        public int traumaCooldownTicks = 2400;
        /**
         * Example: traumaNearDeathChance 0.35 becomes 0.56 for Cowardly (× 1.6) and 0.14 for Brave
         * (× 0.4).
         */
        @Comment("Trauma chance multipliers for Cowardly, Coward, Brave, Stoic and Battle-hungry.")
        public double traumaCowardlyScale = 1.6;
        public double traumaCowardScale = 1.5;
        public double traumaBraveScale = 0.4;
        public double traumaStoicScale = 0.7;
        public double traumaBattleHungryScale = 0.6;
        @Comment("Inspiration: severity after defeating a foe with more EP, after a festival, after an Academy class, and after praise at high mood.")
        public double inspireVictorySeverity = 0.5;
        public double inspireFestivalSeverity = 0.6;
        public double inspireAcademySeverity = 0.35;
        public double inspirePraiseSeverity = 0.35;
        @Comment("Mood needed for praise to inspire, and the chance it does.")
        public double inspirePraiseMood = 50.0;
        public double inspirePraiseChance = 0.5;
        @Comment("Mood gained by every subordinate in the territory during a festival.")
        public double festivalMood = 15.0;
        /**
         * Five kills within 6000 ticks, five minutes.
         */
        @Comment("Obsession: kills a Battle-hungry subordinate needs within killWindowTicks.")
        public int obsessionKills = 5;
        public int killWindowTicks = 6000;
        public double obsessionKillSeverity = 0.5;
        @Comment("Obsession: chance a Bookworm becomes obsessed after a lesson, and its severity.")
        public double obsessionStudyChance = 0.5;
        public double obsessionStudySeverity = 0.4;
        /**
         * 12000 ticks is half a day without a talk.
         */
        @Comment("Lovesick: ticks without a talk from the crush before it turns into jealousy, and the severities it fades into.")
        public int lovesickIgnoredTicks = 12000;
        public double lovesickContentSeverity = 0.5;
        public double lovesickJealousSeverity = 0.4;
        /**
         * Example: another subordinate with 6 attention against this one's 2 clears both the 4.0
         * minimum and the 3.0 ratio; after 12000 ticks with no new attention, 6 decays to 3.
         */
        @Comment("Jealousy: attention half-life in ticks, attention another subordinate must have before anyone notices, the ratio over this one that triggers it, the chance, the severity and the blocks within which it is witnessed.")
        public int attentionHalfLifeTicks = 12000;
        public double jealousMinAttention = 4.0;
        public double jealousRatio = 3.0;
        public double jealousChance = 0.3;
        public double jealousSeverity = 0.4;
        public double jealousWitnessRange = 16.0;
        /**
         * 72000 ticks is three days away.
         */
        @Comment("Homesickness: severity after losing a nation bed, and after being away from the nation for homesickAwayTicks.")
        public double homesickBedSeverity = 0.4;
        public double homesickAwaySeverity = 0.5;
        public int homesickAwayTicks = 72000;
        /**
         * Trauma 0.5 plus family grief 0.85 gives 1.35 and breaks a subordinate; trauma 0.5 plus
         * comrade grief 0.45 gives 0.95 and does not.
         */
        @Comment("Broken: combined trauma and grief severity that shatters a subordinate, and the severity it gets.")
        public double brokenStackSeverity = 1.2;
        public double brokenSeverity = 0.6;
        /**
         * 36000 ticks is a day and a half.
         */
        @Comment("Broken: mood at or below this for brokenDelayTicks also breaks a subordinate.")
        public double brokenMood = -85.0;
        public int brokenDelayTicks = 36000;
        /**
         * 36000 ticks becomes 72000 (three days) for Hardworking and 18000 (three quarters of a
         * day) for Lazy.
         */
        @Comment("Overwork: ticks of unbroken job work before Stress (Hardworking doubles it, Lazy halves it), and the severity.")
        public int overworkTicks = 36000;
        public double overworkSeverity = 0.45;
    }

    /**
     * Multipliers that life state applies to work, learning, nation morale and combat.
     */
    public static class Effects extends ManasSubConfig {
        @Comment("Work speed: share added at mood 100 (and taken at -100).")
        public double workMoodWeight = 0.15;
        @Comment("Work speed for Hardworking and Lazy.")
        public double workHardworking = 0.1;
        public double workLazy = -0.1;
        /**
         * If the shares add to a base of 1.0, Hardworking at mood 100 while Inspired gives 1 + 0.1
         * + 0.15 + 0.2 = 1.45, still under workMaximum 1.6.
         */
        @Comment("Work speed at full severity for Inspired, Content, Stressed, Broken, Grieving and Homesick.")
        public double workInspired = 0.2;
        public double workContent = 0.05;
        public double workStressed = -0.15;
        public double workBroken = -0.35;
        public double workGrieving = -0.2;
        public double workHomesick = -0.05;
        @Comment("Lowest and highest work multiplier from life.")
        public double workMinimum = 0.4;
        public double workMaximum = 1.6;
        /**
         * If the shares add to a base of 1.0, a Genius Bookworm, obsessed and Inspired at mood 100
         * reaches 1 + 0.3 + 0.2 + 0.15 + 0.25 + 0.1 = 2.0, exactly learnMaximum.
         */
        @Comment("Learning: share added at mood 100, and for Genius, Bookworm, an obsessed Bookworm, Inspired, Stressed and Broken.")
        public double learnMoodWeight = 0.1;
        public double learnGenius = 0.3;
        public double learnBookworm = 0.2;
        public double learnObsessed = 0.15;
        public double learnInspired = 0.25;
        public double learnStressed = -0.2;
        public double learnBroken = -0.4;
        public double learnMinimum = 0.3;
        public double learnMaximum = 2.0;
        /**
         * At the defaults a nation averaging mood 100 gains one tenth, and one at -100 loses one
         * tenth.
         */
        @Comment("Nation morale: share the average subordinate mood of the nation adds at 100 (and takes at -100).")
        public double nationMoodWeight = 0.1;
        /**
         * Damage shares stay small; the largest is 0.1 for Inspired or Battle-hungry.
         */
        @Comment("Combat: attack damage share for Inspired, Battle-hungry at mood 50+, an obsessed Battle-hungry, Broken and a happy or miserable beast.")
        public double combatInspiredDamage = 0.1;
        public double combatBattleHungryDamage = 0.1;
        public double combatObsessedDamage = 0.05;
        public double combatBrokenDamage = -0.1;
        public double combatBeastMoodDamage = 0.05;
        @Comment("Combat: movement speed share for Traumatized, Inspired and Broken.")
        public double combatTraumatizedSpeed = -0.1;
        public double combatInspiredSpeed = 0.05;
        public double combatBrokenSpeed = -0.05;
        /**
         * At full severity three hits in ten cause a flight on average.
         */
        @Comment("Combat: chance a Traumatized subordinate flees when hit, at full severity.")
        public double combatFleeChance = 0.3;
    }

    /**
     * Order refusal, sulking, desertion, betrayal, berserk rages and breakthroughs, each with its
     * own switch.
     */
    public static class Consequences extends ManasSubConfig {
        /**
         * Before the 0.75 cap, a Hostile subordinate at full Broken severity could add 0.25 + 0.25
         * on top of the mood and respect weights, so the cap is what keeps refusals from becoming
         * near-certain.
         */
        @Comment("Refusing orders: turn on or off, the highest chance, and how much low mood, negative respect, Hostile and Wary add.")
        public boolean refusalEnabled = true;
        public double refusalMaximum = 0.75;
        public double refusalMoodWeight = 0.35;
        public double refusalRespectWeight = 0.25;
        public double refusalHostile = 0.25;
        public double refusalWary = 0.1;
        /**
         * A scale of 0.1 cuts a 0.5 refusal chance to 0.05 for Loyal or Devoted, while 1.3 raises
         * it to 0.65 for the defiant traits.
         */
        @Comment("Refusing orders: added at full Stressed and Broken severity, multiplier for Proud, Hot-headed and Lazy, and for Loyal or Devoted.")
        public double refusalStressed = 0.1;
        public double refusalBroken = 0.25;
        public double refusalDefiantScale = 1.3;
        public double refusalLoyalScale = 0.1;
        /**
         * A daily chance of 1.0 at full Broken severity means a sulk each day; a sulk lasts 3000
         * ticks (two and a half minutes) with 6000 ticks (five minutes) before the next.
         */
        @Comment("Sulking: turn on or off, daily chance at full Stressed and Broken severity, length in ticks and ticks before another sulk.")
        public boolean sulkEnabled = true;
        public double sulkStressedDaily = 0.5;
        public double sulkBrokenDaily = 1.0;
        public int sulkTicks = 3000;
        public int sulkCooldownTicks = 6000;
        /**
         * The three stages are half a day, one day and a day and a half of stewing, and they must
         * stay in rising order for warnings to come before leaving.
         */
        @Comment("Desertion: turn on or off, mood at or below which a Hostile subordinate stews, ticks of stewing (owner online) before the first warning, the final warning and leaving.")
        public boolean desertionEnabled = true;
        public double desertMood = -60.0;
        public int desertWarnTicks = 12000;
        public int desertFinalTicks = 24000;
        public int desertLeaveTicks = 36000;
        /**
         * A loved gift raises a single attempt to 0.25 + 0.25 = 0.5.
         */
        @Comment("Winning a deserter back: base chance per good talk or gift from the former owner, extra for a loved gift, and the mood it returns with.")
        public double rejoinChance = 0.25;
        public double rejoinLovedGift = 0.25;
        public double rejoinMood = 10.0;
        /**
         * Roughly one qualifying deserter in three turns on its owner at 0.35.
         */
        @Comment("Betrayal: turn on or off, and the chance a qualifying deserter (Scheming or Proud, Broken or Jealous, owner within betrayalRange) turns on its owner instead of leaving.")
        public boolean betrayalEnabled = true;
        public double betrayalChance = 0.35;
        public double betrayalRange = 24.0;
        /**
         * A rage lasts 300 ticks (15 seconds) and can repeat only after 6000 ticks (five minutes).
         */
        @Comment("Berserk: turn on or off, chance per hit at full Stressed or Broken severity, length and cooldown in ticks, attack damage share, and whether it may strike fellow subordinates.")
        public boolean berserkEnabled = true;
        public double berserkChance = 0.15;
        public int berserkTicks = 300;
        public int berserkCooldownTicks = 6000;
        public double berserkDamage = 0.35;
        public boolean berserkHitsAllies = false;
        /**
         * Needs all three: Inspired, Close Friend or better, and mood of at least 50.
         */
        @Comment("Breakthrough: turn on or off, daily chance while Inspired, Close Friend or better and at breakthroughMood or higher.")
        public boolean breakthroughEnabled = true;
        public double breakthroughChance = 0.2;
        public double breakthroughMood = 50.0;
        /**
         * Max EP 10000 gives 500, raised to 2000; max EP 2000000 gives 100000, cut to 50000. The
         * share alone decides the gain only between 40000 and 1000000 max EP.
         */
        @Comment("Breakthrough rewards: max EP share gained (at least breakthroughEpFlat, at most breakthroughEpCap) and mastery share of a random skill.")
        public double breakthroughEpShare = 0.05;
        public double breakthroughEpFlat = 2000.0;
        public double breakthroughEpCap = 50000.0;
        public double breakthroughMastery = 0.15;
        /**
         * For an evolution needing 10000 EP, the ogre must already hold 7500.
         */
        @Comment("Breakthrough: chance a named ogre close to its next evolution reaches the EP it needs, and how close (share of the threshold) it must already be.")
        public double breakthroughOgreChance = 0.35;
        public double breakthroughOgreShare = 0.75;
        /**
         * 60 ticks is three seconds.
         */
        @Comment("Ticks between two spoken lines from the same subordinate.")
        public int lineCooldownTicks = 60;
    }

    /**
     * Player-to-subordinate romance: chances, effects, wedding rules and spouse perks.
     */
    public static class Romance extends ManasSubConfig {
        @Comment("Turn player and subordinate romance (Ask Out, Kiss, Dates, Proposals, Weddings, Break Ups) on or off.")
        public boolean enabled = true;
        @Comment("How many subordinates one player may be engaged or married to at once.")
        public int maxSpouses = 1;
        /**
         * At affection 100, 50 above the Close Friend line, the chance is 0.5 + 0.4 × 50 / 100 =
         * 0.7.
         */
        @Comment("Ask Out (Crush and Close Friend or better): success chance, chance added per 100 affection above the Close Friend line, then affection/mood on success and on failure.")
        public double askOutChance = 0.5;
        public double askOutAffectionWeight = 0.4;
        public double askOutAffection = 6.0;
        public double askOutMood = 12.0;
        public double askOutFailAffection = -3.0;
        public double askOutFailMood = -8.0;
        /**
         * Expected affection per kiss is 0.75 × 4 + 0.25 × (-2) = 2.5, plus 6 romance points on
         * success.
         */
        @Comment("Kiss (Dating or more): success chance, affection/mood and romance points on success, affection/mood on failure.")
        public double kissChance = 0.75;
        public double kissAffection = 4.0;
        public double kissMood = 8.0;
        public double kissRomance = 6.0;
        public double kissFailAffection = -2.0;
        public double kissFailMood = -4.0;
        /**
         * A failed date costs only mood, with no affection loss.
         */
        @Comment("Spend Time Together (Dating or more): success chance, affection/mood and romance points on success, mood on failure.")
        public double dateChance = 0.85;
        public double dateAffection = 4.0;
        public double dateMood = 12.0;
        public double dateRomance = 4.0;
        public double dateFailMood = -3.0;
        @Comment("Propose (Dating and Devoted, Engagement Ring in hand): success chance, affection/mood on success and on failure.")
        public double proposeChance = 0.6;
        public double proposeAffection = 10.0;
        public double proposeMood = 20.0;
        public double proposeFailAffection = -4.0;
        public double proposeFailMood = -10.0;
        /**
         * The 45 respect is well above the default owner respect of 25; a Shy subordinate's chance
         * drops to 0.6 - 0.1 = 0.5 but a yes gives 10 + 8 = 18 affection.
         */
        @Comment("Proud subordinates refuse a proposal until their respect reaches this; Shy ones get this chance added (negative is harder) and this extra affection when they say yes.")
        public double proudProposeRespect = 45.0;
        public double shyProposeChance = -0.1;
        public double shyProposeAffection = 8.0;
        /**
         * 12000 ticks is half a day.
         */
        @Comment("Ticks an engagement must last before the wedding can be held, and the affection/mood the wedding gives.")
        public int weddingDelayTicks = 12000;
        public double weddingAffection = 10.0;
        public double weddingMood = 30.0;
        @Comment("Mood every fellow subordinate within weddingGuestRange blocks gains from attending a wedding.")
        public double weddingGuestMood = 10.0;
        public double weddingGuestRange = 24.0;
        @Comment("Whether the wedding is announced to every online member of the owner's nation.")
        public boolean weddingBroadcast = true;
        @Comment("Whether getting married grants the Spouse title.")
        public boolean spouseTitle = true;
        /**
         * A divorce costs more on every count than a break up: -50 against -30 affection, -45
         * against -30 mood, and 0.75 against 0.45 grief.
         */
        @Comment("Break Up while dating or engaged: affection, mood and grief severity.")
        public double breakUpAffection = -30.0;
        public double breakUpMood = -30.0;
        public double breakUpGriefSeverity = 0.45;
        @Comment("Divorce (Break Up while married): affection, mood and grief severity.")
        public double divorceAffection = -50.0;
        public double divorceMood = -45.0;
        public double divorceGriefSeverity = 0.75;
        /**
         * Severity 0.75 for a witness compares with 0.45 when the partner only hears of it through
         * gossip.
         */
        @Comment("Cheating: flirting, kissing or dating someone else while a partner is within cheatWitnessRange gives them Jealous at this severity and costs this affection.")
        public double cheatJealousSeverity = 0.75;
        public double cheatAffection = -8.0;
        public double cheatWitnessRange = 24.0;
        @Comment("Cheating: chance an absent partner still hears about it, and the Jealous severity it gives.")
        public double cheatGossipChance = 0.35;
        public double cheatGossipSeverity = 0.45;
        /**
         * A spouse's bonus of 18 is more than twice the 8 of a dating or engaged partner.
         */
        @Comment("Baseline mood while the owner is within spouseNearRange blocks, for a spouse and for a partner who is dating or engaged.")
        public double spouseNearRange = 24.0;
        public double spouseNearMood = 18.0;
        public double datingNearMood = 8.0;
        @Comment("Learning speed share a spouse gains while the owner is within spouseNearRange.")
        public double spouseNearLearning = 0.3;
        /**
         * 24000 ticks is one day between warps.
         */
        @Comment("Teleport to your spouse with the Engagement Ring (or /sublife spouse): turn on or off, and ticks between two uses.")
        public boolean spouseWarpEnabled = true;
        public int spouseWarpCooldownTicks = 24000;
        /**
         * With the defaults, following happens only between 12 and 48 blocks away, so a spouse
         * beyond 48 blocks stays put.
         */
        @Comment("Spouses walk back to the owner when further than spouseFollowRange (and closer than spouseFollowMaxRange) and not working a job.")
        public boolean spouseFollows = true;
        public double spouseFollowRange = 12.0;
        public double spouseFollowMaxRange = 48.0;
        @Comment("Spouses within spouseGuardRange blocks attack whoever hurts the owner.")
        public boolean spouseGuards = true;
        public double spouseGuardRange = 32.0;
    }

    /**
     * Friendships, rivalries and romance between subordinates.
     */
    public static class Social extends ManasSubConfig {
        @Comment("Turn subordinate to subordinate friendships and rivalries on or off.")
        public boolean enabled = true;
        /**
         * 600 ticks is thirty seconds, and at most four nearby peers are weighed per pass.
         */
        @Comment("Ticks between two social passes for each humanoid subordinate, blocks within which fellow subordinates count, and how many of the nearest are considered per pass.")
        public int intervalTicks = 600;
        public double range = 8.0;
        public int maxPeers = 4;
        @Comment("Most fellow subordinates one subordinate keeps a bond with; the weakest non-family bonds are forgotten past this.")
        public int maxBonds = 12;
        /**
         * Rivalry drains a little slower than friendship builds, 1.2 against 1.5 per pass.
         */
        @Comment("Affection gained per pass by a compatible pair (scaled by compatibility), and lost per pass by an incompatible one.")
        public double affectionRate = 1.5;
        public double rivalryRate = 1.2;
        /**
         * Same species plus both Social plus one shared trait gives 0.15 + 0.15 + 0.1 = 0.4; one
         * clashing trait alone pulls the score down by 0.25.
         */
        @Comment("Compatibility: random swing per pass, bonus for the same species, per shared trait, per clashing trait, when both are Social, and when either is a Loner.")
        public double compatibilityJitter = 0.15;
        public double sameSpecies = 0.15;
        public double sharedTrait = 0.1;
        public double clashingTrait = -0.25;
        public double bothSocial = 0.15;
        public double loner = -0.15;
        /**
         * Sits between the Wary (-50) and Acquaintance (-10) lines of the bond stages.
         */
        @Comment("Affection at or below which two subordinates count as rivals.")
        public double rivalAffection = -30.0;
        @Comment("Turn subordinate to subordinate romance (crushes, partners and marriages) on or off.")
        public boolean romanceEnabled = true;
        /**
         * At the base rate of 4, romance points reach partnerRomance 60 after 15 passes, 9000
         * ticks or seven and a half minutes.
         */
        @Comment("Affection both must feel and compatibility needed before romance points build, and the points added per pass (Romantic and Flirtatious build faster).")
        public double crushAffection = 45.0;
        public double romanceCompatibility = 0.05;
        public double romanceRate = 4.0;
        @Comment("Affection and romance points a mutual crush needs before the pair asks to become partners.")
        public double partnerAffection = 70.0;
        public double partnerRomance = 60.0;
        /**
         * 72000 ticks is three days as partners.
         */
        @Comment("Affection partners need, and ticks they must have been partners, before they ask to marry.")
        public double marryAffection = 85.0;
        public int marryDelayTicks = 72000;
        @Comment("Whether pairs need the owner's approval to become partners and to marry; without it they simply do.")
        public boolean needsPermission = true;
        /**
         * A request waits one day, reminders come every five minutes, and a denied pair waits two
         * days before asking again.
         */
        @Comment("Ticks a request waits for an answer, ticks between two reminders, ticks before a denied pair asks again, and the mood a denial costs them.")
        public int pendingTicks = 24000;
        public int promptCooldownTicks = 6000;
        public int denyCooldownTicks = 48000;
        public double denyMood = -10.0;
        @Comment("Baseline mood while a subordinate's partner is within partnerNearRange blocks.")
        public double partnerNearMood = 6.0;
        public double partnerNearRange = 16.0;
    }

    /**
     * Births, player children and adoption.
     */
    public static class Family extends ManasSubConfig {
        @Comment("Turn children (births, the player's family and adoption) on or off.")
        public boolean childrenEnabled = true;
        /**
         * 72000 ticks is three days between births.
         */
        @Comment("Married ogre couples fall in love on their own (no ogre food needed) once every ogreBirthIntervalTicks while near each other. Ogre food still works as before.")
        public boolean ogreMarriedBreeding = true;
        public int ogreBirthIntervalTicks = 72000;
        /**
         * A player couple waits three days between children, and a newborn ogre grows up in one
         * day.
         */
        @Comment("Ticks between two children for a player and an ogre spouse, and ticks a newborn ogre takes to grow up.")
        public int playerChildCooldownTicks = 72000;
        public int childGrowthTicks = 24000;
        @Comment("Whether a married player may adopt a subordinate as their and their spouse's child, and how many ticks after it first joined a subordinate can still be adopted (0 = any time).")
        public boolean adoptEnabled = true;
        public int adoptWindowTicks = 72000;
        /**
         * On average every second adopted child gains one trait.
         */
        @Comment("Chance an adopted child picks up one trait from its new parent.")
        public double adoptTraitChance = 0.5;
        /**
         * Weights are integers added to the roll weights used for personalities and traits.
         */
        @Comment("Extra roll weight a born child gets toward each parent's personality and toward each parent's traits.")
        public int inheritPersonalityWeight = 30;
        public int inheritTraitWeight = 25;
    }

    /**
     * How rumours spread, fade and change what listeners feel.
     */
    public static class Gossip extends ManasSubConfig {
        @Comment("Turn gossip between subordinates on or off.")
        public boolean enabled = true;
        @Comment("Chance a subordinate passes one rumour on each time it socializes (Social, Cheerful, Flirtatious and Scheming spread more; Loners, Shy and Stoic less; rivals half as much).")
        public double shareChance = 0.35;
        @Comment("Blocks within which fellow subordinates witness something worth gossiping about.")
        public double witnessRange = 16.0;
        /**
         * 48000 ticks is two days.
         */
        @Comment("Rumours one subordinate keeps, ticks a rumour stays fresh, and how many times it can be passed on.")
        public int maxRumours = 6;
        public int lifetimeTicks = 48000;
        public int maxHops = 3;
        /**
         * After the three allowed retellings an effect keeps 0.8 × 0.8 × 0.8 = 0.512 of its size,
         * so grief severity 0.3 falls to about 0.15.
         */
        @Comment("Share of a rumour's effect left after each retelling.")
        public double hopFalloff = 0.8;
        /**
         * A Scheming teller twists ten times as often as anyone else, 0.5 against 0.05.
         */
        @Comment("Chance a Scheming subordinate twists a rumour when passing it on, and the chance anyone else does.")
        public double twistScheming = 0.5;
        public double twistChance = 0.05;
        /**
         * Harshness to a friend costs three times as much as to anyone else.
         */
        @Comment("Affection toward the owner lost on hearing the owner cheated, and on hearing the owner was harsh to someone (more if it was a friend).")
        public double cheatAffection = -2.0;
        public double harshAffection = -1.0;
        public double harshFriendAffection = -3.0;
        @Comment("Affection toward the owner gained on hearing of a generous gift, and mood lost by the envious.")
        public double giftAffection = 0.5;
        public double envyMood = -2.0;
        @Comment("Chance and Jealous severity when a jealous-prone subordinate hears about someone else being spoiled or favoured.")
        public double jealousChance = 0.25;
        public double jealousSeverity = 0.25;
        @Comment("Grieving severity on hearing a friend died, and mood lost on hearing anyone died.")
        public double griefSeverity = 0.3;
        public double deathMood = -4.0;
        @Comment("Content severity and mood gained on hearing of a wedding, and on hearing of a birth.")
        public double weddingContent = 0.3;
        public double weddingMood = 4.0;
        public double birthContent = 0.2;
        public double birthMood = 4.0;
        @Comment("Mood lost on hearing someone deserted, and affection a disgruntled or scheming listener loses toward the owner.")
        public double desertMood = -3.0;
        public double desertAffection = -2.0;
    }

    /**
     * Memory slots, fading and the events that create memories.
     */
    public static class Memories extends ManasSubConfig {
        @Comment("Turn memories on or off.")
        public boolean enabled = true;
        @Comment("Memories one subordinate keeps; past this the least important (after fading) is forgotten.")
        public int maxMemories = 8;
        /**
         * 168000 ticks is seven days; after fourteen days a memory keeps a quarter of its
         * importance.
         */
        @Comment("Ticks for a memory's importance to halve.")
        public int halfLifeTicks = 168000;
        @Comment("Chance a talk reply also mentions a fitting memory.")
        public double lineChance = 0.3;
        /**
         * With 20 max health the threshold is 8 health.
         */
        @Comment("Health share at or below which a subordinate counts the owner's kill of its attacker as saving its life.")
        public double savedHealthShare = 0.4;
        @Comment("Blocks within which subordinates remember fighting a boss that died.")
        public double bossRange = 32.0;
    }

    /**
     * Requests that subordinates make of their owner, with timings and rewards.
     */
    public static class Requests extends ManasSubConfig {
        @Comment("Turn subordinate requests on or off.")
        public boolean enabled = true;
        /**
         * A 0.04 chance per one-minute roll averages one request per 25 rolls, about 25 minutes of
         * eligible time.
         */
        @Comment("Ticks between two request rolls for each subordinate, and the chance per roll.")
        public int checkTicks = 1200;
        public double chance = 0.04;
        @Comment("Blocks the owner must be within for a request to be made, and the lowest mood that still asks.")
        public double offerRange = 32.0;
        public double minMood = -40.0;
        /**
         * Two minutes to answer, one day to fulfil and one day of rest.
         */
        @Comment("Ticks the owner has to answer, ticks to fulfil an accepted request, and ticks a subordinate rests for a rest request.")
        public int answerTicks = 2400;
        public int durationTicks = 24000;
        public int restTicks = 24000;
        /**
         * A subordinate waits two days before asking again, and an owner gets at most one request
         * per ten minutes.
         */
        @Comment("Ticks before the same subordinate asks again, and ticks between two requests to the same owner.")
        public int cooldownTicks = 48000;
        public int ownerCooldownTicks = 12000;
        @Comment("Blocks the owner must be within when a subordinate reaches the place it asked to visit.")
        public double visitRange = 24.0;
        /**
         * Fulfilling pays far more than declining costs: 10 affection against -2, and 20 mood
         * against -5.
         */
        @Comment("Affection, respect and mood gained when a request is fulfilled, and the Content severity it gives.")
        public double completeAffection = 10.0;
        public double completeRespect = 3.0;
        public double completeMood = 20.0;
        public double completeContent = 0.4;
        @Comment("Affection and mood lost when a request is declined or left unanswered.")
        public double declineAffection = -2.0;
        public double declineMood = -5.0;
        /**
         * Letting an accepted request run out costs twice as much as declining it.
         */
        @Comment("Affection and mood lost when an accepted request runs out of time.")
        public double expireAffection = -4.0;
        public double expireMood = -8.0;
    }
}
