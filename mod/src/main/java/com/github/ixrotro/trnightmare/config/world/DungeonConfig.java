/*
 * Settings for dungeon towers and the floors behind them, stored under the nightmare/world/dungeon
 * name and read through get() from ConfigRegistry. Each dimension places towers by an enable flag
 * and a spacing/separation pair in chunks. Floor layout, generation pacing, collapse timing and
 * rank scaling follow, with the scaling in four-entry lists indexed by rank band. Per-theme
 * guardian lists, final boss lists and per-dimension mob pools close the set.
 */
package com.github.ixrotro.trnightmare.config.world;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.List;

public class DungeonConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/world/dungeon";
    }

    public static DungeonConfig get() {
        return ConfigRegistry.getConfig(DungeonConfig.class);
    }

    @Comment("Whether dungeon towers generate in Tensura's Hell.")
    public boolean hellEnabled = true;

    @Comment("Whether dungeon towers generate in the Nether.")
    public boolean netherEnabled = true;

    @Comment("Whether dungeon towers generate on the End's outer islands.")
    public boolean endEnabled = true;

    /**
     * Spacing and separation are in chunks of 16 blocks, so the default Hell spacing of 48 is 768
     * blocks.
     */
    @Comment("Average distance between Hell towers, in chunks.")
    public int hellSpacing = 48;

    @Comment("Minimum distance between Hell towers, in chunks. Must be smaller than the spacing.")
    public int hellSeparation = 20;

    @Comment("Average distance between Nether towers, in chunks.")
    public int netherSpacing = 56;

    @Comment("Minimum distance between Nether towers, in chunks. Must be smaller than the spacing.")
    public int netherSeparation = 24;

    @Comment("Average distance between End towers, in chunks.")
    public int endSpacing = 40;

    @Comment("Minimum distance between End towers, in chunks. Must be smaller than the spacing.")
    public int endSeparation = 16;

    /**
     * Measured in blocks, not in chunks like the spacings above; 1100 blocks is 68.75 chunks.
     */
    @Comment("End towers only generate at least this many blocks from the world origin, so they stay on the outer islands.")
    public int endMinDistance = 1100;

    // ---- Dungeon content behind the tower ----

    @Comment("Seconds between a dungeon's final boss dying and the dungeon collapsing. Everyone inside is sent back to the tower when it ends.")
    public int collapseSeconds = 600;

    /**
     * The grid is square, so the default 9 gives 81 rooms per floor and 12 gives 144.
     */
    @Comment("Rooms per side of each dungeon floor (6-12). Only affects dungeons created after the change.")
    public int gridSize = 9;

    /**
     * With the default 5, three themes give 15 floors and the sanctum makes 16; the floor ranges
     * named in the guardian and rank settings below, such as 6-10, match this default.
     */
    @Comment("Floors per theme (1-8). A dungeon has three themes plus a final sanctum floor. Only affects dungeons created after the change.")
    public int floorsPerTheme = 5;

    /**
     * Counted from the deepest player's floor, so with 2 a player on floor 4 keeps floors 5 and 6
     * built.
     */
    @Comment("How many floors below the deepest player are kept generated ahead of time.")
    public int generationLookahead = 2;

    /**
     * A server tick at 20 ticks a second lasts 50 ms, so the default 6.0 ms is 12 percent of each
     * tick.
     */
    @Comment("Milliseconds per server tick spent building dungeon floors.")
    public double generationBudgetMs = 6.0;

    @Comment("Signature halls (theme rooms built in code) placed per floor when room allows.")
    public int signatureHallsPerFloor = 2;

    /**
     * This delay starts at the collapse, which itself comes collapseSeconds after the final boss
     * dies, so by default the files go 630 seconds after that death.
     */
    @Comment("Seconds after a collapse before the dungeon's region files are deleted.")
    public int deletionDelaySeconds = 30;

    @Comment("Whether players who fall below a dungeon are caught and returned to its entrance instead of dying in the void.")
    public boolean voidSafetyNet = true;

    /**
     * Each rank list below holds four entries in band order A, Special A, S, Special S, so a
     * floor-7 mob, in Special A, reads index 1: 100000 to 400000 EP and 1.6 times health.
     */
    @Comment("Lowest existence points (EP) per rank band: A (Hazard), Special A (Calamity), S (Disaster), Special S (Catastrophe). Floors 1-5 are A, 6-10 Special A, 11-15 S and the sanctum Special S.")
    public List<? extends Number> rankMinEP = List.of(10000, 100000, 400000, 800000);

    @Comment("Highest existence points (EP) per rank band, in the same order. EP rises floor by floor inside a band.")
    public List<? extends Number> rankMaxEP = List.of(100000, 400000, 800000, 1600000);

    /**
     * Declared as List<? extends Number> so integer and decimal entries can mix; these defaults
     * are doubles.
     */
    @Comment("Max health multiplier per rank band for regular dungeon mobs, on top of the labyrinth's per-floor scaling.")
    public List<? extends Number> rankHealthMultiplier = List.of(1.0D, 1.6D, 2.4D, 3.5D);

    @Comment("Attack damage multiplier per rank band for regular dungeon mobs, on top of the labyrinth's per-floor scaling.")
    public List<? extends Number> rankDamageMultiplier = List.of(1.0D, 1.4D, 2.0D, 2.8D);

    @Comment("Trap damage multiplier per rank band.")
    public List<? extends Number> rankTrapMultiplier = List.of(1.5D, 2.5D, 4.0D, 6.0D);

    /**
     * Entries are whole counts, unlike the decimal multipliers beside it.
     */
    @Comment("Extra floor modifiers rolled per rank band, on top of the labyrinth's per-floor counts.")
    public List<? extends Number> rankExtraModifiers = List.of(0, 1, 1, 2);

    /**
     * A radius in blocks around each player; per the comment, only idle mobs are pointed, not ones
     * already fighting.
     */
    @Comment("Blocks around a player in which idle dungeon mobs are pointed at them, so spirit and retaliate-only mobs still fight.")
    public double aggroRange = 20.0D;

    /**
     * Each guardian list holds entity IDs in namespace:path form; the Purpur Vaults default names
     * two.
     */
    @Comment("Guardians fought in the arena at the end of the Underworld Barrens (Hell floors 1-5). Leave empty for no guardian arena.")
    public List<String> underworldBarrensGuardians = List.of("trnightmare:hell_moth_empress");

    @Comment("Guardians fought in the arena at the end of the Underworld Sand Sea (Hell floors 6-10).")
    public List<String> underworldSandSeaGuardians = List.of("trnightmare:grandmaw");

    @Comment("Guardians fought in the arena at the end of the Underworld Spikes (Hell floors 11-15).")
    public List<String> underworldSpikesGuardians = List.of("trnightmare:garrow");

    @Comment("Guardians fought at the end of the Soul Catacombs (Nether floors 1-5).")
    public List<String> soulCatacombsGuardians = List.of("trnightmare:cinder_ferryman");

    @Comment("Guardians fought at the end of the Rotbloom Warrens (Nether floors 6-10).")
    public List<String> rotbloomWarrensGuardians = List.of("trnightmare:sporeking_mycelor");

    @Comment("Guardians fought at the end of the Sunken Halls (Nether floors 11-15).")
    public List<String> sunkenHallsGuardians = List.of("trnightmare:magma_abbot");

    @Comment("Guardians fought at the end of the Chorus Gardens (End floors 1-5).")
    public List<String> chorusGardensGuardians = List.of("trnightmare:chorus_gardener");

    @Comment("Guardians fought at the end of the Purpur Vaults (End floors 6-10).")
    public List<String> purpurVaultsGuardians = List.of("trnightmare:vault_lock", "trnightmare:vault_key");

    @Comment("Guardians fought at the end of the Void Observatory (End floors 11-15).")
    public List<String> voidObservatoryGuardians = List.of("trnightmare:astrolabe_engine");

    @Comment("Final bosses of the Hell dungeon's sanctum. Their death starts the collapse timer; with none, use /trnightmare dungeon clear.")
    public List<String> hellFinalBosses = List.of("trnightmare:nameless_duke");

    @Comment("Final bosses of the Nether dungeon's sanctum.")
    public List<String> netherFinalBosses = List.of("trnightmare:ignatia");

    @Comment("Final bosses of the End dungeon's sanctum.")
    public List<String> endFinalBosses = List.of("trnightmare:unmade_king");

    /**
     * Weights are read column by column per band; in the A column the Hell entries sum to
     * 8+1+2+1=12, with greater_daemon holding 8, and a 0, such as hell_moth's S and Special S
     * columns, gives that mob no weight in that band.
     */
    @Comment("Hell dungeon mob pool. Each entry is 'entity_id weightA weightSpecialA weightS weightSpecialS'.")
    public List<String> hellMobs = List.of(
            "tensura:greater_daemon 8 6 4 2",
            "tensura:arch_daemon 1 3 5 7",
            "tensura:lesser_daemon 2 1 1 0",
            "tensura:hell_moth 1 1 0 0");

    @Comment("Nether dungeon mob pool. Each entry is 'entity_id weightA weightSpecialA weightS weightSpecialS'.")
    public List<String> netherMobs = List.of(
            "tensura:salamander 8 6 4 2",
            "tensura:ifrit 1 3 5 7",
            "minecraft:blaze 2 1 1 0",
            "minecraft:wither_skeleton 1 1 1 0");

    @Comment("End dungeon mob pool. Each entry is 'entity_id weightA weightSpecialA weightS weightSpecialS'.")
    public List<String> endMobs = List.of(
            "tensura:winged_cat 8 6 4 2",
            "tensura:akash 1 3 5 7",
            "minecraft:endermite 2 1 0 0",
            "minecraft:enderman 1 1 1 0");
}
