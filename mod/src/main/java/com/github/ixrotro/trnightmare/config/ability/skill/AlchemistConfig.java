/*
 * Holds the tunable values for the Alchemist skill as public fields whose initialisers are the
 * defaults, grouped into the radial menu, terrain rules, shortfall pricing, material strength and
 * each family of transmutations. Callers read values through get(), which asks ManasCore's
 * ConfigRegistry for the registered instance. When the registry returns null, get() hands back one
 * lazily built instance that carries only these defaults. Units differ between fields: some are
 * game ticks (20 per second), some are whole seconds as int, cooldowns are double seconds, and
 * costs are Magicule amounts, so anyone changing a value should keep its unit.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class AlchemistConfig extends ManasConfig {
    // Fallback so callers never see null.
    private static final class Fallback {
        /**
         * Under the holder idiom the JVM initialises this nested class, and so constructs the
         * default instance, only the first time get() falls back. That one object is then shared
         * by every later fallback, and because its fields are public and mutable, a write to it is
         * seen by all of those callers.
         */
        private static final AlchemistConfig INSTANCE = new AlchemistConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/alchemist";
    }

    /**
     * Looks the instance up on every call instead of caching it, so if the registry later holds a
     * different object, the next read picks it up; only a null lookup leads to the shared Fallback
     * instance.
     */
    public static AlchemistConfig get() {
        AlchemistConfig config = ConfigRegistry.getConfig(AlchemistConfig.class);
        return config == null ? Fallback.INSTANCE : config;
    }

    /**
     * The underscores only group digits, so 50_000.0 is fifty thousand.
     */
    @Comment("Magicules needed to acquire Alchemist.")
    public double magiculeAcquirement = 50_000.0;

    // ----- The radial menu and the Gate of Truth ---------------------------------------

    @Comment("Ticks the skill key must be held before the radial menu opens. A shorter press casts the armed transmutation.")
    public int radialHoldTicks = 5;
    /**
     * At 20 ticks per second the default 16 ticks is 0.8 seconds, and radialHoldTicks above is
     * 0.25 seconds; multiplied by the 0.5 inscriptionChantMultiplier further down, the chant would
     * be 8 ticks.
     */
    @Comment("Ticks of chanting over the transmutation circle before a cast fires (before the Gate of Truth).")
    public int chantTicks = 16;
    /**
     * The default 4 ticks is 0.2 seconds, a quarter of the 16-tick chant.
     */
    @Comment("Ticks between the clap and the cast once the Gate of Truth is open.")
    public int gateCastTicks = 4;
    /**
     * As a multiplier, 0.7 turns the 4-second Spike Line cooldown into 2.8 seconds and the
     * 50-second Mass Transmutation cooldown into 35 seconds.
     */
    @Comment("Cooldown multiplier once the Gate of Truth is open (0.7 = 30% shorter).")
    public double gateCooldownMultiplier = 0.7;
    /**
     * 0.8 takes 20% off a cost, so a 600-Magicule Spike Line falls to 480; a value above 1 would
     * raise costs instead.
     */
    @Comment("Magicule cost multiplier once Alchemist is mastered.")
    public double masteredCostMultiplier = 0.8;

    // ----- Terrain rules ----------------------------------------------------------------

    @Comment("Allow real terrain reshaping. When false, constructs form from nothing at a higher Magicule cost.")
    public boolean terrainEnabled = true;
    /**
     * At 2.5, a 700-Magicule Wall formed from nothing would come to 1,750 Magicules.
     */
    @Comment("Magicule multiplier for constructs formed from nothing (terrain disabled or no usable ground).")
    public double fromNothingCostMultiplier = 2.5;
    /**
     * Held as a registry-id string rather than a block object, and nothing in this class checks
     * it; the same holds for bridgeBlock and bridgeSlab.
     */
    @Comment("Block used for constructs formed from nothing.")
    public String fromNothingBlock = "minecraft:stone";
    /**
     * This and touchBlockEntities both default to false, so a server must opt in to either one.
     */
    @Comment("Allow transmutation to move fluid source blocks.")
    public boolean touchFluidSources = false;
    @Comment("Allow transmutation to move blocks that hold block entities (chests, furnaces...). Strongly discouraged.")
    public boolean touchBlockEntities = false;
    /**
     * Defaults to false, so the mobGriefing rule plays no part unless a server turns this on.
     */
    @Comment("Require the mobGriefing game rule for terrain transmutation.")
    public boolean respectMobGriefing = false;
    /**
     * Added to the lift, so with the default pillarHeight of 5 a column spans 5 + 2 = 7 blocks of
     * depth.
     */
    @Comment("Extra blocks of depth pulled under a lifted column, so the hollow stays underground.")
    public int liftDepthPadding = 2;
    /**
     * 600 seconds is ten minutes, or 12,000 ticks.
     */
    @Comment("Seconds a recently exploded or transmuted block stays in the change log for Rebuild Terrain.")
    public int changeLogSeconds = 600;

    // ----- Missing-material shortfall ---------------------------------------------------

    @Comment("Magicules paid per missing material unit (an ingot, a block...), before the fallback rate.")
    public double missingMaterialMagicules = 150.0;
    /**
     * Applied on top of missingMaterialMagicules: two missing ingots cost 2 × 150 = 300, and the
     * 1.5 rate makes that 450.
     */
    @Comment("Rate applied to Magicules paid instead of missing materials (1.5 = 50% worse).")
    public double missingMaterialRate = 1.5;

    // ----- Material strength ------------------------------------------------------------

    @Comment("Construct damage multiplier per point of block hardness of the source material.")
    public double hardnessDamagePerPoint = 0.25;
    /**
     * Clamps the product of hardness and hardnessDamagePerPoint from below: a hardness of 0.5
     * gives 0.125, which is raised to 0.6.
     */
    @Comment("Lowest construct damage multiplier from material (soft blocks like dirt).")
    public double hardnessDamageMin = 0.6;
    /**
     * Keep this at or above hardnessDamageMin. At 0.25 per point the cap is reached at hardness
     * 12, and obsidian's hardness of 50 would give 12.5 before being cut to 3.0.
     */
    @Comment("Highest construct damage multiplier from material (obsidian and harder).")
    public double hardnessDamageMax = 3.0;

    // ----- Solid Circle values ----------------------------------------------------------

    @Comment("Spike Line: reach in blocks.")
    public double spikeRange = 14.0;
    /**
     * Across the 0.6 to 3.0 material range, the 40 base damage spans 24 to 120.
     */
    @Comment("Spike Line: Earth damage per spike before material scaling.")
    public double spikeDamage = 40.0;
    @Comment("Spike Line: tallest spike in blocks.")
    public int spikeHeight = 3;
    @Comment("Spike Line: upward knock on hit.")
    public double spikeKnockUp = 0.9;
    @Comment("Spike Line: Magicules per cast.")
    public double spikeMagicules = 600.0;
    @Comment("Spike Line: cooldown in seconds.")
    public double spikeCooldownSeconds = 4.0;
    /**
     * Whole seconds as int, unlike the double cooldowns; 8 seconds is 160 ticks.
     */
    @Comment("Spike Line: seconds before the spikes crumble back.")
    public int spikeDurationSeconds = 8;
    @Comment("Pillar Launch: reach in blocks.")
    public double pillarRange = 24.0;
    @Comment("Pillar Launch: column lift in blocks.")
    public int pillarHeight = 5;
    /**
     * A speed, not a count of blocks like pillarHeight above.
     */
    @Comment("Pillar Launch: upward launch speed.")
    public double pillarLaunch = 1.6;
    @Comment("Pillar Launch: Earth damage to a launched target.")
    public double pillarDamage = 20.0;
    @Comment("Pillar Launch: Magicules per cast.")
    public double pillarMagicules = 800.0;
    @Comment("Pillar Launch: cooldown in seconds.")
    public double pillarCooldownSeconds = 6.0;
    /**
     * Longer than the 6-second cooldown, so by these defaults a second pillar can be cast before
     * the first sinks.
     */
    @Comment("Pillar Launch: seconds before the pillar sinks back.")
    public int pillarDurationSeconds = 10;

    /**
     * A 5 × 4 wall has 20 blocks; at wallBlockHits of 2 that is 40 hits to clear the whole face.
     */
    @Comment("Wall: width in blocks.")
    public int wallWidth = 5;
    @Comment("Wall: height in blocks.")
    public int wallHeight = 4;
    @Comment("Wall: distance in front of you in blocks.")
    public double wallDistance = 3.0;
    @Comment("Wall: hits needed to break one wall block.")
    public int wallBlockHits = 2;
    @Comment("Wall: Magicules per cast.")
    public double wallMagicules = 700.0;
    @Comment("Wall: cooldown in seconds.")
    public double wallCooldownSeconds = 8.0;
    @Comment("Wall: seconds before the wall crumbles back.")
    public int wallDurationSeconds = 15;

    @Comment("Cage: reach in blocks.")
    public double cageRange = 16.0;
    @Comment("Cage: hits needed to break one cage block.")
    public int cageBlockHits = 2;
    /**
     * With cageBlockHits at 2 and this at 5, an unmastered player needs 5 hits per block where
     * others need 2.
     */
    @Comment("Cage: hits a player needs to break one cage block at no mastery. Never lower than cageBlockHits.")
    public int cageEscapeHits = 5;
    /**
     * Added to cageEscapeHits, so at full mastery a player needs 5 + 5 = 10 hits per cage block.
     */
    @Comment("Cage: extra hits a player needs per cage block once Alchemist is fully mastered (scales with mastery).")
    public int cageEscapeHitsMastery = 5;
    /**
     * At the default of 300, a creature with 250 max health does not count as strong; setting 0
     * leaves only bosses.
     */
    @Comment("Cage: creatures with at least this much max health count as strong and shatter the cage early. Bosses always do. 0 = only bosses.")
    public double cageStrongHealth = 300.0;
    /**
     * Double seconds, so 2.0 is 40 ticks, a third of the 6-second cageDurationSeconds.
     */
    @Comment("Cage: seconds a boss or strong creature stays held before it shatters the cage.")
    public double cageShatterSeconds = 2.0;
    @Comment("Cage: Magicules per cast.")
    public double cageMagicules = 1200.0;
    @Comment("Cage: cooldown in seconds.")
    public double cageCooldownSeconds = 14.0;
    @Comment("Cage: seconds before the cage crumbles back.")
    public int cageDurationSeconds = 6;

    @Comment("Pit: reach in blocks.")
    public double pitRange = 16.0;
    @Comment("Pit: depth in blocks.")
    public int pitDepth = 4;
    /**
     * A radius r gives a square with a side of 2r + 1, so radius 2 would be 5x5; at radius 1 and
     * depth 4 a pit spans 3 × 3 × 4 = 36 blocks.
     */
    @Comment("Pit: radius in blocks (1 = 3x3).")
    public int pitRadius = 1;
    @Comment("Pit: Magicules per cast.")
    public double pitMagicules = 900.0;
    @Comment("Pit: cooldown in seconds.")
    public double pitCooldownSeconds = 10.0;
    @Comment("Pit: seconds before the pit closes.")
    public int pitDurationSeconds = 6;

    @Comment("Bridge/Stairs: most blocks per walkway.")
    public int bridgeLength = 16;
    @Comment("Bridge/Stairs: walkways stay forever. When false they crumble after bridgeDurationSeconds.")
    public boolean bridgePermanent = true;
    /**
     * Whole seconds as int: 60 seconds is 1,200 ticks.
     */
    @Comment("Bridge/Stairs: seconds before a temporary walkway crumbles.")
    public int bridgeDurationSeconds = 60;
    @Comment("Bridge/Stairs: walkways may cover fluid source blocks.")
    public boolean bridgeOverFluids = true;
    @Comment("Bridge/Stairs: full block used for the walkway.")
    public String bridgeBlock = "minecraft:stone_bricks";
    @Comment("Bridge/Stairs: slab used for half steps.")
    public String bridgeSlab = "minecraft:stone_brick_slab";
    /**
     * A full 16-block walkway costs 200 Magicules plus 16 stone-like blocks.
     */
    @Comment("Bridge/Stairs: Magicules per cast, on top of one stone-like block per walkway block.")
    public double bridgeMagicules = 200.0;
    @Comment("Bridge/Stairs: cooldown in seconds.")
    public double bridgeCooldownSeconds = 3.0;

    // ----- Iron Arm values --------------------------------------------------------------

    @Comment("Arm Blade: bonus attack damage while the blade is out and the main hand is empty.")
    public double armBladeDamage = 12.0;
    @Comment("Arm Blade: bonus reach in blocks.")
    public double armBladeReach = 1.5;
    /**
     * A whole number of ingots, held as int like spearIron and ironFistIron.
     */
    @Comment("Arm Blade: iron ingots used to form the blade.")
    public int armBladeIron = 2;
    @Comment("Arm Blade: cooldown in seconds after toggling.")
    public double armBladeCooldownSeconds = 2.0;
    @Comment("Automail Spear: thrust reach in blocks.")
    public double spearRange = 6.0;
    @Comment("Automail Spear: damage to everything in the thrust.")
    public double spearDamage = 45.0;
    @Comment("Automail Spear: iron ingots used per thrust.")
    public int spearIron = 1;
    @Comment("Automail Spear: Magicules per thrust.")
    public double spearMagicules = 500.0;
    @Comment("Automail Spear: cooldown in seconds.")
    public double spearCooldownSeconds = 5.0;
    @Comment("Iron Fist: bonus damage of the next empty-hand punch.")
    public double ironFistDamage = 60.0;
    @Comment("Iron Fist: knockback strength of the punch.")
    public double ironFistKnockback = 2.5;
    /**
     * Double seconds: 6.0 is 120 ticks.
     */
    @Comment("Iron Fist: seconds the fist stays ready.")
    public double ironFistWindowSeconds = 6.0;
    @Comment("Iron Fist: iron ingots used per fist.")
    public int ironFistIron = 1;
    @Comment("Iron Fist: Magicules per fist.")
    public double ironFistMagicules = 400.0;
    @Comment("Iron Fist: cooldown in seconds.")
    public double ironFistCooldownSeconds = 8.0;

    // ----- Toolbox values ---------------------------------------------------------------

    @Comment("Shatter Gear: reach in blocks.")
    public double shatterRange = 8.0;
    /**
     * shatterMinDamage acts as a floor: an item with 80 max durability loses 0.25 × 80 = 20, which
     * is raised to 30, while one with 1,000 loses 250.
     */
    @Comment("Shatter Gear: share of each item's max durability removed.")
    public double shatterFraction = 0.25;
    @Comment("Shatter Gear: least durability removed per item.")
    public int shatterMinDamage = 30;
    @Comment("Shatter Gear: Magicules per cast.")
    public double shatterMagicules = 1_000.0;
    @Comment("Shatter Gear: cooldown in seconds.")
    public double shatterCooldownSeconds = 12.0;
    @Comment("Unmake Construct: reach in blocks.")
    public double unmakeRange = 12.0;
    @Comment("Unmake Construct: damage to golems, dolls, summons and constructs.")
    public double unmakeDamage = 250.0;
    /**
     * Used when it beats unmakeDamage: a construct with 1,000 max health takes 350 instead of 250,
     * and below about 714 max health the flat 250 is higher.
     */
    @Comment("Unmake Construct: share of a construct's max health dealt when that is higher.")
    public double unmakeMaxHealthFraction = 0.35;
    @Comment("Unmake Construct: damage to anything that isn't a construct.")
    public double unmakeOtherDamage = 20.0;
    @Comment("Unmake Construct: Magicules per cast.")
    public double unmakeMagicules = 1_500.0;
    @Comment("Unmake Construct: cooldown in seconds.")
    public double unmakeCooldownSeconds = 15.0;
    @Comment("Disarm: reach in blocks.")
    public double disarmRange = 8.0;
    @Comment("Disarm: a disarmed player's item goes into their own inventory instead of the ground.")
    public boolean disarmPlayersToInventory = true;
    @Comment("Disarm: mobs drop their held item.")
    public boolean disarmMobsDropItem = true;
    @Comment("Disarm: Magicules per cast.")
    public double disarmMagicules = 800.0;
    @Comment("Disarm: cooldown in seconds.")
    public double disarmCooldownSeconds = 18.0;
    /**
     * At 0.25 per material, four materials take an item from zero to full durability.
     */
    @Comment("Repair Held Item: share of max durability restored per repair material.")
    public double repairPerMaterial = 0.25;
    @Comment("Repair Held Item: cooldown in seconds.")
    public double repairCooldownSeconds = 2.0;

    // ----- Restoration and maintenance values -------------------------------------------

    @Comment("Rebuild Terrain: radius in blocks around the point you look at.")
    public double rebuildRadius = 6.0;
    @Comment("Rebuild Terrain: most blocks restored per cast.")
    public int rebuildMaxBlocks = 400;
    /**
     * With no blocks carried, a full 400-block rebuild at 15 each costs up to 6,000 Magicules.
     */
    @Comment("Rebuild Terrain: Magicules per restored block when you don't carry the block.")
    public double rebuildMagiculesPerBlock = 15.0;
    @Comment("Rebuild Terrain: cooldown in seconds.")
    public double rebuildCooldownSeconds = 10.0;

    @Comment("Fortify Wall: radius in blocks around the point you look at.")
    public double fortifyRadius = 10.0;
    @Comment("Fortify Wall: seconds added to your constructs.")
    public int fortifyExtraSeconds = 10;
    /**
     * Twice the wallBlockHits and cageBlockHits defaults of 2.
     */
    @Comment("Fortify Wall: hits needed to break a fortified block. Fortified blocks also shrug off explosions.")
    public int fortifyBlockHits = 4;
    @Comment("Fortify Wall: Magicules per cast.")
    public double fortifyMagicules = 500.0;
    @Comment("Fortify Wall: cooldown in seconds.")
    public double fortifyCooldownSeconds = 10.0;

    @Comment("Refine: Magicules per refined item.")
    public double refineMagiculesPerItem = 40.0;
    /**
     * 64 matches a full stack; at 40 Magicules each, refining all of it costs 2,560.
     */
    @Comment("Refine: most items refined from the held stack per cast.")
    public int refineMaxItems = 64;
    @Comment("Refine: reach in blocks for refining an ore block.")
    public double refineRange = 6.0;
    @Comment("Refine: cooldown in seconds.")
    public double refineCooldownSeconds = 1.0;

    /**
     * 600 ticks is 30 seconds.
     */
    @Comment("Analyze: most ticks a single analysis channel may last.")
    public int analyzeMaxTicks = 600;

    // ----- Transmutation Cannon ---------------------------------------------------------

    @Comment("Transmutation Cannon: seconds the cannon keeps firing.")
    public double cannonSeconds = 6.0;
    /**
     * Six seconds is 120 ticks, so at one shell every 15 ticks the cannon fires about 8 shells per
     * cast.
     */
    @Comment("Transmutation Cannon: ticks between shells.")
    public int cannonShotTicks = 15;
    @Comment("Transmutation Cannon: Earth damage at the centre of a shell blast.")
    public double cannonDamage = 60.0;
    @Comment("Transmutation Cannon: blast radius in blocks.")
    public double cannonBlastRadius = 2.5;
    /**
     * 2.2 blocks per tick is 44 blocks per second.
     */
    @Comment("Transmutation Cannon: shell speed in blocks per tick.")
    public double cannonShellSpeed = 2.2;
    @Comment("Transmutation Cannon: Magicules per cast.")
    public double cannonMagicules = 6_000.0;
    @Comment("Transmutation Cannon: cooldown in seconds.")
    public double cannonCooldownSeconds = 45.0;

    // ----- Mass Transmutation -----------------------------------------------------------

    @Comment("Mass Transmutation: radius in blocks.")
    public double massRadius = 7.0;
    @Comment("Mass Transmutation: spikes raised.")
    public int massSpikes = 18;
    /**
     * A count cap, so with fewer enemies in massRadius fewer cages are raised.
     */
    @Comment("Mass Transmutation: most enemies caged.")
    public int massCages = 3;
    @Comment("Mass Transmutation: Magicules per cast.")
    public double massMagicules = 8_000.0;
    @Comment("Mass Transmutation: cooldown in seconds.")
    public double massCooldownSeconds = 50.0;

    // ----- Combos -----------------------------------------------------------------------

    @Comment("Combos: seconds after a transmutation in which a second one on the same area becomes a combo.")
    public double comboWindowSeconds = 2.0;
    /**
     * Double seconds: 2.0 is 40 ticks.
     */
    @Comment("Combos: how close in blocks the second transmutation must land to the first.")
    public double comboRadius = 8.0;

    @Comment("Combos: length in blocks of spikes bursting out of a wall face.")
    public int comboSpikeLength = 2;

    /**
     * With cageDurationSeconds at 6, the 2.5 multiplier gives a 15-second sealed prison.
     */
    @Comment("Combos: duration multiplier of a sealed pit prison (Pit then Cage) over a normal cage.")
    public double comboSealDurationMultiplier = 2.5;

    /**
     * Doubles the 40 base spike damage to 80 before material scaling.
     */
    @Comment("Combos: spike damage multiplier when a launched target lands on a spike bed (Pillar Launch then Spike Line).")
    public double comboSpikeBedMultiplier = 2.0;

    // ----- Circle Inscription and Build -------------------------------------------------

    @Comment("Circle Inscription: radius of a permanent circle in blocks (1 = 3x3).")
    public int inscriptionRadius = 1;
    @Comment("Circle Inscription: most circles one alchemist may keep. The oldest is erased when a new one is drawn.")
    public int inscriptionMax = 3;
    @Comment("Circle Inscription: how far from the circle's edge in blocks you still draw on it.")
    public double inscriptionReach = 2.0;
    /**
     * A discount fraction, not a multiplier: a 1,000-Magicule cast would cost 700.
     */
    @Comment("Circle Inscription: Magicule discount while casting on a circle (0.3 = 30% cheaper).")
    public double inscriptionMpDiscount = 0.3;
    /**
     * Also a fraction to add: the 14-block Spike Line reach would stretch to 21.
     */
    @Comment("Circle Inscription: range bonus while casting on a circle (0.5 = 50% further).")
    public double inscriptionRangeBonus = 0.5;
    /**
     * Unlike the two fields above, this is a direct multiplier: 16 chant ticks become 8.
     */
    @Comment("Circle Inscription: chant time multiplier while casting on a circle before the Gate of Truth (0.5 = half the chant).")
    public double inscriptionChantMultiplier = 0.5;
    @Comment("Circle Inscription: Magicules per circle.")
    public double inscriptionMagicules = 1_500.0;
    @Comment("Circle Inscription: cooldown in seconds.")
    public double inscriptionCooldownSeconds = 10.0;

    @Comment("Build: reach in blocks for aiming a build.")
    public double buildRange = 24.0;
    @Comment("Build: Magicules per placed block, on top of the block itself.")
    public double buildMagiculesPerBlock = 10.0;
    /**
     * At 10 Magicules each, a build that places all 512 blocks costs 5,120 on top of the blocks
     * themselves.
     */
    @Comment("Build: most blocks placed by one build.")
    public int buildMaxBlocks = 512;
    @Comment("Build: builds may fill water and lava. When false they only fill air and replaceable plants.")
    public boolean buildReplaceFluids = true;
    @Comment("Build: cooldown in seconds.")
    public double buildCooldownSeconds = 1.0;
}
