package com.github.ixrotro.trnightmare.world.structure.castle;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;

/**
 * The build surface castle pieces write to. It composes two transforms: the caller's
 * {@linkplain #frame local frame} (offset plus quarter turn within the castle) and the castle's
 * own world orientation. Callers draw in local coordinates.
 *
 * <h3>Coordinate contract</h3>
 * Every coordinate taken by a method here is local to the current frame, with {@code y = 0} at
 * the castle's base height. {@link #pos} and {@link #inside} convert to world coordinates.
 * Writes outside the bounding box being generated are skipped.
 *
 * <h3>Noise, deliberately not the level's RNG</h3>
 * {@link #roll} hashes the local coordinate, the frame offset and the structure seed. It returns
 * the same value regardless of generation order, so world gen stays reproducible across the
 * chunk boxes a castle is generated in.
 */
public final class CastleBrush {

    private final WorldGenLevel level;
    private final BoundingBox box;
    private final RandomSource random;
    public final CastlePalette pal;
    public final boolean ruined;

    private final long seed;
    private final int cx, cy, cz;
    private final Rotation2 castle;

    private int ox, oz;
    private Rotation2 frame = Rotation2.NONE;

    public CastleBrush(WorldGenLevel level, BoundingBox box, RandomSource random,
            CastlePalette pal, boolean ruined, long seed, int cx, int cy, int cz, int castleRot) {
        this.level = level;
        this.box = box;
        this.random = random;
        this.pal = pal;
        this.ruined = ruined;
        this.seed = seed;
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        // Any int is accepted; floorMod wraps it to a quarter turn.
        this.castle = Rotation2.of(castleRot);
    }

    /**
     * Sets the local frame (offset and quarter turn within the castle) used by the following
     * calls.
     */
    public CastleBrush frame(int x, int z, int rot) {
        // Every later call uses this frame until the next frame() call, so pieces must not be
        // drawn interleaved on one brush. Before any call the frame is offset (0, 0) with no turn.
        this.ox = x;
        this.oz = z;
        this.frame = Rotation2.of(rot);
        return this;
    }

    /**
     * A shape function: the state at local {@code (x, y, z)} within a span, or {@code null} to
     * leave that position untouched. The workhorse of {@link #fill}.
     */
    public interface Shape {
        BlockState at(int x, int y, int z);
    }

    /**
     * One of the four quarter-turn orientations, paired with vanilla's {@link Rotation}.
     * {@code CCW} turns local +x to -z.
     */
    public static enum Rotation2 {
        NONE(Rotation.NONE),
        CW(Rotation.CLOCKWISE_90),
        HALF(Rotation.CLOCKWISE_180),
        CCW(Rotation.COUNTERCLOCKWISE_90);

        public final Rotation vanilla;

        private Rotation2(Rotation vanilla) {
            this.vanilla = vanilla;
        }

        public static Rotation2 of(int id) {
            // floorMod wraps any int, e.g. -1 gives CCW and 5 gives CW.
            return values()[Math.floorMod(id, 4)];
        }

        /** Rotated x of local (x, z) under this rotation. */
        public int x(int x, int z) {
            return switch (this) {
                case NONE -> x;
                // CW maps (x, z) to (-z, x), so local +x (1, 0) becomes +z (0, 1), the same turn
                // as vanilla CLOCKWISE_90.
                case CW -> -z;
                case HALF -> -x;
                case CCW -> z;
            };
        }

        /** Rotated z of local (x, z) under this rotation. */
        public int z(int x, int z) {
            return switch (this) {
                case NONE -> z;
                case CW -> x;
                case HALF -> -z;
                case CCW -> -x;
            };
        }

        public Rotation2 inverse() {
            return switch (this) {
                case NONE -> NONE;
                case CW -> CCW;
                case HALF -> HALF;
                case CCW -> CW;
            };
        }

        /** The rotation of doing this one first, then {@code other}. */
        public Rotation2 then(Rotation2 other) {
            // Adds ordinals mod 4, so the constants must stay in clockwise quarter-turn order
            // NONE, CW, HALF, CCW; of() relies on this too. Quarter turns commute, so which one is
            // "first" makes no difference.
            return values()[(ordinal() + other.ordinal()) % 4];
        }
    }

    /**
     * The world {@link BoundingBox} of a local span rotated by {@code frameRot}, placed at
     * {@code (ox, oz)} in the caller's frame, then by the castle's {@code castleRot}, then
     * translated to {@code (cx, cy, cz)} in the world. Needs no level access.
     */
    public static BoundingBox worldBox(int cx, int cy, int cz, int castleRot,
            int ox, int oz, int frameRot, int x0, int y0, int z0, int x1, int y1, int z1) {
        Rotation2 c = Rotation2.of(castleRot);
        Rotation2 f = Rotation2.of(frameRot);
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Bit 0 of i picks the x corner and bit 1 the z corner. Example: origin 0, castle NONE,
        // frame CW, offset (10, 0), span x 0..3, z 0..1 gives world x 9..10, z 0..3.
        for (int i = 0; i < 4; i++) {
            int lx = (i & 1) == 0 ? x0 : x1;
            int lz = (i & 2) == 0 ? z0 : z1;
            int px = ox + f.x(lx, lz), pz = oz + f.z(lx, lz);
            int wx = cx + c.x(px, pz), wz = cz + c.z(px, pz);
            minX = Math.min(minX, wx);
            maxX = Math.max(maxX, wx);
            minZ = Math.min(minZ, wz);
            maxZ = Math.max(maxZ, wz);
        }
        // Height is never rotated and y0, y1 are used as given, so callers pass them in order, as
        // fill() does.
        return new BoundingBox(minX, cy + y0, minZ, maxX, cy + y1, maxZ);
    }

    /** World coordinates of a local coordinate. */
    public BlockPos pos(int x, int y, int z) {
        int px = ox + frame.x(x, z);
        int pz = oz + frame.z(x, z);
        return new BlockPos(cx + castle.x(px, pz), cy + y, cz + castle.z(px, pz));
    }

    /** True when the local coordinate lands inside the box currently being generated. */
    public boolean inside(int x, int y, int z) {
        return box.isInside(pos(x, y, z));
    }

    /** Stable [0,1) noise for a local coordinate, independent of generation order. */
    public double roll(int x, int y, int z, int salt) {
        // Varies with the local coordinate, frame offset, seed and salt, but not with frame
        // rotation or castle origin. Two uses at the same spot need different salts to vary
        // independently.
        long h = Mth.getSeed(x * 31 + ox, y, z * 17 + oz)
                ^ seed * -7046029254386353131L ^ salt * 7146057691288625177L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1). The largest value is (2^53 - 1)
        // / 2^53, never 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Deterministic seed for the current frame and the given salt. */
    public long pieceSeed(int salt) {
        // Like roll, this ignores frame rotation, so two frames at the same offset get the same
        // seed for the same salt.
        return seed * 31 + salt * -7046029254386353131L + ox * 341873128712L + oz * 132897987541L;
    }

    // ---- primitives ------------------------------------------------------------------

    /** The rotation that takes a block authored in the caller's frame to the world. */
    private Rotation rotation() {
        // The total rotation handed to BlockState.rotate, so direction-valued properties authored
        // in local axes point correctly in the world.
        return frame.then(castle).vanilla;
    }

    public void set(int x, int y, int z, BlockState state) {
        // A null state is a no-op, the same convention as Shape.
        if (state == null) return;
        BlockPos at = pos(x, y, z);
        if (!box.isInside(at)) return;
        // Flag 2 sends the change to clients without neighbour updates, as every write here does.
        level.setBlock(at, state.rotate(rotation()), 2);
    }

    public void clear(int x, int y, int z) {
        BlockPos at = pos(x, y, z);
        // Air is skipped to avoid a redundant write.
        if (box.isInside(at) && !level.getBlockState(at).isAir()) {
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /** The current state at a local coordinate. */
    public BlockState get(int x, int y, int z) {
        // Unlike the writers, this read is not clipped to the generated box.
        return level.getBlockState(pos(x, y, z));
    }

    /**
     * The universal primitive: iterates the world box spanned by the two corners, clipped to the
     * box being generated, converts each position to <em>local</em> coordinates, and asks
     * {@code shape} what goes there. Returning {@code null} leaves the position untouched; air
     * is only written where the position is not already air.
     *
     * <p>Non-air states pass through {@link BlockState#rotate} with the total rotation, so
     * authors work in local axis names and direction-valued properties come out pointing the
     * right way at any castle rotation.
     */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, Shape shape) {
        int lx0 = Math.min(x0, x1), lx1 = Math.max(x0, x1);
        int ly0 = Math.min(y0, y1), ly1 = Math.max(y0, y1);
        int lz0 = Math.min(z0, z1), lz1 = Math.max(z0, z1);
        Rotation2 total = frame.then(castle);
        Rotation2 inv = total.inverse();
        // A quarter turn maps an axis-aligned span onto an axis-aligned box. Iterating this world
        // box, clipped to the generated box, therefore visits each target position once at any
        // rotation.
        BoundingBox world = worldBox(cx, cy, cz, castle.ordinal(),
                ox, oz, frame.ordinal(), lx0, ly0, lz0, lx1, ly1, lz1);
        int minX = Math.max(world.minX(), box.minX()), maxX = Math.min(world.maxX(), box.maxX());
        int minZ = Math.max(world.minZ(), box.minZ()), maxZ = Math.min(world.maxZ(), box.maxZ());
        int minY = Math.max(world.minY(), box.minY()), maxY = Math.min(world.maxY(), box.maxY());
        if (minX > maxX || minZ > maxZ || minY > maxY) return;
        // The frame offset is in castle coordinates, so only the castle rotation turns it.
        // Rotations are linear, so world = origin + castle(offset) + total(local), and the loop
        // below inverts that.
        int fx = castle.x(ox, oz);
        int fz = castle.z(ox, oz);
        Rotation rot = total.vanilla;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int wx = minX; wx <= maxX; wx++) {
            for (int wz = minZ; wz <= maxZ; wz++) {
                // world -> local: the inverse of pos().
                int dx = wx - cx - fx, dz = wz - cz - fz;
                int lx = inv.x(dx, dz), lz = inv.z(dx, dz);
                if (lx < lx0 || lx > lx1 || lz < lz0 || lz > lz1) continue;
                for (int wy = minY; wy <= maxY; wy++) {
                    // Shape is called in world iteration order, and that order changes with
                    // rotation. A shape must depend only on its arguments, never on call order or
                    // earlier calls.
                    BlockState state = shape.at(lx, wy - cy, lz);
                    if (state == null) continue;
                    at.set(wx, wy, wz);
                    // Air is never rotated and is written only over non-air, which spares
                    // redundant writes. Other states are written even when the block already
                    // matches.
                    if (state.isAir()) {
                        if (!level.getBlockState(at).isAir()) level.setBlock(at, state, 2);
                    } else {
                        level.setBlock(at, state.rotate(rot), 2);
                    }
                }
            }
        }
    }

    /** A solid box of one block, local coordinates, either corners. */
    public void box(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        fill(x0, y0, z0, x1, y1, z1, (x, y, z) -> state);
    }

    /** Clears a local span, either corners. */
    public void air(int x0, int y0, int z0, int x1, int y1, int z1) {
        fill(x0, y0, z0, x1, y1, z1, (x, y, z) -> Blocks.AIR.defaultBlockState());
    }

    /** The masonry for a wall coordinate, mix-and-match driven by this brush's noise. */
    public BlockState wall(int x, int y, int z) {
        return pal.wall(roll(x, y, z, 7), ruined);
    }

    /**
     * True for ruined castles at a noise-picked share of positions above {@code above}, more
     * often the higher they are.
     */
    public boolean decayed(int x, int y, int z, int above) {
        // The chance grows by 0.01 per block above the threshold. At 5 above it is 0.13; from 92
        // above it reaches 1.0 and every position decays.
        return ruined && y > above && roll(x, y, z, 13) < 0.08 + 0.01 * (y - above);
    }

    /**
     * Fills downward from below a local coordinate through soft blocks (air, replaceable,
     * leaves, logs, fluids) for up to {@code depth} blocks: foundation for the first three, soil
     * below. Stops at the first solid block.
     */
    public void foundation(int x, int z, int fromY, int depth) {
        BlockPos top = pos(x, fromY, z);
        // Only the column is checked against the box. The walk down may leave the box vertically,
        // as far as 64 below its floor.
        if (top.getX() < box.minX() || top.getX() > box.maxX()
                || top.getZ() < box.minZ() || top.getZ() > box.maxZ()) return;
        BlockPos.MutableBlockPos at = top.mutable();
        for (int i = 0; i < depth; i++) {
            // Moves before reading, so the first block tried is fromY - 1 and the block at fromY
            // is never touched.
            at.move(0, -1, 0);
            if (at.getY() < box.minY() - 64 || at.getY() <= level.getMinBuildHeight()) return;
            BlockState here = level.getBlockState(at);
            boolean soft = here.isAir() || here.canBeReplaced()
                    || here.is(BlockTags.LEAVES) || here.is(BlockTags.LOGS)
                    || !here.getFluidState().isEmpty();
            if (!soft) return;
            // i counts blocks already placed, so depth 5 gives three foundation then two soil.
            // These states are placed unrotated.
            level.setBlock(at, i < 3 ? pal.foundation : pal.soil, 2);
        }
    }

    /** A chest facing {@code facing} in the caller's frame, with the loot table {@code chests/<table>}. */
    public void chest(int x, int y, int z, Direction facing, String table) {
        BlockPos at = pos(x, y, z);
        if (!box.isInside(at)) return;
        // facing is given in the caller's frame; rotating after setValue turns it to its world
        // direction.
        BlockState state = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing)
                .rotate(rotation());
        level.setBlock(at, state, 2);
        // The loot seed comes from the level's generation RNG, not from roll.
        RandomizableContainer.setBlockEntityLootTable(level, random, at,
                ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/" + table)));
    }

    /** An upward-facing barrel with the loot table {@code chests/<table>}. */
    public void barrel(int x, int y, int z, String table) {
        BlockPos at = pos(x, y, z);
        if (!box.isInside(at)) return;
        level.setBlock(at, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP), 2);
        RandomizableContainer.setBlockEntityLootTable(level, random, at,
                ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/" + table)));
    }

    /**
     * A mob spawner for {@code entityId}, falling back to zombies for unknown ids. The spawned
     * entity carries the floor tag, and the spawn potentials are removed so only that entry is
     * used.
     */
    public void spawner(int x, int y, int z, String entityId, int floor) {
        BlockPos at = pos(x, y, z);
        if (!box.isInside(at)) return;
        level.setBlock(at, Blocks.SPAWNER.defaultBlockState(), 2);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.parse(entityId)).orElse(EntityType.ZOMBIE);
        if (level.getBlockEntity(at) instanceof SpawnerBlockEntity spawner) {
            spawner.setEntityId(type, random);
            // The spawner is edited through its saved tag: write it out, patch it, read it back.
            CompoundTag data = spawner.saveWithoutMetadata(level.registryAccess());
            // getCompound returns a detached empty tag when the key is absent, which is why each
            // level is put back below.
            CompoundTag spawnData = data.getCompound("SpawnData");
            CompoundTag entity = spawnData.getCompound("entity");
            ListTag tags = new ListTag();
            tags.add(StringTag.valueOf(LabyrinthMobBuffs.floorTag(floor)));
            // Replaces any Tags list the entity already had. The floor tag is added even for floor
            // 0, unlike in mob().
            entity.put("Tags", tags);
            spawnData.put("entity", entity);
            data.put("SpawnData", spawnData);
            // With no potentials left, loading keeps SpawnData as the only entry.
            data.remove("SpawnPotentials");
            spawner.loadWithComponents(data, level.registryAccess());
        }
    }

    /** A persistent mob standing at a local position, tagged with the floor when it is positive. */
    public void mob(int x, int y, int z, EntityType<? extends Mob> type, int floor) {
        BlockPos at = pos(x, y, z);
        if (!box.isInside(at)) return;
        var mob = type.create(level.getLevel());
        // Nothing is spawned when create yields no entity.
        if (mob == null) return;
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                random.nextFloat() * 360.0f, 0.0f);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                MobSpawnType.STRUCTURE, null);
        // Structure mobs must not despawn.
        mob.setPersistenceRequired();
        if (floor > 0) mob.addTag(LabyrinthMobBuffs.floorTag(floor));
        // Also adds any passengers finalizeSpawn attached.
        level.addFreshEntityWithPassengers(mob);
    }

    public void water(int x, int y, int z) {
        set(x, y, z, Fluids.WATER.defaultFluidState().createLegacyBlock());
    }

    // ---- escape hatches for pieces with real control flow ---------------------------

    public WorldGenLevel level() {
        return level;
    }

    public RandomSource random() {
        return random;
    }

    /** True when a local column lands inside the horizontal extent of the box being generated. */
    public boolean columnInside(int x, int z) {
        // Like foundation(), checks only x and z and ignores height.
        BlockPos at = pos(x, 0, z);
        return at.getX() >= box.minX() && at.getX() <= box.maxX()
                && at.getZ() >= box.minZ() && at.getZ() <= box.maxZ();
    }

    /** World position of a local coordinate; same as {@link #pos}. */
    public BlockPos world(int x, int y, int z) {
        return pos(x, y, z);
    }

}
