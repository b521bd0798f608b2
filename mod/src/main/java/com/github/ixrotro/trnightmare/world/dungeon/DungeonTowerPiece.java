package com.github.ixrotro.trnightmare.world.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The dungeon tower: a 13x13 body set on a foundation, capped by a roof and a
 * small cupola with a light at the apex, and a gate of {@link DungeonGateBlock}s
 * in the front face. The block palette comes from the {@link DungeonVariant}.
 */
public class DungeonTowerPiece extends StructurePiece {

    /**
     * Also sets the bounding box half width and the probe offsets in DungeonTowerStructure, so all
     * three must change together.
     */
    public static final int HALF = 6;          // half width of the 13x13 footprint
    public static final int BODY_TOP = 18;     // top layer of the body walls
    public static final int TOP = 28;          // apex light height
    public static final int DEPTH = 16;        // max foundation depth below the base

    private final DungeonVariant variant;
    private final int x, y, z, facing;

    public DungeonTowerPiece(DungeonVariant variant, int x, int y, int z, int facing) {
        // The box spans the full footprint from the deepest foundation layer up to the apex. At y
        // = 64 it covers y 48 to 92. The footprint is square and centered on x/z, so every facing
        // fits the same box.
        super(DungeonRegistry.TOWER_PIECE.get(), 0,
                new BoundingBox(x - HALF, y - DEPTH, z - HALF, x + HALF, y + TOP, z + HALF));
        this.variant = variant;
        this.x = x;
        this.y = y;
        this.z = z;
        // Masking keeps any int, including negatives, in 0..3. For example, -1 & 3 = 3 and 5 & 3 =
        // 1.
        this.facing = facing & 3;
    }

    public DungeonTowerPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(DungeonRegistry.TOWER_PIECE.get(), tag);
        DungeonVariant v = DungeonVariant.byId(tag.getString("Variant"));
        // An unknown or missing variant id loads as HELL instead of failing.
        this.variant = v != null ? v : DungeonVariant.HELL;
        this.x = tag.getInt("X");
        this.y = tag.getInt("Y");
        this.z = tag.getInt("Z");
        this.facing = tag.getInt("Facing") & 3;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putString("Variant", variant.id());
        tag.putInt("X", x);
        tag.putInt("Y", y);
        tag.putInt("Z", z);
        tag.putInt("Facing", facing);
    }

    public DungeonVariant variant() {
        return variant;
    }

    /** Maps a tower-local offset (front is -z before rotation) into the world, rotated by the facing. */
    public BlockPos world(int lx, int ly, int lz) {
        // Each case turns local front (0, 0, -HALF) toward front(). Facing 1 gives (x + 6, z),
        // which is east, and facing 2 gives (x, z + 6), which is south.
        return switch (facing) {
            case 1 -> new BlockPos(x - lz, y + ly, z + lx);
            case 2 -> new BlockPos(x - lx, y + ly, z - lz);
            case 3 -> new BlockPos(x + lz, y + ly, z - lx);
            default -> new BlockPos(x + lx, y + ly, z + lz);
        };
    }

    /** The direction the tower's gate faces. */
    public Direction front() {
        return switch (facing) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /** The spot just outside the gate opening. */
    public BlockPos exit() {
        // This is the cleared ring one block outside the body (±5), standing on the grade
        // threshold trim.
        return world(0, 1, -HALF);
    }

    public float exitYaw() {
        return front().toYRot();
    }

    /** The volume filled by the gate blocks. */
    public BoundingBox gateBox() {
        // This must match where postProcess sets the gate blocks: lx -1..1, ly 1..4, lz -3. seal
        // only looks inside this box.
        return BoundingBox.fromCorners(world(-1, 1, -3), world(1, 4, -3));
    }

    private BlockState part(int part) {
        return variant.tower(part).defaultBlockState();
    }

    /**
     * postProcess runs once per chunk, so every write is limited to the chunk box being generated.
     */
    private void put(WorldGenLevel level, BoundingBox chunkBox, int lx, int ly, int lz, BlockState state) {
        BlockPos p = world(lx, ly, lz);
        if (chunkBox.isInside(p)) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(p, state, 2);
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        BlockState body = part(0), corner = part(1), trim = part(2), band = part(3);
        BlockState fill = part(4), roof = part(5), window = part(6), light = part(7), lowLog = part(8);
        BlockState air = Blocks.AIR.defaultBlockState();

        // foundation down to solid ground, threshold at grade, and clearance
        // above; the outermost corners are left untouched
        for (int lx = -HALF; lx <= HALF; lx++) {
            for (int lz = -HALF; lz <= HALF; lz++) {
                if (Math.abs(lx) == HALF && Math.abs(lz) == HALF) {
                    continue;
                }
                // Drops at most DEPTH blocks, replacing air, fluid and replaceable blocks with
                // lowLog until it reaches solid ground.
                for (int dy = 1; dy <= DEPTH; dy++) {
                    BlockPos bp = world(lx, -dy, lz);
                    // The column's x/z does not change with dy, so once it leaves the chunk box
                    // the remaining depth is outside too.
                    if (!chunkBox.isInside(bp)) {
                        break;
                    }
                    BlockState existing = level.getBlockState(bp);
                    if (!(existing.isAir() || !existing.getFluidState().isEmpty() || existing.canBeReplaced())) {
                        break; // hit solid ground: keep it, end the drop
                    }
                    level.setBlock(bp, lowLog, 2);
                }
                put(level, chunkBox, lx, 0, lz, trim); // threshold at grade
                // Clearing happens before the shell, and the shell overwrites it. The outer ±6
                // ring is left as open space above the threshold.
                for (int ly = 1; ly <= TOP; ly++) {  // clear the space above
                    put(level, chunkBox, lx, ly, lz, air);
                }
            }
        }

        // body shell + roof cap (corner pillars full height, banded elsewhere)
        for (int lx = -5; lx <= 5; lx++) {
            for (int lz = -5; lz <= 5; lz++) {
                int ax = Math.abs(lx), az = Math.abs(lz);
                // Each corner pillar is a 2x2 column where both |lx| and |lz| are 4 or 5.
                boolean cornerPillar = ax >= 4 && az >= 4;
                for (int ly = 1; ly <= BODY_TOP; ly++) {
                    if (cornerPillar) {
                        put(level, chunkBox, lx, ly, lz, corner);
                    } else if ((ly == 6 || ly == 12) && (ax == 5 || az == 5)) {
                        put(level, chunkBox, lx, ly, lz, band);
                    } else if (ax <= 4 && az <= 4) {
                        boolean shell = ax == 4 || az == 4;
                        // window slits in the middle of each face
                        boolean slit = shell && (lx == 0 || lz == 0)
                                && (ly == 8 || ly == 9 || ly == 14 || ly == 15);
                        // Only the ±4 ring is shell. Everything inside it is solid fill.
                        put(level, chunkBox, lx, ly, lz, slit ? window : (shell ? body : fill));
                    }
                }
                // The roof layer covers the whole 11x11 at BODY_TOP + 1.
                put(level, chunkBox, lx, BODY_TOP + 1, lz, cornerPillar ? corner : roof);
                // Battlements sit on the outer ring wherever lx + lz is even. For example, (5, 5)
                // and (5, 3) get one, and (5, 4) does not.
                if ((ax == 5 || az == 5) && ((lx + lz) & 1) == 0) {
                    put(level, chunkBox, lx, BODY_TOP + 2, lz, trim);
                }
            }
        }

        // cupola: 5x5 block with trim corners, a 3x3 roof on top, then a
        // pillar up to the apex light
        for (int lx = -2; lx <= 2; lx++) {
            for (int lz = -2; lz <= 2; lz++) {
                for (int ly = BODY_TOP + 2; ly <= BODY_TOP + 4; ly++) {
                    boolean ring = Math.abs(lx) == 2 && Math.abs(lz) == 2;
                    put(level, chunkBox, lx, ly, lz, ring ? trim : body);
                }
                if (Math.abs(lx) <= 1 && Math.abs(lz) <= 1) {
                    put(level, chunkBox, lx, BODY_TOP + 5, lz, roof);
                    put(level, chunkBox, lx, BODY_TOP + 6, lz, roof);
                }
            }
        }
        // The pillar runs from BODY_TOP + 7 up to TOP - 1, which is 25..27, so the apex sits
        // directly on it.
        for (int ly = BODY_TOP + 7; ly < TOP; ly++) {
            put(level, chunkBox, 0, ly, 0, corner);
        }
        // the apex light stands upright: end rods point up, lanterns don't hang
        BlockState apex = light;
        if (light.is(Blocks.END_ROD)) {
            apex = light.setValue(EndRodBlock.FACING, Direction.UP);
        } else if (light.hasProperty(LanternBlock.HANGING)) {
            apex = light.setValue(LanternBlock.HANGING, false);
        }
        put(level, chunkBox, 0, TOP, 0, apex);

        // gate in the front face: a trim frame, a hollowed 3x4 opening with
        // the gate blocks set in behind it, and end rods flanking the frame
        // when the variant's light is one
        boolean flankRods = light.is(Blocks.END_ROD);
        // The gate is built after the shell so it can cut through it and overwrite it.
        for (int ly = 1; ly <= 5; ly++) {
            put(level, chunkBox, -2, ly, -5, trim);
            put(level, chunkBox, 2, ly, -5, trim);
        }
        for (int lx = -2; lx <= 2; lx++) {
            put(level, chunkBox, lx, 5, -5, trim);
            put(level, chunkBox, lx, 5, -4, trim);
        }
        for (int lx = -1; lx <= 1; lx++) {
            for (int ly = 1; ly <= 4; ly++) {
                put(level, chunkBox, lx, ly, -5, air);
                // The opening runs through the shell row at lz = -4 and the outer ring at -5,
                // leaving the gate one block deeper inside the fill.
                put(level, chunkBox, lx, ly, -4, air);
                put(level, chunkBox, lx, ly, -3,
                        DungeonRegistry.GATE.get().defaultBlockState());
            }
        }
        // Row 6 is a band row, so the flanking blocks replace band there.
        put(level, chunkBox, -2, 6, -5, flankRods ? light : trim);
        put(level, chunkBox, 2, 6, -5, flankRods ? light : trim);
    }

    /** Replaces the gate blocks inside the given box with the variant's window block. */
    public static void seal(LevelAccessor level, DungeonVariant variant, BoundingBox gate) {
        // Part 6 is the same window block the tower uses for its slits.
        BlockState sealed = variant.tower(6).defaultBlockState();
        for (BlockPos p : BlockPos.betweenClosed(
                gate.minX(), gate.minY(), gate.minZ(),
                gate.maxX(), gate.maxY(), gate.maxZ())) {
            // Only gate blocks are replaced. Anything else in the box stays as it is.
            if (level.getBlockState(p).is(DungeonRegistry.GATE.get())) {
                // Flag 3 also notifies neighbours, unlike the worldgen writes.
                level.setBlock(p, sealed, 3);
            }
        }
    }
}
