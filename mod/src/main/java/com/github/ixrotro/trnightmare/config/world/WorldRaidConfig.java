/*
 * Holds the tuning values for both world raid events as public fields with defaults, each carrying
 * @Comment text for its config entry. getFileName gives the name this ManasConfig is stored under.
 * get() fetches the registered instance from ConfigRegistry, so callers should read current values
 * through it rather than construct their own. Fields fall into scheduler, Calamity raid, shared
 * tier scaling, siege, reward and Calamity Night groups. Nothing here checks ranges, or that a min
 * stays below its paired max.
 */
package com.github.ixrotro.trnightmare.config.world;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.List;

/**
 * Shared scheduler and tuning for both world raid events (Calamity raids and Calamity Nights).
 */
public class WorldRaidConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/world/world_raids";
    }

    /**
     * The lookup key is this class, so the registry hands back the instance registered for it.
     */
    public static WorldRaidConfig get() {
        return ConfigRegistry.getConfig(WorldRaidConfig.class);
    }

    // ---------- scheduler ----------

    @Comment("Master switch for server-wide world raid events (Calamity raids and Calamity Nights). " +
            "Admin commands still work while the scheduler is off.")
    public boolean enabled = true;

    /**
     * Separate from calamityNightsEnabled, so either event can be turned off on its own while
     * enabled stays on.
     */
    @Comment("Whether the scheduler may start Calamity raids on its own.")
    public boolean calamityRaidsEnabled = true;

    @Comment("Whether the scheduler may start Calamity Nights on its own.")
    public boolean calamityNightsEnabled = true;

    /**
     * Each faction flag pairs by name with a weight below, for example orcEnabled with orcWeight.
     */
    @Comment("Whether the Orc Disaster horde can be rolled by the scheduler.")
    public boolean orcEnabled = true;

    @Comment("Whether the Daemon incursion can be rolled by the scheduler.")
    public boolean daemonEnabled = true;

    @Comment("Whether the Holy crusade can be rolled by the scheduler.")
    public boolean holyEnabled = true;

    @Comment("Whether Calamity beasts can be rolled by the scheduler.")
    public boolean calamityEnabled = true;

    /**
     * The defaults 30, 25, 25 and 20 sum to 100. Read as relative weights, Orc gets 30 of 100 with
     * all four on. With Holy off it gets 30 of 75, which is 40%.
     */
    @Comment("Roll weight of the Orc Disaster horde.")
    public int orcWeight = 30;

    @Comment("Roll weight of the Daemon incursion.")
    public int daemonWeight = 25;

    @Comment("Roll weight of the Holy crusade.")
    public int holyWeight = 25;

    @Comment("Roll weight of Calamity beasts.")
    public int calamityWeight = 20;

    /**
     * The default 3 keeps tiers 1 and 2 free of scheduled Calamity beast raids even while
     * calamityEnabled is on.
     */
    @Comment("Lowest tier at which the scheduler may send a Calamity beast raid (admin commands ignore this).")
    public int calamityBeastMinTier = 3;

    /**
     * The default 1 means an empty server rolls nothing.
     */
    @Comment("Fewest players that must be online for the scheduler to roll an event.")
    public int minOnlinePlayers = 1;

    /**
     * A fraction from 0 to 1, not a percent: 0.12 is a 12% chance each day.
     */
    @Comment("Chance, rolled once per in-game day, that a Calamity raid starts.")
    public double calamityDailyChance = 0.12;

    @Comment("In-game days after a Calamity raid before another may be rolled.")
    public int calamityCooldownDays = 3;

    /**
     * Same 0 to 1 scale as calamityDailyChance, but rolled at dusk: 0.08 is 8%.
     */
    @Comment("Chance, rolled once per dusk, that a Calamity Night starts.")
    public double nightDailyChance = 0.08;

    @Comment("In-game days after a Calamity Night before another may be rolled.")
    public int nightCooldownDays = 4;

    /**
     * A namespaced dimension id in namespace:path form.
     */
    @Comment("Dimension the scheduler sends Calamity raids to.")
    public String raidDimension = "minecraft:overworld";

    /**
     * The default is built with List.of, which is immutable, so code must replace this list rather
     * than add to it in place.
     */
    @Comment("Dimensions the scheduler may cast a Calamity Night over. " +
            "Only dimensions with a day cycle make sense.")
    public List<String> nightDimensions = List.of("minecraft:overworld");

    // ---------- Calamity raid ----------

    @Comment("Seconds between the server-wide announcement and the army landing.")
    public int countdownSeconds = 300;

    /**
     * Together with maxDistance this makes a ring from 150 to 400 blocks around the chosen player.
     */
    @Comment("Nearest a scheduled landing site may be to the online player it is picked around, in blocks.")
    public int minDistance = 150;

    @Comment("Farthest a scheduled landing site may be from the online player it is picked around, in blocks.")
    public int maxDistance = 400;

    /**
     * 256 blocks is 16 chunks, wider than barRange (192) and far wider than loadRadiusChunks (3
     * chunks, 48 blocks).
     */
    @Comment("Players within this many blocks of the landing site count toward the raid's strength.")
    public int strengthRadius = 256;

    /**
     * After these 15 minutes the army marches, and marchMaxMinutes then limits the march to 20
     * more minutes.
     */
    @Comment("Minutes after landing the defenders have to slay the raid boss before the army marches.")
    public int timeLimitMinutes = 15;

    @Comment("Minutes a marching army keeps going before it withdraws.")
    public int marchMaxMinutes = 20;

    @Comment("How far a marching army looks for a nation claim before settling for the nearest player, in blocks.")
    public int marchSearchRadius = 2048;

    @Comment("Seconds before the next wave arrives even if the current one still stands.")
    public int waveTimeoutSeconds = 150;

    /**
     * Works with waveTimeoutSeconds, whichever comes first: a wave of 20 advances once 20 × 0.2 =
     * 4 or fewer remain, or after 150 seconds.
     */
    @Comment("The next wave arrives once this share of the current wave or less is still alive.")
    public double waveAdvanceFraction = 0.2;

    @Comment("Players within this many blocks of the army see the raid's boss bar.")
    public int barRange = 192;

    @Comment("Chunk radius kept loaded around a Calamity raid while it runs.")
    public int loadRadiusChunks = 3;

    // ---------- tier and scaling (shared by both events) ----------

    @Comment("Max EP of the strongest nearby player needed for tiers 1 to 5, in order.")
    public List<? extends Number> tierEpThresholds = List.of(0, 50_000, 250_000, 1_000_000, 4_000_000);

    /**
     * With 3, six extra players add two tiers; 0 turns the bonus off.
     */
    @Comment("Every this many extra players nearby raises the tier by one (0 disables).")
    public int playersPerTierBonus = 3;

    /**
     * Per the text, the multiplier is 1 + 0.35 × (players − 1). Four players give 2.05, and seven
     * would give 3.1, which maxCountMultiplier holds at 3.0.
     */
    @Comment("Extra raiders per wave for every player beyond the first, as a share of the wave (0.35 = +35%).")
    public double countPerExtraPlayer = 0.35;

    @Comment("Cap on the player-count multiplier for wave sizes.")
    public double maxCountMultiplier = 3.0;

    /**
     * At tier 5, four tiers above 1 add 0.2 × 4 = 80% health, and damagePerTier adds 0.15 × 4 =
     * 60% damage.
     */
    @Comment("Max health added to raiders per tier above 1, as a share of their base health.")
    public double healthPerTier = 0.2;

    @Comment("Attack damage added to raiders per tier above 1, as a share of their base damage.")
    public double damagePerTier = 0.15;

    /**
     * Centred on tier 3: with 0.3, tier 1 gets 1 − 0.6 = 0.4 of base health and tier 5 gets 1.6. A
     * value of 0.5 or more brings tier 1 to zero or below.
     */
    @Comment("Raid boss max health change per tier away from tier 3, as a share of its base health " +
            "(tier 1 = 1 - 2x, tier 5 = 1 + 2x).")
    public double bossHealthPerTier = 0.3;

    // ---------- defenders and siege ----------

    @Comment("Whether raiders break blocks, set fires and blast walls on their way to their targets.")
    public boolean griefing = true;

    @Comment("Whether raider destruction obeys the mobGriefing gamerule.")
    public boolean respectMobGriefingGamerule = true;

    @Comment("Whether raiders spare FTB Chunks claims that are not nation claims.")
    public boolean respectFtbClaims = true;

    /**
     * Obsidian at 50 is above the default 25, so raiders leave it standing, while an iron block at
     * 5 can still be broken.
     */
    @Comment("Raiders never break blocks harder than this (stone 1.5, iron block 5, obsidian 50).")
    public double maxBlockHardness = 25.0;

    /**
     * A budget shared by every raider of one event, not one each.
     */
    @Comment("Block hits all raiders of one event may land per second.")
    public int blockHitsPerSecond = 8;

    /**
     * Stone at 1.5 needs 1 + 1.5 × 2 = 4 hits, and an iron block at 5 needs 11.
     */
    @Comment("Hits a block needs before it breaks: 1 + hardness x this value.")
    public double hitsPerHardness = 2.0;

    /**
     * At tier 5 a hit counts as 1 + 0.25 × 4 = 2, so the iron block's 11 hit points fall after 6
     * actual hits.
     */
    @Comment("Extra digging power per tier above 1 (a hit counts as 1 + this x (tier - 1)).")
    public double digPowerPerTier = 0.25;

    @Comment("Whether broken blocks drop as items. Container contents always drop.")
    public boolean dropBrokenBlocks = true;

    @Comment("Whether raiders of burning factions set fires.")
    public boolean fires = true;

    @Comment("Seconds between fire attempts for each burning raider.")
    public int fireIntervalSeconds = 8;

    @Comment("Whether siege raiders (bosses and siege captains) blast through walls.")
    public boolean explosions = true;

    /**
     * 3 is three quarters of the power of TNT.
     */
    @Comment("Power of raider blasts (TNT is 4).")
    public double explosionPower = 3.0;

    @Comment("Seconds between blasts for each siege raider.")
    public int explosionIntervalSeconds = 15;

    @Comment("Whether active nation Ward Pylon domes soak up raider block damage instead of the blocks.")
    public boolean wardPylonsAbsorb = true;

    // ---------- reward ----------

    @Comment("Multiplier on all world raid reward rolls.")
    public double rewardMultiplier = 1.0;

    /**
     * 0.02 is 2%: out of a total contribution of 1000, a player needs at least 20.
     */
    @Comment("Smallest share of the total contribution a player needs to claim Calamity raid spoils.")
    public double minContributionShare = 0.02;

    // ---------- Calamity Night ----------

    @Comment("Multiplier on Calamity Night reward rolls.")
    public double nightRewardMultiplier = 0.5;

    @Comment("Seconds between raider waves around each player during a Calamity Night.")
    public int nightWaveIntervalSeconds = 90;

    /**
     * With nightRaidersPerTier at 1, tier 5 sends 3 + 4 = 7 raiders per player per wave, under the
     * 12 allowed alive at once.
     */
    @Comment("Raiders sent at each player per Calamity Night wave, before the tier bonus.")
    public int nightBaseRaidersPerPlayer = 3;

    @Comment("Extra raiders per Calamity Night wave for every tier above 1.")
    public int nightRaidersPerTier = 1;

    @Comment("Most living Calamity Night raiders hunting one player at once.")
    public int nightMaxAlivePerPlayer = 12;

    /**
     * With nightSpawnMaxDistance this gives a 24 to 40 block ring around each player.
     */
    @Comment("Nearest a Calamity Night raider spawns to its player, in blocks.")
    public int nightSpawnMinDistance = 24;

    @Comment("Farthest a Calamity Night raider spawns from its player, in blocks.")
    public int nightSpawnMaxDistance = 40;

    @Comment("Lowest tier at which a captain comes for each player at midnight.")
    public int nightCaptainsFromTier = 3;

    @Comment("Max health added to hostile mobs during a Calamity Night, as a share of base health, " +
            "before the tier bonus.")
    public double nightMobHealthBonus = 0.5;

    @Comment("Attack damage added to hostile mobs during a Calamity Night, as a share of base damage, " +
            "before the tier bonus.")
    public double nightMobDamageBonus = 0.3;

    @Comment("Flat armor added to hostile mobs during a Calamity Night, before the tier bonus.")
    public double nightMobArmorBonus = 4.0;

    @Comment("Movement speed added to hostile mobs during a Calamity Night, as a share of base speed.")
    public double nightMobSpeedBonus = 0.1;

    /**
     * Per the text, each bonus is scaled by 1 + 0.25 × (tier − 1). Tier 5 doubles them: health
     * +100% and armor +8.
     */
    @Comment("Extra share of every Calamity Night mob bonus per tier above 1 (0.25 = tier 5 gives double).")
    public double nightBonusPerTier = 0.25;

    @Comment("Whether players are kept from sleeping through a Calamity Night.")
    public boolean nightBlocksSleep = true;
}
