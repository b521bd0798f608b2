package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.world.TensuraGameRules;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Throttled true-dragon block edits.
 * <p>
 * Each {@link Job} collects positions from its shape helpers, sorted by the shape's own metric and carried with a
 * per-point power that decays toward the shape's edge. {@link #tick} drains at most {@link #BLOCKS_PER_TICK} block
 * edits and {@link #EFFECTS_PER_TICK} break effects per tick.
 * <p>
 * Every edit re-checks {@link #editable} at apply time and is offered to the skill grief pre-event through
 * {@link TensuraEventCompat}, then reported via the post-event.
 */
public final class TrueDragonGrief {
    /** Block edit budget per server tick. */
    private static final int BLOCKS_PER_TICK = 1536;
    /** Block break effects per server tick. */
    private static final int EFFECTS_PER_TICK = 64;

    /**
     * Drained in order and mutated only by tick; new jobs go to INCOMING so an action that submits
     * during the drain does not modify this list while it is being iterated.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /** Jobs submitted since the last tick, merged into {@link #JOBS} at the start of the next one. */
    private static final List<Job> INCOMING = new ArrayList<>();

    private TrueDragonGrief() {
    }

    private record Entry(long pos, double power, double key) {
    }

    /**
     * Applies one edit. Implementations set/destroy blocks through {@link Ctx} so grief checks and the budget apply.
     * {@code power} is 0..1, decaying from the shape's core to its edge.
     */
    @FunctionalInterface
    public interface Action {
        void apply(Ctx ctx, BlockPos pos, BlockState state, float power);
    }

    /**
     * Per-position context handed to an {@link Action}. Counts the edits made ({@link #changed}) and the remaining
     * break effects so the drain loop can read them back.
     */
    public static final class Ctx {
        public final ServerLevel level;
        @Nullable
        public final LivingEntity owner;
        public final ManasSkillInstance instance;
        public final RandomSource random;
        int changed;
        int effects;

        Ctx(ServerLevel level, @Nullable LivingEntity owner, ManasSkillInstance instance, RandomSource random, int effects) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.random = random;
            this.effects = effects;
        }

        /** True when this position is loaded, editable and not vetoed by the grief pre-event. */
        public boolean claim(BlockPos pos) {
            // For actions that edit outside set(): check with claim first and call claimed after
            // the edit so events and the budget stay consistent.
            if (!level.isLoaded(pos)) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            return editable(level, pos, state)
                    && !TensuraEventCompat.isSkillGriefPreVetoed(instance, level, owner, pos);
        }

        /** Reports an edit allowed by {@link #claim} to the grief post-event and counts it against the budget. */
        public void claimed(BlockPos pos) {
            TensuraEventCompat.fireSkillGriefPost(instance, level, owner, pos);
            changed++;
        }

        public boolean set(BlockPos pos, BlockState next) {
            if (!level.isLoaded(pos)) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            // Block states are shared instances, so identity means no change. No-op writes skip
            // the grief events and are not counted.
            if (state == next || !editable(level, pos, state)
                    || TensuraEventCompat.isSkillGriefPreVetoed(instance, level, owner, pos)) {
                return false;
            }
            // Break particles and sound are used only when a solid, non-fluid block is removed and
            // the effects budget remains. Everything else is a plain setBlock with flags 3
            // (neighbour update plus client sync).
            if (next.isAir() && !state.isAir() && effects > 0 && state.getFluidState().isEmpty()) {
                // break with effects but without drops, limited by the effects budget
                level.destroyBlock(pos, false, owner);
                effects--;
            } else {
                level.setBlock(pos, next, 3);
            }
            claimed(pos);
            return true;
        }

        public boolean destroy(BlockPos pos) {
            return set(pos, Blocks.AIR.defaultBlockState());
        }

        public boolean chance(double chance) {
            return random.nextDouble() < chance;
        }
    }

    /** One queued grief shape. Build with the shape helpers, then {@link #submit()}; jobs drain in enqueue order. */
    public static final class Job {
        final ServerLevel level;
        @Nullable
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final Action action;
        final RandomSource random;
        final LongArrayList positions = new LongArrayList();
        final FloatArrayList powers = new FloatArrayList();
        final LongSet seen = new LongOpenHashSet();
        long startAt;
        int cursor;

        Job(ServerLevel level, @Nullable LivingEntity owner, ManasSkillInstance instance, Action action) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.action = action;
            // Each job gets its own random, seeded from the level's, for its scatter and chance
            // draws.
            this.random = RandomSource.create(level.random.nextLong());
            this.startAt = level.getGameTime();
        }

        /** Ticks to wait before this job starts draining. */
        public Job delay(int ticks) {
            // Negative delays are treated as zero.
            this.startAt = level.getGameTime() + Math.max(0, ticks);
            return this;
        }

        public Job add(BlockPos pos, float power) {
            // Out-of-height positions are dropped. The seen set keeps only the first add of a
            // position along with its power, so after sorting the earliest entry by the shape's
            // key wins.
            if (pos.getY() >= level.getMinBuildHeight() && pos.getY() < level.getMaxBuildHeight() && seen.add(pos.asLong())) {
                positions.add(pos.asLong());
                powers.add(Mth.clamp(power, 0f, 1f));
            }
            return this;
        }

        private Job addSorted(List<Entry> entries) {
            // List.sort is stable, so entries with equal keys keep the loop order.
            entries.sort((a, b) -> Double.compare(a.key, b.key));
            for (Entry e : entries) {
                add(BlockPos.of(e.pos), (float) e.power);
            }
            return this;
        }

        /** Solid ball: nearest-the-center first (power 1.0 at the center, linear to 0.0 at the radius). */
        public Job sphere(Vec3 center, double radius) {
            int r = Mth.ceil(radius);
            BlockPos origin = BlockPos.containing(center);
            List<Entry> entries = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = origin.offset(dx, dy, dz);
                        double d = Vec3.atCenterOf(pos).distanceTo(center);
                        if (d <= radius) {
                            // Power falls linearly with distance. With radius 4, a block 1 away
                            // gets 0.75. The 0.5 floor avoids dividing by zero for radius 0.
                            entries.add(new Entry(pos.asLong(), 1.0 - d / Math.max(0.5, radius), d));
                        }
                    }
                }
            }
            return addSorted(entries);
        }

        /** Capsule around the segment from {@code a} to {@code b}, ordered along the axis from {@code a}. */
        public Job capsule(Vec3 a, Vec3 b, double radius) {
            Vec3 seg = b.subtract(a);
            // The floor keeps the division finite when a equals b, which turns the shape into a
            // ball around a.
            double lenSq = Math.max(1.0E-6, seg.lengthSqr());
            int minX = Mth.floor(Math.min(a.x, b.x) - radius);
            int maxX = Mth.ceil(Math.max(a.x, b.x) + radius);
            int minY = Mth.floor(Math.min(a.y, b.y) - radius);
            int maxY = Mth.ceil(Math.max(a.y, b.y) + radius);
            int minZ = Mth.floor(Math.min(a.z, b.z) - radius);
            int maxZ = Mth.ceil(Math.max(a.z, b.z) + radius);
            List<Entry> entries = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        Vec3 c = new Vec3(x + 0.5, y + 0.5, z + 0.5);
                        // k is the clamped projection onto the segment, giving round ends. It is
                        // also the sort key, so edits run from a toward b.
                        double k = Mth.clamp(c.subtract(a).dot(seg) / lenSq, 0.0, 1.0);
                        double d = a.add(seg.scale(k)).distanceTo(c);
                        if (d <= radius) {
                            entries.add(new Entry(BlockPos.asLong(x, y, z), 1.0 - d / Math.max(0.5, radius), k));
                        }
                    }
                }
            }
            return addSorted(entries);
        }

        /** Forward cone from {@code origin} along {@code dir}, nearest first. */
        public Job cone(Vec3 origin, Vec3 dir, double range, double halfAngleDegrees) {
            Vec3 look = dir.normalize();
            double cos = Math.cos(Math.toRadians(halfAngleDegrees));
            int r = Mth.ceil(range);
            BlockPos base = BlockPos.containing(origin);
            List<Entry> entries = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = base.offset(dx, dy, dz);
                        Vec3 to = Vec3.atCenterOf(pos).subtract(origin);
                        double d = to.length();
                        // Positions closer than one block are skipped, which also keeps 1/d
                        // finite. A 30 degree half angle accepts directions with a dot product of
                        // at least about 0.866.
                        if (d > range || d < 1.0 || to.scale(1.0 / d).dot(look) < cos) {
                            continue;
                        }
                        entries.add(new Entry(pos.asLong(), 1.0 - d / range, d));
                    }
                }
            }
            return addSorted(entries);
        }

        /** XZ disc projected onto the terrain surface. */
        public Job surfaceDisc(Vec3 center, double radius, int scanUp, int scanDown) {
            return surfaceRing(center, 0.0, radius, scanUp, scanDown);
        }

        /** Surface-projected ring over XZ columns whose distance lies in [inner, outer]. */
        public Job surfaceRing(Vec3 center, double inner, double outer, int scanUp, int scanDown) {
            int r = Mth.ceil(outer);
            int cx = Mth.floor(center.x);
            int cz = Mth.floor(center.z);
            int cy = Mth.floor(center.y);
            List<Entry> entries = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Distance is measured in XZ from the column's block centre; height comes from
                    // the surface scan.
                    double d = Math.sqrt((cx + dx + 0.5 - center.x) * (cx + dx + 0.5 - center.x)
                            + (cz + dz + 0.5 - center.z) * (cz + dz + 0.5 - center.z));
                    if (d > outer || d < inner) {
                        continue;
                    }
                    BlockPos top = surface(level, cx + dx, cz + dz, cy, scanUp, scanDown);
                    if (top != null) {
                        entries.add(new Entry(top.asLong(), 1.0 - d / Math.max(0.5, outer), d));
                    }
                }
            }
            return addSorted(entries);
        }

        /** Random surface-projected blocks across the XZ disc. */
        public Job surfaceScatter(Vec3 center, double radius, int count, int scanUp, int scanDown) {
            int cy = Mth.floor(center.y);
            for (int i = 0; i < count; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // The square root spreads samples evenly over the disc's area instead of bunching
                // them at the centre. Repeated columns are dropped, so fewer than count positions
                // may be added.
                double d = radius * Math.sqrt(random.nextDouble());
                BlockPos top = surface(level, Mth.floor(center.x + Math.cos(angle) * d), Mth.floor(center.z + Math.sin(angle) * d), cy, scanUp, scanDown);
                if (top != null) {
                    add(top, (float) (1.0 - d / Math.max(0.5, radius)));
                }
            }
            return this;
        }

        /** Random topmost motion-blocking blocks across the XZ disc. */
        public Job skyScatter(Vec3 center, double radius, int count) {
            for (int i = 0; i < count; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double d = radius * Math.sqrt(random.nextDouble());
                int x = Mth.floor(center.x + Math.cos(angle) * d);
                int z = Mth.floor(center.z + Math.sin(angle) * d);
                // only sample columns whose chunk is loaded
                if (level.hasChunkAt(new BlockPos(x, 0, z))) {
                    add(sky(level, x, z), (float) (1.0 - d / Math.max(0.5, radius)));
                }
            }
            return this;
        }

        /** Queues this job; empty jobs and jobs in levels where grief is not allowed are dropped. */
        public void submit() {
            // The grief rule is checked here and again on every tick of the drain.
            if (!positions.isEmpty() && allowed(level)) {
                INCOMING.add(this);
            }
        }
    }

    /** Grief gate: only server levels with skill grief enabled. */
    public static boolean allowed(Level level) {
        return level instanceof ServerLevel && TensuraGameRules.canSkillGrief(level);
    }

    public static Job job(ServerLevel level, @Nullable LivingEntity owner, ManasSkillInstance instance, Action action) {
        return new Job(level, owner, instance, action);
    }

    /**
     * Applies an action immediately at one position through a fresh {@link Ctx}. Does not count against the per-tick
     * budget.
     */
    public static void now(ServerLevel level, @Nullable LivingEntity owner, ManasSkillInstance instance, BlockPos pos, float power, Action action) {
        if (!allowed(level) || !level.isLoaded(pos)) {
            return;
        }
        // Uses the level's random and its own budget of 4 break effects. Edits made here are not
        // counted anywhere.
        action.apply(new Ctx(level, owner, instance, level.random, 4), pos, level.getBlockState(pos), power);
    }

    /** Drains queued jobs, at most {@link #BLOCKS_PER_TICK} block edits / {@link #EFFECTS_PER_TICK} effects this tick. */
    public static void tick(MinecraftServer server) {
        if (!INCOMING.isEmpty()) {
            JOBS.addAll(INCOMING);
            INCOMING.clear();
        }
        if (JOBS.isEmpty()) {
            return;
        }
        int budget = BLOCKS_PER_TICK;
        int effects = EFFECTS_PER_TICK;
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext() && budget > 0) {
            Job job = it.next();
            // Jobs from another server instance, or whose level turned the grief rule off
            // mid-drain, are dropped along with their remaining positions.
            if (job.level.getServer() != server || !TensuraGameRules.canSkillGrief(job.level)) {
                it.remove();
                continue;
            }
            // A delayed job keeps its place without blocking the jobs queued after it.
            if (job.level.getGameTime() < job.startAt) {
                continue;
            }
            Ctx ctx = new Ctx(job.level, job.owner, job.instance, job.random, effects);
            // Caps how many positions one job visits per tick at four times the remaining edit
            // budget (1536 gives 6144). Positions that yield no edit still cost a check, so long
            // runs of rejected blocks cannot stall the tick.
            int checks = budget * 4;
            // An action may edit several blocks, so changed can overshoot the budget. The budget
            // then goes negative and stops the outer loop.
            while (job.cursor < job.positions.size() && ctx.changed < budget && checks-- > 0) {
                BlockPos pos = BlockPos.of(job.positions.getLong(job.cursor));
                float power = job.powers.getFloat(job.cursor);
                // The cursor advances before the load check, so positions in unloaded chunks are
                // skipped for good, not retried.
                job.cursor++;
                if (job.level.isLoaded(pos)) {
                    job.action.apply(ctx, pos, job.level.getBlockState(pos), power);
                }
            }
            budget -= ctx.changed;
            // The effects budget is shared across all jobs drained this tick.
            effects = ctx.effects;
            if (job.cursor >= job.positions.size()) {
                it.remove();
            }
        }
    }

    /**
     * May a grief edit touch this block at all? Air always passes; block entities, unbreakable blocks and blocks tagged
     * skill-unbreakable or magic-explosion-immune are never edited.
     */
    public static boolean editable(Level level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return true;
        }
        // A negative destroy speed marks unbreakable blocks. Block entities are checked both on
        // the state and at the position.
        return !state.hasBlockEntity()
                && state.getDestroySpeed(level, pos) >= 0.0f
                && !state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                && !state.is(TensuraBlockTags.MAGIC_EXPLOSION_IMMUNE)
                && level.getBlockEntity(pos) == null;
    }

    /** Plant matter and other replaceable non-fluid blocks, excluding snow and fire. */
    public static boolean isPlant(BlockState state) {
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && (state.is(BlockTags.REPLACEABLE_BY_TREES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS)
                || state.is(BlockTags.CAVE_VINES)
                || state.is(Blocks.SUGAR_CANE)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.BAMBOO)
                || state.canBeReplaced() && !state.is(Blocks.SNOW) && !state.is(BlockTags.FIRE));
    }

    /** Glass, leaves, snow, carpets, light sources, banners and plant matter. */
    public static boolean isFragile(BlockState state) {
        return state.is(Tags.Blocks.GLASS_BLOCKS)
                || state.is(Tags.Blocks.GLASS_PANES)
                || state.is(BlockTags.LEAVES)
                || state.is(Blocks.SNOW)
                || state.is(BlockTags.WOOL_CARPETS)
                || state.is(Blocks.TORCH)
                || state.is(Blocks.WALL_TORCH)
                || state.is(Blocks.LANTERN)
                || state.is(BlockTags.BANNERS)
                || isPlant(state);
    }

    /** Natural stone and cobblestone variants. */
    public static boolean isStone(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.STONE_ORE_REPLACEABLES)
                || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.COBBLED_DEEPSLATE)
                || state.is(Blocks.MOSSY_COBBLESTONE);
    }

    /** Stone plus the loose/soft earth around it. */
    public static boolean isEarth(BlockState state) {
        return isStone(state)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Tags.Blocks.SANDSTONE_BLOCKS)
                || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.FARMLAND)
                || state.is(TensuraBlockTags.EARTH_SKILL_BREAKABLE);
    }

    /** Standable ground: a non-air block with a sturdy top face. */
    public static boolean solidTop(Level level, BlockPos pos, BlockState state) {
        return !state.isAir() && state.isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * First non-air block with air above it in the column, scanning down from {@code scanUp} above {@code fromY} to
     * {@code scanDown} below.
     */
    @Nullable
    public static BlockPos surface(Level level, int x, int z, int fromY, int scanUp, int scanDown) {
        // The start block is never returned; it only seeds airAbove. The result is null if no
        // air-topped block is found down to bottom.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, Math.min(fromY + scanUp, level.getMaxBuildHeight() - 1), z);
        int bottom = Math.max(fromY - scanDown, level.getMinBuildHeight());
        boolean airAbove = level.getBlockState(pos).isAir();
        while (pos.getY() > bottom) {
            pos.move(Direction.DOWN);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                airAbove = true;
                continue;
            }
            if (airAbove) {
                return pos.immutable();
            }
        }
        return null;
    }

    /** Topmost motion-blocking block in the column. */
    public static BlockPos sky(Level level, int x, int z) {
        // The heightmap gives the first free y above the top block, hence the -1.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
    }

    /** Places fire only where the position is air and the fire block can survive there. */
    public static void ignite(Ctx ctx, BlockPos pos) {
        // Goes through ctx.set so grief checks, events and counting still apply.
        if (!ctx.level.getBlockState(pos).isAir()) {
            return;
        }
        BlockState fire = BaseFireBlock.getState(ctx.level, pos);
        if (fire.canSurvive(ctx.level, pos)) {
            ctx.set(pos, fire);
        }
    }
}
