package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.world.dungeon.DungeonEntrancePiece;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonMobs;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonVariant;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A labyrinth's floor policy: grid size, floor count, theme bands and vertical spacing, for
 * the classic overworld labyrinth and the dungeon variants.
 * <p>
 * Dungeon layouts are recovered from the start's first piece; everything else is the
 * overworld layout.
 */
public final class LabyrinthLayout {
    /**
     * The largest dungeon, 8 floors per theme, has 8 * 3 + 1 = 25 floors and stays under this cap.
     */
    public static final int MAX_FLOORS = 30;
    /** The rise every dungeon layout with a rise uses. */
    public static final int DUNGEON_RISE = 2;

    /** The overworld labyrinth: 6x6 grid, ten floors, two per theme, no rise. */
    public static final LabyrinthLayout OVERWORLD = new LabyrinthLayout(null, 6, 10, 2, 0);

    private final DungeonVariant variant; // null = classic overworld labyrinth
    private final int grid;
    private final int floors;
    private final int perTheme;
    /** 0 = no rise; > 0 = dungeon layout with a rise, which widens the floor spacing. */
    private final int rise;

    private LabyrinthLayout(DungeonVariant variant, int grid, int floors, int perTheme, int rise) {
        this.variant = variant;
        this.grid = grid;
        this.floors = floors;
        this.perTheme = perTheme;
        this.rise = rise;
    }

    public static LabyrinthLayout dungeon(DungeonVariant variant, int grid, int floorsPerTheme) {
        return dungeon(variant, grid, floorsPerTheme, DUNGEON_RISE);
    }

    /**
     * Dungeon layout: floorsPerTheme clamped to 1-8, three themes plus a sanctum floor, grid
     * clamped to 6-12. Any positive {@code rise} becomes {@link #DUNGEON_RISE}.
     */
    public static LabyrinthLayout dungeon(DungeonVariant variant, int grid, int floorsPerTheme, int rise) {
        int per = Mth.clamp(floorsPerTheme, 1, 8);
        // For example, floorsPerTheme 3 gives 10 floors with floor 10 as the sanctum. A grid of 20
        // becomes 12, and a rise of 5 becomes 2.
        return new LabyrinthLayout(variant, Mth.clamp(grid, 6, 12), per * 3 + 1, per, rise > 0 ? DUNGEON_RISE : 0);
    }

    /** Rise of this layout: 0 = none. */
    public int rise() {
        return rise;
    }

    /** Blocks per floor. */
    public int spacing() {
        return spacingFor(rise);
    }

    /** Blocks per floor for a rise: 12 with a rise, 10 without. */
    public static int spacingFor(int rise) {
        return rise > 0 ? 12 : 10;
    }

    /** The floor spacing minus seven blocks and the rise. */
    public static int bandFor(int rise) {
        // Both shown rises give 3: 12 - 7 - 2 with a rise, 10 - 7 - 0 without.
        return spacingFor(rise) - 7 - Math.max(0, rise);
    }

    public static LabyrinthLayout of(StructureStart start) {
        // Null or invalid starts fall back to the overworld layout, so callers outside any
        // labyrinth still get one.
        if (start == null || !start.isValid()) return OVERWORLD;
        List<StructurePiece> pieces = start.getPieces();
        // Only the first piece is checked, so a dungeon must list its entrance piece first.
        if (!pieces.isEmpty() && pieces.get(0) instanceof DungeonEntrancePiece entrance)
            return entrance.layout();
        return OVERWORLD;
    }

    /** Recovery for callers that only hold a position (event handlers). */
    public static LabyrinthLayout at(ServerLevel level, BlockPos pos) {
        return of(level.structureManager().getStructureWithPieceAt(pos, holder -> holder.value() instanceof LabyrinthStructure));
    }

    public boolean dungeon() {
        return variant != null;
    }

    public DungeonVariant variant() {
        return variant;
    }

    public int grid() {
        return grid;
    }

    public int floors() {
        return floors;
    }

    public int floorsPerTheme() {
        return perTheme;
    }

    /** 0-based theme band of a floor: 0-2 on dungeons, 0-4 on the overworld. */
    public int themeIndex(int floor) {
        return dungeon()
                ? Mth.clamp((floor - 1) / perTheme, 0, 2)
                : Mth.clamp((floor - 1) / 2, 0, 4);
    }

    /** Tier of a floor: 1-5 on the overworld, 3-5 on dungeons. */
    public int tierOf(int floor) {
        return dungeon() ? Math.min(5, 3 + themeIndex(floor)) : Mth.clamp((floor - 1) / 2 + 1, 1, 5);
    }

    /**
     * The floor's theme. Dungeons carry their own 3-theme list; the overworld ladder pairs
     * two floors per tier (tier 1 floors 1-2, tier 2 floors 3-4, … tier 5 floors 9-10).
     */
    public LabyrinthTheme themeOf(int floor) {
        return dungeon() ? variant.theme(themeIndex(floor)) : LabyrinthTheme.forTier(tierOf(floor));
    }

    /** The floor's theme ordinal on dungeons, -1 on the overworld. */
    public int themeOrdinal(int floor) {
        return dungeon() ? themeOf(floor).ordinal() : -1;
    }

    /**
     * Floors whose stair carries theme guardians: every second floor on the overworld; on
     * dungeons each theme's top floor below the last, if its theme has guardians.
     */
    public boolean guardianStair(int floorIndex) {
        if (!dungeon()) return floorIndex % 2 == 1;
        int floor = floorIndex + 1;
        // floorIndex is 0-based. With 3 per theme and 10 floors, floors 3, 6 and 9 qualify; floor
        // 9 because it is below 10.
        return floor % perTheme == 0 && floor < floors && themeOf(floor).guardians().length > 0;
    }

    /** Whether drops are allowed on a floor index: all but the last two floors. */
    public boolean dropAllowed(int floorIndex) {
        // With 10 floors, indices 0-7 allow drops and indices 8-9 do not.
        return floorIndex < floors - 2;
    }

    /** The floor's title: the floor line on the overworld, the rank's floor or sanctum line
     *  on dungeons. */
    public Component title(int floor) {
        if (!dungeon()) return Component.translatable("trnightmare.labyrinth.floor", floor);
        Component rank = DungeonMobs.rankName(DungeonMobs.rank(this, floor));
        // Any floor at or past the last one gets the sanctum line.
        return floor >= floors
                ? Component.translatable("trnightmare.dungeon.sanctum", rank)
                : Component.translatable("trnightmare.dungeon.floor", floor, rank);
    }

    /**
     * The theme-ordinal table: index = floor, read with {@link LabyrinthTheme#values()}.
     */
    public int[] themeOrdinals() {
        // Slot 0 is never written and stays 0.
        int[] out = new int[floors + 1]; // index = floor
        for (int floor = 1; floor <= floors; floor++) out[floor] = themeOf(floor).ordinal();
        return out;
    }
}
