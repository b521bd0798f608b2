package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.entity.beam.DragoNovaBeamEntity;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.world.TensuraGameRules;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shared, budgeted block grief for nightmare-dragon abilities.
 *
 * Every ability enqueues its blocks once, and this drains them at a fixed per-tick budget
 * (block changes and break-effects both capped in config). Driven via {@link #tick()}.
 */
public final class DragoNovaGrief {
    private DragoNovaGrief() {
    }

    /** Ticks the beam sweep takes to cover the whole line. */
    private static final int SWEEP_TICKS = 6;

    /** Distance along the beam from its start that is left untouched. */
    private static final double SAFE_DISTANCE = 2.0;

    /**
     * Action codes, stored as longs in Job.actions beside each position.
     */
    private static final int DESTROY = 0, RIM = 1, CRATER_RIM = 2; // CRATER_RIM melts with a higher chance

    private static final List<Job> JOBS = new ArrayList<>();

    /** TRS's {@code canSkillGrief} rule gates every block-breaking ability as a whole. */
    public static boolean allowed(ServerLevel level) {
        return TensuraGameRules.canSkillGrief(level);
    }

    /** Start deconstructing a beam: a widening cone along the line, then a crater at its end once
     *  the sweep finishes, all drained over the following ticks (with a small melted rim). */
    public static void beam(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                     Vec3 start, Vec3 end, float radius, float widths) {
        // Beams shorter than one block are ignored, so BeamJob always gets a non-zero direction.
        if (!allowed(level) || end.distanceToSqr(start) < 1.0) {
            return;
        }
        synchronized (JOBS) {
            JOBS.add(new BeamJob(level, owner, instance, start, end, radius, widths));
        }
    }

    /** Start deconstructing a crater at a point: breaks out the sphere, plus the melted rim just
     *  outside it, drained over the following ticks. */
    public static void crater(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Vec3 at, double radius) {
        if (!allowed(level)) {
            return;
        }
        Job job = new Job(level, owner, instance);
        job.queueSphere(at, radius, RIM);
        synchronized (JOBS) {
            JOBS.add(job);
        }
    }

    /** Drain the queued deconstructions within the per-tick budget. Call once per server tick. */
    public static void tick() {
        synchronized (JOBS) {
            if (JOBS.isEmpty()) {
                return;
            }
            NightmareTrueDragonMagicConfig.DragoNova c = DragoNovaHelper.cfg();
            // All jobs share one budget in list order. Earlier jobs spend first, and once it runs
            // out, later jobs wait a tick. The minimum of 1 keeps jobs draining even with a zero
            // config.
            int budget = Math.max(1, c.griefBlocksPerTick);
            int effects = Math.max(0, c.griefBreakEffectsPerTick);
            Iterator<Job> it = JOBS.iterator();
            while (it.hasNext()) {
                Job job = it.next();
                // A level that is no longer attached to a server drops its job and every block
                // still queued.
                if (job.level.getServer() == null) {
                    it.remove();
                    continue;
                }
                int[] spent = job.tick(budget, effects);
                budget -= spent[0];
                effects -= spent[1];
                if (job.done()) {
                    it.remove();
                }
                // A BeamJob only advances its sweep when this loop reaches it, so a backlog ahead
                // of it stretches the sweep over more server ticks.
                if (budget <= 0) {
                    break;
                }
            }
        }
    }

    /** A shared FIFO of positions to apply, each with what to do when it is reached. */
    private static class Job {
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final RandomSource random;
        /**
         * queue and actions are parallel FIFOs. Every enqueue and dequeue must touch both, or
         * positions and actions fall out of step.
         */
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        final LongArrayFIFOQueue actions = new LongArrayFIFOQueue();
        /**
         * seen is never cleared. A position is queued at most once per job and keeps its first
         * action.
         */
        final LongSet seen = new LongOpenHashSet();

        Job(ServerLevel level, LivingEntity owner, ManasSkillInstance instance) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.random = RandomSource.create(level.random.nextLong());
        }

        void queue(BlockPos pos, int action) {
            long key = pos.asLong();
            if (seen.add(key)) {
                queue.enqueue(key);
                actions.enqueue(action);
            }
        }

        /** Queue a sphere crater: blocks within radius destroyed, a rim just past it gets {@code rimAction}. */
        void queueSphere(Vec3 at, double radius, int rimAction) {
            double rim = DragoNovaHelper.cfg().griefRimThickness;
            double outer = radius + rim;
            // Example: radius 3 and rim 1 give outer 4, so a 9×9×9 cube of 729 positions is
            // scanned.
            int r = Mth.ceil(outer);
            BlockPos center = BlockPos.containing(at);
            List<long[]> shell = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        double d = Vec3.atCenterOf(pos).distanceTo(at);
                        if (d < radius) {
                            queue(pos, DESTROY);
                        } else if (d < outer) {
                            shell.add(new long[] {pos.asLong(), rimAction});
                        }
                    }
                }
            }
            // The shell is queued after the whole interior, so carving comes before melting.
            // Positions already seen keep their earlier action.
            for (long[] s : shell) {
                queue(BlockPos.of(s[0]), (int) s[1]);
            }
        }

        boolean done() {
            return queue.isEmpty();
        }

        /**
         * Applies up to {@code budget} block changes this tick (and at most {@code effects}
         * break-particle events among them). Positions that are unloaded or need no change are
         * consumed without spending budget.
         *
         * @return {spent, effectsSpent}
         */
        int[] tick(int budget, int effects) {
            int used = 0;
            int shown = 0;
            // cap on entries examined per tick, so a backlog of skipped entries can't stall the tick
            int checks = budget * 8;
            while (!queue.isEmpty() && used < budget && checks-- > 0) {
                // Entries are consumed even when skipped, so an unloaded position is dropped, not
                // retried.
                BlockPos pos = BlockPos.of(queue.dequeueLong());
                int action = (int) actions.dequeueLong();
                int result = apply(pos, action, shown < effects);
                if (result > 0) {
                    used++;
                }
                if (result == 2) {
                    shown++;
                }
            }
            return new int[] {used, shown};
        }

        /** @return 0 = not applied (skipped / already changed), 1 = changed silently, 2 = changed with full break effects */
        private int apply(BlockPos pos, int action, boolean showEffect) {
            if (!level.isLoaded(pos)) {
                return 0;
            }
            BlockState state = level.getBlockState(pos);
            // Air and unbreakable blocks (negative destroy speed) are skipped without spending
            // budget.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0) {
                return 0;
            }
            if (TensuraEventCompat.isSkillGriefPreVetoed(instance, level, owner, pos)) {
                return 0;
            }
            int result;
            if (action == DESTROY) {
                // destroyBlock with drop=false gives break particles and sound but no items.
                // Blocks holding fluid are set straight to air instead.
                if (showEffect && state.getFluidState().isEmpty()) {
                    level.destroyBlock(pos, false, owner);
                    result = 2;
                } else {
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    result = 1;
                }
            } else {
                BlockState melted = melt(state, action == CRATER_RIM ? 1.5 : 1.0);
                if (melted == null) {
                    return 0;
                }
                level.setBlock(pos, melted, 3);
                result = 1;
            }
            // notify listeners that a skill changed this block
            TensuraEventCompat.fireSkillGriefPost(instance, level, owner, pos);
            return result;
        }

        // Heat conversion for rim blocks: stone to lava or magma, sand to glass, water sources evaporate.
        private BlockState melt(BlockState state, double scale) {
            NightmareTrueDragonMagicConfig.DragoNova c = DragoNovaHelper.cfg();
            // One roll decides the outcome. Example: melt 0.1 and scorch 0.2 on a crater rim
            // (scale 1.5) give lava below 0.15, magma below 0.45, and otherwise no change.
            double roll = random.nextDouble();
            if (isStone(state)) {
                if (roll < c.griefMeltChance * scale) {
                    return Blocks.LAVA.defaultBlockState();
                }
                if (roll < (c.griefMeltChance + c.griefScorchChance) * scale) {
                    return Blocks.MAGMA_BLOCK.defaultBlockState();
                }
            } else if (state.is(BlockTags.SAND) && roll < c.griefScorchChance * scale) {
                return Blocks.GLASS.defaultBlockState();
            } else if (state.getFluidState().isSource() && state.is(Blocks.WATER)) {
                return Blocks.AIR.defaultBlockState();
            }
            return null;
        }

        private static boolean isStone(BlockState state) {
            return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                    || state.is(BlockTags.STONE_ORE_REPLACEABLES) || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                    || state.is(Blocks.COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE)
                    || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.GRAVEL);
        }

    }

    /**
     * A beam's job: sweeps a square cross-section, sized by the cone radius, along the line over
     * {@link #SWEEP_TICKS} ticks, then queues a crater at the line's end.
     */
    private static final class BeamJob extends Job {
        final Vec3 start;
        final Vec3 dir,  side, up;
        final double length;
        final float radius, widths;
        double front;
        int age;
        boolean cratered;

        BeamJob(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                Vec3 start, Vec3 end, float radius, float widths) {
            super(level, owner, instance);
            Vec3 d = end.subtract(start);
            this.start = start;
            this.length = d.length();
            this.dir = d.normalize();
            Vec3 s = dir.cross(new Vec3(0, 1, 0));
            // A vertical beam makes dir × Y nearly zero, so the X axis is used as side instead.
            if (s.lengthSqr() < 1.0e-4) {
                s = new Vec3(1, 0, 0);
            }
            this.side = s.normalize();
            // side, up and dir form an orthonormal frame. Cross-section coordinates u and v are
            // measured along side and up.
            this.up = side.cross(dir).normalize();
            this.radius = radius;
            this.widths = widths;
        }

        private static boolean inSquare(double u, double v, double half) {
            // The bounds are half-open, so half 2 covers [-2, 2) on both axes.
            return u >= -half && u < half && v >= -half && v < half;
        }

        private double radiusAt(double t) {
            return DragoNovaBeamEntity.coneRadius(radius, widths, t);
        }

        @Override
        boolean done() {
            // Without cratered, a sweep over only air would leave the queue empty, and the job
            // would be removed before its crater.
            return cratered && super.done();
        }

        @Override
        int[] tick(int budget, int effects) {
            if (front < length) {
                age++;
                // Example: a 30-block beam advances 5 blocks on each of its first 6 job ticks, and
                // the crater is queued on the 7th.
                double next = Math.min(length, length * age / (double) SWEEP_TICKS);
                sweep(front, next);
                front = next;
            } else if (!cratered) {
                cratered = true;
                double craterRadius = radiusAt(length) * DragoNovaHelper.cfg().craterScale;
                queueSphere(start.add(dir.scale(length)), craterRadius, CRATER_RIM);
            }
            return super.tick(budget, effects);
        }

        /**
         * Enqueue the cross-section of blocks between the beam distances {@code from} and {@code to}:
         * destroy those inside the square, melt a thin rim just outside it.
         */
        private void sweep(double from, double to) {
            double rim = DragoNovaHelper.cfg().griefRimThickness;
            double pad = radius * 1.5 + rim + 1;
            Vec3 a = start.add(dir.scale(from));
            Vec3 b = start.add(dir.scale(to));
            int minX = Mth.floor(Math.min(a.x, b.x) - pad), minY = Mth.floor(Math.min(a.y, b.y) - pad), minZ = Mth.floor(Math.min(a.z, b.z) - pad);
            int maxX = Mth.ceil(Math.max(a.x, b.x) + pad), maxY = Mth.ceil(Math.max(a.y, b.y) + pad), maxZ = Mth.ceil(Math.max(a.z, b.z) + pad);
            // Y is clamped to the build limits, so no position outside the world is queued.
            minY = Math.max(minY, level.getMinBuildHeight());
            maxY = Math.min(maxY, level.getMaxBuildHeight() - 1);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            List<BlockPos> rims = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        pos.set(x, y, z);
                        Vec3 rel = Vec3.atCenterOf(pos).subtract(start);
                        double t = rel.dot(dir);
                        // The slab is half-open [from, to), so neighbouring slabs never share a
                        // block. Blocks nearer than 2 to the start are never touched.
                        if (t < from || t >= to || t < 2) {
                            continue;
                        }
                        double u = rel.dot(side), v = rel.dot(up);
                        double half = radiusAt(t);
                        if (inSquare(u, v, half)) {
                            queue(pos.immutable(), DESTROY);
                        } else if (inSquare(u, v, half + rim)) {
                            // pos is reused every iteration, so the rim list needs an immutable
                            // copy.
                            rims.add(pos.immutable());
                        }
                    }
                }
            }
            // Rims are queued after this slab's destroys, so carving precedes melting.
            for (BlockPos p : rims) {
                queue(p, RIM);
            }
        }
    }
}
