package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * One tower dungeon: the tower it hangs under, its generation metadata, a
 * unique 512-block region, and build progress. Pieces and blocks are built on
 * demand (see {@link DungeonGenerator}) inside that reserved region.
 */
public final class DungeonInstance {
    /** Side of a reserved dungeon region in blocks. */
    public static final int REGION = 512;
    /** Y of the deepest floor's plane. */
    public static final int BOTTOM_MARGIN = 40;
    /** Margin in blocks around the footprint covered by {@link #chunks()}. */
    public static final int REACH = 18;

    /**
     * open() treats ACTIVE and CLEARED as open, and only open dungeons receive generation work.
     */
    public enum State { ACTIVE, CLEARED, COLLAPSING, DELETED }

    int id;
    DungeonVariant variant = DungeonVariant.HELL;

    // --- tower above ---------------------------------------------------------
    ResourceKey<Level> towerDim = Level.OVERWORLD;
    long towerKey;
    BlockPos towerExit = BlockPos.ZERO;
    float exitYaw;
    BoundingBox gate = new BoundingBox(0, 0, 0, 0, 0, 0);

    // --- generation ----------------------------------------------------------
    long seed;
    /** Labyrinth grid size. */
    int grid;
    /** Floors per themed section. */
    int perTheme;
    /** Vertical rise passed to the layout, saved per dungeon. */
    int rise = 2;
    int originX;
    int originZ;
    BlockPos arrival = BlockPos.ZERO;

    // --- progress ------------------------------------------------------------
    State state = State.ACTIVE;
    /**
     * Set once every chunk in chunks() holds the start or a reference to it.
     */
    boolean registered;
    boolean inert;
    /** Fully built floors, counted from the first floor (0) downward. */
    int placed;
    /** Chunk cursor within the current registration or placement pass. */
    int cursor;
    /** Deepest floor reached; drives the lookahead target. */
    int deepest;
    long expireAt;
    long collapseAt;

    /**
     * Both caches are computed once. Later changes to origin, grid, perTheme, rise or variant are
     * not reflected.
     */
    private List<ChunkPos> chunks;
    private LabyrinthLayout layout;

    public int id() { return id; }
    public DungeonVariant variant() { return variant; }
    public State state() { return state; }
    public ResourceKey<Level> towerDim() { return towerDim; }
    public long towerKey() { return towerKey; }
    public BlockPos towerExit() { return towerExit; }
    public BlockPos arrival() { return arrival; }
    public int placed() { return placed; }
    public int deepest() { return deepest; }
    public long expireAt() { return expireAt; }
    public boolean open() { return state == State.ACTIVE || state == State.CLEARED; }

    /** Coordinates of this dungeon's reserved 512-block region cell. */
    public int regionX() { return 2 + 2 * ((id - 1) % 256); }
    public int regionZ() { return 2 + 2 * ((id - 1) / 256); }

    /**
     * For example, id 1 gives cell 2, centre 2 * 512 + 256 = 1280.
     */
    public int centerX() { return regionX() * REGION + REGION / 2; }
    public int centerZ() { return regionZ() * REGION + REGION / 2; }

    public LabyrinthLayout layout() {
        if (layout == null) layout = LabyrinthLayout.dungeon(variant, grid, perTheme, rise);
        return layout;
    }

    public int floors() { return layout().floors(); }

    /** Y of floor 1's plane, the highest one. */
    public int firstPlane() { return BOTTOM_MARGIN + (floors() - 1) * layout().spacing(); }

    /** Footprint side length: 11 blocks per grid cell. */
    public int span() { return layout().grid() * 11; }

    /**
     * Every chunk covering the footprint plus {@link #REACH} blocks on each side.
     */
    public List<ChunkPos> chunks() {
        if (chunks == null) {
            final List<ChunkPos> out = new ArrayList<>();
            // Shifting by 4 floors negative coordinates to the correct chunk. With originX 1100,
            // span 33 and REACH 18, the chunk range is 67..71.
            final int x0 = (originX - REACH) >> 4;
            final int x1 = (originX + span() + REACH) >> 4;
            final int z0 = (originZ - REACH) >> 4;
            final int z1 = (originZ + span() + REACH) >> 4;
            // Row-major order with Z outer. The generator's cursor indexes this order, so it must
            // stay stable for a saved cursor to resume correctly.
            for (int cz = z0; cz <= z1; cz++) {
                for (int cx = x0; cx <= x1; cx++) out.add(new ChunkPos(cx, cz));
            }
            chunks = out;
        }
        return chunks;
    }

    /** True if the position lies inside this dungeon's reserved region cell. */
    public boolean inRegion(final BlockPos pos) {
        // The shift by 9 divides by REGION (512) with flooring, which matches regionX()/regionZ().
        return pos.getX() >> 9 == regionX() && pos.getZ() >> 9 == regionZ();
    }

    /** Floors the lookahead wants built: deepest floor plus headroom, at least 2, capped. */
    public int target(final int lookahead) {
        // For example, deepest 3 and lookahead 2 give min(floors, 5). A lookahead of 0 or less
        // counts as 1.
        return Math.min(floors(), Math.max(2, deepest + Math.max(1, lookahead)));
    }

    /** Stable key for the tower above. */
    public String towerId() {
        // Must produce the same format as the static overload below so lookups match.
        return towerDim.location() + "|" + towerKey;
    }

    public static String towerId(final ResourceKey<Level> dim, final long key) {
        return dim.location() + "|" + key;
    }

    // --- NBT -----------------------------------------------------------------

    CompoundTag save() {
        // Key names must match load().
        final CompoundTag tag = new CompoundTag();
        tag.putInt("Id", id);
        tag.putString("Variant", variant.id());
        tag.putString("TowerDim", towerDim.location().toString());
        tag.putLong("TowerKey", towerKey);
        tag.putLong("TowerExit", towerExit.asLong());
        tag.putFloat("ExitYaw", exitYaw);
        tag.putIntArray("Gate", new int[] {
                gate.minX(), gate.minY(), gate.minZ(), gate.maxX(), gate.maxY(), gate.maxZ()});
        tag.putLong("Seed", seed);
        tag.putInt("Grid", grid);
        tag.putInt("PerTheme", perTheme);
        tag.putInt("Rise", rise);
        tag.putInt("OriginX", originX);
        tag.putInt("OriginZ", originZ);
        tag.putLong("Arrival", arrival.asLong());
        tag.putString("State", state.name());
        tag.putBoolean("Registered", registered);
        tag.putBoolean("Inert", inert);
        tag.putInt("Placed", placed);
        tag.putInt("Cursor", cursor);
        tag.putInt("Deepest", deepest);
        tag.putLong("ExpireAt", expireAt);
        tag.putLong("CollapseAt", collapseAt);
        return tag;
    }

    static DungeonInstance load(final CompoundTag tag) {
        final DungeonInstance inst = new DungeonInstance();
        inst.id = tag.getInt("Id");
        final DungeonVariant variant = DungeonVariant.byId(tag.getString("Variant"));
        // An unknown variant id falls back to HELL.
        inst.variant = variant == null ? DungeonVariant.HELL : variant;
        final ResourceLocation dim = ResourceLocation.tryParse(tag.getString("TowerDim"));
        inst.towerDim = dim == null ? Level.OVERWORLD
                : ResourceKey.create(Registries.DIMENSION, dim);
        inst.towerKey = tag.getLong("TowerKey");
        inst.towerExit = BlockPos.of(tag.getLong("TowerExit"));
        inst.exitYaw = tag.getFloat("ExitYaw");
        final int[] gate = tag.getIntArray("Gate");
        // The gate keeps its zero default unless exactly six ints are stored.
        if (gate.length == 6) {
            inst.gate = new BoundingBox(gate[0], gate[1], gate[2], gate[3], gate[4], gate[5]);
        }
        inst.seed = tag.getLong("Seed");
        inst.grid = tag.getInt("Grid");
        inst.perTheme = tag.getInt("PerTheme");
        // A missing Rise loads as 0, not the field default of 2, which changes the layout built
        // for that dungeon.
        inst.rise = tag.contains("Rise") ? tag.getInt("Rise") : 0;
        inst.originX = tag.getInt("OriginX");
        inst.originZ = tag.getInt("OriginZ");
        inst.arrival = BlockPos.of(tag.getLong("Arrival"));
        try {
            // An unknown or empty state name loads as ACTIVE.
            inst.state = State.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException e) {
            inst.state = State.ACTIVE;
        }
        inst.registered = tag.getBoolean("Registered");
        inst.inert = tag.getBoolean("Inert");
        // Placed and cursor are restored so generation resumes mid-pass rather than repainting.
        inst.placed = tag.getInt("Placed");
        inst.cursor = tag.getInt("Cursor");
        inst.deepest = tag.getInt("Deepest");
        inst.expireAt = tag.getLong("ExpireAt");
        inst.collapseAt = tag.getLong("CollapseAt");
        return inst;
    }
}
