package com.github.ixrotro.trnightmare.feature.worldraid;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.config.world.WorldRaidConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.feature.nation.WardPylonBlockEntity;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthStructure;

import io.github.manasmods.tensura.registry.dimension.TensuraDimensions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Block destruction for world raids. Decision helpers (is griefing allowed, is this block
 * breakable, is this position protected) plus the grief paths themselves: {@link #hit} chews a
 * single block through multiple strikes with block-cracking progress, {@link #dig} clears the
 * obstacle between the raider and its goal, {@link #ignite} sets fires, {@link #blast}
 * detonates an explosion ahead of the raider.
 */
public final class WorldRaidDestruction {

    /** Blocks raid beasts never break. */
    public static final TagKey<Block> IMMUNE = BlockTags.create(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "world_raid_immune"));

    /** Block chip damage is forgotten after this many ticks without a new hit. */
    private static final long DAMAGE_DECAY_TICKS = 600L;

    /**
     * Static helpers only; never instantiated.
     */
    private WorldRaidDestruction() {
    }

    static WorldRaidConfig cfg() {
        return WorldRaidConfig.get();
    }

    /** Whether raid beasts may destroy blocks in {@code level} at all. */
    public static boolean allowed(ServerLevel level, @Nullable Entity actor) {
        WorldRaidConfig cfg = cfg();
        // The labyrinth dimension is always off-limits whatever the config. With the gamerule
        // respected, the NeoForge grief hook decides for this actor; otherwise only the config
        // switch counts.
        if (!cfg.griefing || level.dimension().equals(TensuraDimensions.LABYRINTH)) return false;
        return !cfg.respectMobGriefingGamerule || EventHooks.canEntityGrief(level, actor);
    }

    /** Whether {@code pos} lies inside a labyrinth structure; answers are cached per chunk. */
    static boolean inLabyrinth(ServerLevel level, BlockPos pos, Map<Long, Boolean> cache) {
        // Keyed by chunk, not block, so the first answer for any position is reused for the whole
        // chunk.
        long chunk = ChunkPos.asLong(pos);
        Boolean hit = cache.get(chunk);
        if (hit != null) return hit;
        boolean inside = false;
        for (Structure structure : level.structureManager().getAllStructuresAt(pos).keySet()) {
            if (structure instanceof LabyrinthStructure) {
                inside = true;
                break;
            }
        }
        // Bounds memory: past 4096 chunks the cache is emptied at once and refilled on demand.
        if (cache.size() > 4096) cache.clear();
        cache.put(chunk, inside);
        return inside;
    }

    static boolean spawnProtected(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        // Vanilla spawn protection is applied only to the overworld of a dedicated server; a
        // radius of zero or less disables it.
        if (!server.isDedicatedServer() || !level.dimension().equals(Level.OVERWORLD)) return false;
        int radius = server.getSpawnProtectionRadius();
        if (radius <= 0) return false;
        BlockPos spawn = level.getSharedSpawnPos();
        // Square test on X and Z, height ignored. With radius 16 and spawn at 0,0, x=16 is
        // protected and x=17 is not.
        return Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= radius;
    }

    /**
     * Whether a block position is off-limits: unloaded, outside the border, inside a labyrinth,
     * inside vanilla spawn protection, or — with FTB Chunks respect on — inside claimed land
     * that no registered nation owns.
     */
    static boolean protectedPos(ServerLevel level, BlockPos pos, Map<Long, Boolean> cache) {
        // Unloaded positions count as protected, so grief never reaches into chunks that are not
        // loaded.
        if (!level.isLoaded(pos)) return true;
        if (!level.getWorldBorder().isWithinBounds(pos)) return true;
        if (inLabyrinth(level, pos, cache)) return true;
        if (spawnProtected(level, pos)) return true;
        if (cfg().respectFtbClaims) {
            long chunk = ChunkPos.asLong(pos);
            // Claimed chunks stay protected unless a nation owns them; nation land is handled by
            // the ward-dome path in hit.
            if (FtbChunksCompat.claimed(level.dimension(), chunk)
                    && NationService.data(level.getServer()).nationAt(level.dimension(), chunk) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code state} at {@code pos} may be destroyed at all. Air, liquids, immune blocks,
     * unbreakable or too hard blocks, and block entities other than containers are spared, as
     * are protected positions.
     */
    static boolean breakable(ServerLevel level, BlockPos pos, BlockState state, Map<Long, Boolean> cache) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock) return false;
        if (state.is(IMMUNE)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks; anything harder than maxBlockHardness is
        // spared too.
        if (hardness < 0f || hardness > cfg().maxBlockHardness) return false;
        if (state.hasBlockEntity()) {
            BlockEntity be = level.getBlockEntity(pos);
            // Among block entities only containers may be broken; a block that reports one but has
            // none in the world counts as plain.
            if (be != null && !(be instanceof Container)) return false;
        }
        // Protection is checked last, after the cheaper tests on the state.
        return !protectedPos(level, pos, cache);
    }

    /**
     * The cracking id for a position: negative and derived from the position alone, so it stays
     * clear of entity ids and the same block always gets the same id.
     */
    private static int breakerId(BlockPos pos) {
        // The masked hash is 0..0x0FFFFFFF, so ids fall in -0x3FFFFFFF..-0x30000000; positions
        // whose hashes share the low 28 bits get the same id.
        return -0x30000000 - (Long.hashCode(pos.asLong()) & 0x0FFFFFFF);
    }

    /**
     * One swing at {@code pos}. On nation land with ward domes, the domes absorb the blow. Otherwise
     * the block accumulates damage and breaks once it reaches {@code 1 + hardness *}
     * {@link WorldRaidConfig#hitsPerHardness hitsPerHardness}.
     *
     * @return whether the swing connected with something that takes the hit.
     */
    static boolean hit(ServerLevel level, WorldRaidEvent event, Entity actor, BlockPos pos, float power) {
        WorldRaidEvent.Runtime rt = event.runtime();
        BlockState state = level.getBlockState(pos);
        // False tells the caller nothing took the blow, so it can try another block.
        if (!breakable(level, pos, state, rt.labyrinthChunks)) return false;

        if (cfg().wardPylonsAbsorb) {
            Nation owner = NationService.data(level.getServer()).nationAt(level.dimension(), ChunkPos.asLong(pos));
            if (owner != null) {
                List<WardPylonBlockEntity> domes = NationSiege.domesAt(level, Vec3.atCenterOf(pos), owner);
                if (!domes.isEmpty()) {
                    // Domes take four times the swing's power and the block itself stays
                    // untouched.
                    NationSiege.strikeDomes(domes, power * 4f);
                    return true;
                }
            }
        }

        // Example: hardness 1.5 with hitsPerHardness 2 needs 1 + 1.5 × 2 = 4 damage. Negative
        // hardness counts as 0, so at least 1 is always needed.
        float required = (float) Math.max(1.0,
                1.0 + Math.max(0f, state.getDestroySpeed(level, pos)) * cfg().hitsPerHardness);
        long pos64 = pos.asLong();
        float dealt = rt.blockDamage.getOrDefault(pos64, 0f) + power;
        if (dealt >= required) {
            // Both maps are cleared together so decay and clear never see a half-removed entry.
            rt.blockDamage.remove(pos64);
            rt.blockDamageAt.remove(pos64);
            // The crack overlay is removed with the same id that drew it before the block goes.
            level.destroyBlockProgress(breakerId(pos), pos, -1);
            level.destroyBlock(pos, cfg().dropBrokenBlocks, actor);
            return true;
        }
        rt.blockDamage.put(pos64, dealt);
        rt.blockDamageAt.put(pos64, level.getGameTime());
        // Crack stage 0..9 from the fraction dealt: 2 of 4 damage gives stage 5.
        level.destroyBlockProgress(breakerId(pos), pos, Mth.clamp((int) (dealt / required * 10f), 0, 9));
        level.playSound(null, pos, state.getSoundType(level, pos, actor).getHitSound(), SoundSource.BLOCKS, 1f, 0.7f);
        return true;
    }

    /**
     * Swing at whatever blocks the way to the goal — the face blocks horizontally, the roof when
     * climbing, the floor when dropping, or the column straight above or below.
     *
     * @return whether something was swung at.
     */
    static boolean dig(ServerLevel level, WorldRaidEvent event, Mob mob, BlockPos goal, float power) {
        Vec3 at = mob.position();
        double dx = (goal.getX() + 0.5) - at.x;
        double dz = (goal.getZ() + 0.5) - at.z;
        double dy = goal.getY() - at.y;
        // Within 1.5 blocks horizontally and under 2 vertically the mob counts as arrived and
        // nothing is dug.
        if (dx * dx + dz * dz < 1.5 * 1.5 && Math.abs(dy) < 2.0) return false; // at the goal

        // The larger horizontal offset picks the face; a tie goes to north or south.
        Direction facing = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        if (dx * dx + dz * dz < 1.5 * 1.5) facing = null; // goal is below/above; no horizontal face

        // Footprint clamped to 1..3 blocks wide and 2..4 tall, so large mobs still cut bounded
        // tunnels.
        int width = Mth.clamp(Mth.ceil(mob.getBbWidth()), 1, 3);
        int height = Mth.clamp(Mth.ceil(mob.getBbHeight()), 2, 4);
        BlockPos feet = mob.blockPosition();
        int from = 0, to = height - 1;
        // Rows are scanned relative to the feet: for height 2 that is 0..1 on level ground, 1..2
        // climbing and -1..0 dropping.
        if (dy > 1.5) { from = 1; to = height; }        // climbing: shift the face up one
        else if (dy < -1.5) { from = -1; to = height - 2; } // dropping: shift the face down one

        if (facing == null) { // straight up or down
            // Straight up strikes the block just above the head; straight down strikes the block
            // under the feet.
            BlockPos roof = dy > 0 ? feet.above(height) : feet.below();
            return hit(level, event, mob, roof, power);
        }

        // The face sits just past the mob's half-width: width 0.6 gives 1 block ahead, width 2.5
        // gives 2.
        BlockPos base = feet.relative(facing, (int) Math.floor(mob.getBbWidth() / 2.0) + 1);
        Direction side = facing.getClockWise();
        // Width 1 covers offset 0, width 2 covers 0..1, width 3 covers -1..1 across the face.
        int left = -(width - 1) / 2;
        int right = width / 2;
        for (int y = from; y <= to; y++) {
            for (int s = left; s <= right; s++) {
                BlockPos pos = base.relative(side, s).above(y);
                BlockState face = level.getBlockState(pos);
                // Only blocks that stop movement are struck; air and passable blocks are skipped.
                if (face.isAir() || !face.blocksMotion()) continue;
                // At most one block is struck per call; the first that takes the hit ends the
                // scan.
                if (hit(level, event, mob, pos, power)) return true;
            }
        }
        // Climbing with a clear face still needs headroom above the mob.
        if (dy > 1.5) return hit(level, event, mob, feet.above(height), power); // the roof itself
        return false;
    }

    /** Set fire on an open, unprotected spot near the mob. */
    static void ignite(ServerLevel level, WorldRaidEvent event, Mob mob) {
        RandomSource random = mob.getRandom();
        Map<Long, Boolean> cache = event.runtime().labyrinthChunks;
        for (int tries = 0; tries < 6; tries++) {
            // Offsets -4..4 on X and Z and -2..2 on Y around the feet; after six failed tries
            // nothing is lit.
            BlockPos pos = mob.blockPosition().offset(random.nextInt(9) - 4, random.nextInt(5) - 2, random.nextInt(9) - 4);
            if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()) continue;
            if (!BaseFireBlock.canBePlacedAt(level, pos, Direction.UP)) continue;
            // The block below is checked too, since the fire rests on it.
            if (protectedPos(level, pos, cache) || protectedPos(level, pos.below(), cache)) continue;
            // Needs a flammable neighbour, or a 25% chance without one.
            boolean fuel = false;
            for (Direction dir : Direction.values()) {
                BlockPos neighbour = pos.relative(dir);
                if (level.getBlockState(neighbour).isFlammable(level, neighbour, dir.getOpposite())) {
                    fuel = true;
                    break;
                }
            }
            if (!fuel && random.nextFloat() > 0.25f) continue;
            level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
            return;
        }
    }

    /**
     * Explosion ahead of the raider toward the goal. Uses the mob explosion interaction when the
     * mob-griefing gamerule is respected, TNT interaction otherwise.
     */
    static void blast(ServerLevel level, WorldRaidEvent event, Mob mob, BlockPos goal) {
        Vec3 at = mob.position();
        Vec3 toward = new Vec3(goal.getX() + 0.5 - at.x, 0, goal.getZ() + 0.5 - at.z);
        // With the goal straight above or below, the flattened look direction is used; if that is
        // zero as well the fuse sits at the mob itself.
        if (toward.lengthSqr() < 1.0E-4) toward = mob.getLookAngle().multiply(1, 0, 1);
        if (toward.lengthSqr() < 1.0E-4) toward = Vec3.ZERO;
        else toward = toward.normalize();
        // Example: a mob 0.6 wide and 1.8 tall sets the fuse 1.8 blocks ahead and 0.9 up.
        Vec3 fuse = at.add(toward.scale(mob.getBbWidth() / 2.0 + 1.5))
                .add(0, Math.min(1.5, mob.getBbHeight() / 2.0), 0);
        // No detonation on protected ground.
        if (protectedPos(level, BlockPos.containing(fuse), event.runtime().labyrinthChunks)) return;
        Level.ExplosionInteraction interaction = cfg().respectMobGriefingGamerule
                ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.TNT;
        // Power is at least 0.5; fire needs both a burning faction and fires enabled in config.
        level.explode(mob, fuse.x, fuse.y, fuse.z,
                (float) Math.max(0.5, cfg().explosionPower),
                event.faction.burns() && cfg().fires, interaction);
    }

    /** Detonation filter: air and blocks a raid may destroy may burst; everything else stays. */
    static boolean explosionMayBreak(ServerLevel level, BlockPos pos, WorldRaidEvent event) {
        BlockState state = level.getBlockState(pos);
        // Air always passes; solid blocks face the same rules as a swing.
        if (state.isAir()) return true;
        return breakable(level, pos, state, event.runtime().labyrinthChunks);
    }

    /** Forget chip damage that nobody kept swinging at: cracks vanish, damage resets. */
    static void decay(ServerLevel level, WorldRaidEvent event) {
        WorldRaidEvent.Runtime rt = event.runtime();
        long now = level.getGameTime();
        Iterator<Map.Entry<Long, Long>> it = rt.blockDamageAt.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> entry = it.next();
            // Entries younger than 600 ticks stay; a stamp later than now is dropped as well.
            if (now - entry.getValue() < DAMAGE_DECAY_TICKS && now >= entry.getValue()) continue;
            BlockPos pos = BlockPos.of(entry.getKey());
            // Crack, damage and stamp are removed together.
            level.destroyBlockProgress(breakerId(pos), pos, -1);
            rt.blockDamage.remove(entry.getKey());
            it.remove();
        }
    }

    /** Event teardown: every crack the swarm left on the world goes with it. */
    static void clear(ServerLevel level, WorldRaidEvent event) {
        WorldRaidEvent.Runtime rt = event.runtime();
        // Cracks are found through blockDamage keys, which hit keeps in step with blockDamageAt.
        for (long packed : rt.blockDamage.keySet()) {
            BlockPos pos = BlockPos.of(packed);
            level.destroyBlockProgress(breakerId(pos), pos, -1);
        }
        rt.blockDamage.clear();
        rt.blockDamageAt.clear();
    }
}
