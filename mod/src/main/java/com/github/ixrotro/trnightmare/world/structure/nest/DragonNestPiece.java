/*
 * Builds one dragon nest as a single structure piece: a sunken bowl with a rugged rim and
 * scattered debris, plus an optional bone rib cage, an optional loot chest, up to four eggs and an
 * optional guardian dragon. The Site comes in through the constructor, and the tag constructor
 * rebuilds the same Site from the keys addAdditionalSaveData writes, so those two must stay in
 * step. postProcess may run once for each chunk the bounding box touches, with box limiting writes
 * to that chunk. Every block choice comes from noise, which hashes the site seed with a position
 * and a salt, so separate calls agree where they meet.
 */
package com.github.ixrotro.trnightmare.world.structure.nest;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonSpawns;
import com.github.ixrotro.trnightmare.entity.dragon.egg.DragonEggBlock;
import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The dressed nest, built block by block in one deterministic pass. The whole Site is stored and
 * every block decision afterwards hashes off it, never a live RNG, so every chunk that paints part
 * of the nest paints identical columns.
 */
public class DragonNestPiece extends StructurePiece {
    /** Everything a nest is made of, captured once and persisted with it. */
    public record Site(int x, int y, int z, int look, int radius, int eggs, int guardian,
                       boolean water, boolean bones, boolean chest, int dir, long seed) {}

    /**
     * Key of the loot table assigned to the nest chest; only the key is set on the chest's block
     * entity here.
     */
    private static final ResourceKey<LootTable> HOARD =
            ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/dragon_nest"));

    /**
     * Horizontal (dx, dz) offsets from the centre for eggs, in placement order; the first
     * min(eggs, 4) are used, so a site with 2 eggs fills the centre and one block toward +x.
     */
    private static final int[][] EGG_SPOTS = {{0, 0}, {1, 0}, {0, 1}, {-1, -1}};

    /**
     * Immutable inputs for the whole nest; both constructors set it and every generation decision
     * reads from it.
     */
    private final Site site;

    public DragonNestPiece(Site site) {
        // The box reaches radius + 9 out horizontally, which holds the rib cage centred radius + 5
        // out, and spans 16 below to 14 above the centre, covering the under-fill down to cy - 14
        // and the clearing up to cy + 9. For radius 7 at (100, 64, 200) it runs from (84, 48, 184)
        // to (116, 78, 216).
        super(DragonNestStructures.NEST_PIECE.get(), 0, new BoundingBox(
                site.x() - site.radius() - 9, site.y() - 16, site.z() - site.radius() - 9,
                site.x() + site.radius() + 9, site.y() + 14, site.z() + site.radius() + 9));
        this.site = site;
    }

    public DragonNestPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // Reload path used by the registered piece type; each Site component is read back from the
        // key addAdditionalSaveData writes, and a missing key reads as 0 or false.
        super(DragonNestStructures.NEST_PIECE.get(), tag);
        this.site = new Site(tag.getInt("SX"), tag.getInt("SY"), tag.getInt("SZ"),
                tag.getInt("Look"), tag.getInt("Radius"), tag.getInt("Eggs"),
                tag.getInt("Guardian"), tag.getBoolean("Water"), tag.getBoolean("Bones"),
                tag.getBoolean("Chest"), tag.getInt("Dir"), tag.getLong("Seed"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // Every Site component is saved so a reloaded piece regenerates identically; a new Site
        // field needs a key here and in the tag constructor.
        tag.putInt("SX", site.x());
        tag.putInt("SY", site.y());
        tag.putInt("SZ", site.z());
        tag.putInt("Look", site.look());
        tag.putInt("Radius", site.radius());
        tag.putInt("Eggs", site.eggs());
        tag.putInt("Guardian", site.guardian());
        tag.putBoolean("Water", site.water());
        tag.putBoolean("Bones", site.bones());
        tag.putBoolean("Chest", site.chest());
        tag.putInt("Dir", site.dir());
        tag.putLong("Seed", site.seed());
    }

    /** A value in [0,1) from a position in space: the only randomness the builder uses. */
    private float noise(int x, int y, int z, int salt) {
        // Each coordinate and the salt is multiplied by its own 64-bit constant and XORed into the
        // seed, so different salts give independent values at the same position.
        long h = site.seed() ^ x * -7046029254386353131L ^ y * -4417276706812531889L
                ^ z * 1609587929392839161L ^ salt * -2960836687051489901L;
        // Two xor-shift-multiply rounds and a final xor-shift spread every input bit across the
        // whole word.
        h = (h ^ (h >>> 33)) * -49064778989728563L;
        h = (h ^ (h >>> 33)) * -4265267296055464877L;
        h = h ^ (h >>> 33);
        // Keeps the top 24 bits (0 to 16777215) and divides by 2^24, so the result lies in [0, 1)
        // and is exactly representable as a float.
        return ((h >>> 40) / (float) (1 << 24));
    }

    /**
     * Writes only inside the current box, using flag 2, which updates clients without notifying
     * neighbours.
     */
    private static void put(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        if (box.isInside(x, y, z)) {
            level.setBlock(new BlockPos(x, y, z), state, 2);
        }
    }

    private static boolean loose(BlockState state) {
        // True for air, any block holding fluid (waterlogged ones included) and replaceable
        // blocks; these are what the under-fill replaces.
        return state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced();
    }

    /** The column's surface at (x,z): ground for land, seabed for underwater sites. */
    private int top(WorldGenLevel level, int x, int z) {
        // Water sites read OCEAN_FLOOR_WG, which ignores water, so rubble and ribs land on the
        // seabed; the height returned is the first position above the surface block, so a block
        // put there rests on it.
        Heightmap.Types mode = site.water() ? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.WORLD_SURFACE_WG;
        return level.getHeight(mode, x, z);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen,
                            RandomSource rs, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        // Shape comes only from site and noise; rs is used only to seed the chest's loot.
        NestPalette p = NestPalette.of(site.look());
        int cx = site.x();
        int cy = site.y();
        int cz = site.z();
        int r = site.radius();
        // Cleared space is refilled with water for underwater sites so the hollow stays flooded,
        // and with air otherwise.
        BlockState fill = site.water() ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();

        // Pass 1 — the bowl and its rim, column by column. Deterministic per column, so adjacent
        // chunks agree exactly where they meet.
        for (int dx = -r - 2; dx <= r + 2; dx++) {
            for (int dz = -r - 2; dz <= r + 2; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                // Columns outside this chunk's box are skipped whole; the neighbouring chunk's
                // call computes identical values for them.
                if (x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ()) {
                    continue;
                }
                // Distance is jittered by up to ±0.6 per column so the bowl edge is ragged; with
                // radius 7, column (7, 0) and noise 0.9 gives 7.48, still inside the 7.5 cutoff,
                // while noise 0.95 gives 7.54 and falls outside.
                double dist = Math.sqrt(dx * dx + dz * dz) + (noise(x, 0, z, 1) - 0.5F) * 1.2;
                if (dist > r + 0.5) {
                    // Rim debris scatters past the bowl wall.
                    if (dist < r + 2.5 && noise(x, 0, z, 2) < 0.20F) {
                        // Debris goes in the ring out to r + 2.5 on about one column in five,
                        // resting on that column's current surface.
                        int y = top(level, x, z);
                        // Noise below 0.3 gives bone; the remaining columns split evenly between
                        // the two rubble blocks.
                        BlockState rubble = noise(x, 1, z, 2) < 0.3F ? Blocks.BONE_BLOCK.defaultBlockState()
                                : (noise(x, 2, z, 2) < 0.5F ? p.rubbleA().defaultBlockState()
                                : p.rubbleB().defaultBlockState());
                        put(level, box, x, y, z, rubble);
                    }
                    // Columns beyond the bowl get nothing else.
                    continue;
                }
                // Fill loose blocks under the bowl with ground so it doesn't float.
                for (int y = cy - 2; y >= cy - 14 && box.isInside(x, y, z)
                        && loose(level.getBlockState(new BlockPos(x, y, z))); y--) {
                    // Working down from cy - 2, loose blocks become ground until the first solid
                    // block, cy - 14 or the box edge, so a bowl over a cave gets up to 13 blocks
                    // of support.
                    put(level, box, x, y, z, p.ground().defaultBlockState());
                }
                // Floor: core at the very centre, bedding across the bowl, plain ground out to the rim.
                boolean inner = dist < r - 2;
                // With radius 7, core covers dist below 1.8, bedding from 1.8 to 5, and plain
                // ground from 5 out to 7.5.
                BlockState floor = inner
                        ? (dist < 1.8 ? p.core().defaultBlockState() : p.bedding().defaultBlockState())
                        : p.ground().defaultBlockState();
                // The floor sits at cy - 1, so eggs, chest and hoard blocks stand at cy.
                put(level, box, x, cy - 1, z, floor);
                // wall counts the blocks stacked from cy upward in this column; the clearing below
                // starts just above them.
                int wall = 0;
                // Logs lie across the column's dominant offset, so rim branches run around the
                // bowl rather than toward the centre; dx 7, dz 2 gives the Z axis.
                Direction.Axis along = Math.abs(dx) > Math.abs(dz)
                        ? Direction.Axis.Z : Direction.Axis.X;
                // The outer band, from dist r - 1 to r + 0.5, gets the rim wall.
                if (dist >= r - 1) {
                    // Noise below 1/3 gives height 1, below 2/3 gives 2, otherwise 3.
                    wall = 1 + (int) (noise(x, 3, z, 4) * 3.0F); // rugged, not a clean wall
                    for (int k = 0; k < wall; k++) {
                        // Using cy + k as the y input varies the pick per layer: 55% branch log,
                        // 20% rubbleA, 17% rubbleB and 8% bone block, which goes through
                        // NestPalette.log with the same axis.
                        float pick = noise(x, cy + k, z, 5);
                        BlockState block;
                        if (pick < 0.55F) {
                            block = NestPalette.log(p.branch(), along);
                        } else if (pick < 0.75F) {
                            block = p.rubbleA().defaultBlockState();
                        } else if (pick < 0.92F) {
                            block = p.rubbleB().defaultBlockState();
                        } else {
                            block = NestPalette.log(Blocks.BONE_BLOCK, along);
                        }
                        put(level, box, x, cy + k, z, block);
                    }
                    // About one rim column in ten gets an accent on top, and wall grows so the
                    // clearing leaves it in place.
                    if (noise(x, 7, z, 6) < 0.10F) {
                        put(level, box, x, cy + wall, z, p.accent().defaultBlockState());
                        wall++;
                    }
                } else if (!inner) {
                    //  The in-between band leaves the odd stump or boulder poking up.
                    put(level, box, x, cy, z, noise(x, 0, z, 7) < 0.5F
                            ? NestPalette.log(p.branch(), along) : p.rubbleA().defaultBlockState());
                    // Setting wall to 1 keeps the stump or boulder at cy out of the clearing.
                    wall = 1;
                }
                // Clear the space above the bowl so it reads as a sunken hollow, not a mound.
                for (int y = cy + wall; y <= cy + 9; y++) {
                    // Only non-air blocks are rewritten with fill, so air above a land nest is
                    // left as it is.
                    if (box.isInside(x, y, z) && !level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        put(level, box, x, y, z, fill);
                    }
                }
                // The hoard: scattered hoard blocks on the bowl floor.
                if (inner && dist > 2.3 && noise(x, 0, z, 8) < 0.07F) {
                    // About 7% of inner columns beyond dist 2.3 get a hoard block; this keeps them
                    // off the egg spots, as the farthest, (-1, -1), is under 1.42 + 0.6 from the
                    // centre.
                    put(level, box, x, cy, z, p.hoard().defaultBlockState());
                }
            }
        }
        if (site.bones()) {
            // Called on every pass; ribcage filters its own columns against box.
            ribcage(level, box);
        }

        // Pass 2 — features that pick a single spot.
        Direction facing = Direction.from2DDataValue(site.dir());
        // from2DDataValue maps dir 0 to 3 onto south, west, north and east; the chest goes r - 3
        // blocks from the centre that way and faces back toward it.
        if (site.chest()) {
            int x = cx + facing.getStepX() * (r - 3);
            int z = cz + facing.getStepZ() * (r - 3);
            if (box.isInside(x, cy, z)) {
                BlockPos cp = new BlockPos(x, cy, z);
                // Set directly because the box check above has passed; WATERLOGGED follows the
                // site so an underwater chest holds water like the surrounding fill.
                level.setBlock(cp, Blocks.CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, facing.getOpposite())
                        .setValue(ChestBlock.WATERLOGGED, site.water()), 2);
                // Only the loot table and a seed drawn from rs are set on the block entity; the
                // items are rolled later.
                RandomizableContainer.setBlockEntityLootTable(level, rs, cp, HOARD);
            }
        }
        // Eggs are waterlogged underwater so no air pocket forms around them.
        BlockState egg = WildDragonRegistration.dragonEgg(site.look()).get().getBlock()
                .defaultBlockState().setValue(DragonEggBlock.WATERLOGGED, site.water());
        // At most four eggs whatever site.eggs() says; put drops any that fall outside this
        // chunk's box.
        for (int i = 0; i < Math.min(site.eggs(), EGG_SPOTS.length); i++) {
            put(level, box, cx + EGG_SPOTS[i][0], cy, cz + EGG_SPOTS[i][1], egg);
        }
        // The guardian is added only by the pass whose box holds the centre, not once for each
        // chunk.
        if (site.guardian() > 0 && box.isInside(cx, cy, cz)) {
            guardian(level, new BlockPos(cx, cy, cz));
        }
    }

    /** A bone rib cage lying just outside the nest rim. */
    private void ribcage(WorldGenLevel level, BoundingBox box) {
        // (dir + 1) & 3 is the next direction clockwise from the chest's, so the rib cage lies on
        // a different side of the nest from the chest.
        Direction out = Direction.from2DDataValue(site.dir() + 1 & 3);
        Direction side = out.getClockWise();
        // The spine's middle sits radius + 5 out, beyond the rim wall.
        int bx = site.x() + out.getStepX() * (site.radius() + 5);
        int bz = site.z() + out.getStepZ() * (site.radius() + 5);
        // t walks the spine's nine blocks along side; t = 4 is the skull end.
        for (int t = -4; t <= 4; t++) {
            int x = bx + side.getStepX() * t;
            int z = bz + side.getStepZ() * t;
            // Coarse filter with a 3-block margin; put still discards anything outside box.
            if (x < box.minX() - 3 || x > box.maxX() + 3 || z < box.minZ() - 3 || z > box.maxZ() + 3) {
                continue; // a different chunk paints this part
            }
            // Each spine block rests on its own column's current surface, so the skeleton follows
            // the terrain.
            int y = top(level, x, z);
            put(level, box, x, y, z, NestPalette.log(Blocks.BONE_BLOCK, side.getAxis())); // spine
            if (t == 4) {
                // The skull end splays wider than the body.
                for (int k = 0; k < 2; k++) {
                    put(level, box, x + side.getStepX(), y + k, z + side.getStepZ(), Blocks.BONE_BLOCK.defaultBlockState());
                    put(level, box, x + side.getStepX() + out.getStepX(), y + k, z + side.getStepZ() + out.getStepZ(), Blocks.BONE_BLOCK.defaultBlockState());
                }
            } else if ((t & 1) == 0 && Math.abs(t) <= 3) {
                // Ribs arcing up and back, skipping some sides.
                int[][] arc = {{2, 0}, {2, 1}, {2, 2}, {1, 3}};
                int reach = Math.abs(t) == 3 ? 3 : 4;
                // Only t = -2, 0 and 2 carry ribs, one on each side s = -1 and s = 1 along out.
                for (int s = -1; s <= 1; s += 2) {
                    // About one rib side in four is dropped; s is part of the hash input, so the
                    // two sides decide independently.
                    if (noise(x, s, z, 9) < 0.25F) {
                        continue;
                    }
                    for (int i = 0; i < reach; i++) {
                        // Each arc step is (distance out, height above the spine): two blocks out
                        // rising from y + 1 to y + 3, then curling in to one block out at y + 4.
                        int u = arc[i][0] * s;
                        put(level, box, x + out.getStepX() * u, y + 1 + arc[i][1],
                                z + out.getStepZ() * u, Blocks.BONE_BLOCK.defaultBlockState());
                    }
                }
            }
        }
    }

    /** A wild dragon guarding the nest, with the nest set as its home. */
    private void guardian(WorldGenLevel level, BlockPos at) {
        WildDragonEntity dragon = WildDragonRegistration.WILD_DRAGON.get().create(level.getLevel());
        // create may return null, and then the nest has no guardian.
        if (dragon == null) {
            return;
        }
        // Seeded from the site seed, so facing and the trait roll come out the same each time this
        // piece generates.
        RandomSource rng = RandomSource.create(site.seed());
        dragon.moveTo(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, rng.nextFloat() * 360.0F, 0.0F);
        dragon.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        dragon.applyTraits(WildDragonSpawns.rollFor(site.look(), rng));
        dragon.setSex(2);
        // Starts at stage 0 and evolves once per guardian level, so guardian 2 means two evolve
        // calls.
        dragon.setStage(0);
        for (int i = 0; i < site.guardian(); i++) {
            dragon.evolve();
        }
        // Health is reset after evolving so the dragon starts at its final maximum.
        dragon.setHealth(dragon.getMaxHealth());
        // Persistence stops the structure-spawned guardian from despawning.
        dragon.setPersistenceRequired();
        dragon.mind().setHome(GlobalPos.of(level.getLevel().dimension(), at));
        level.addFreshEntityWithPassengers(dragon);
    }

}
