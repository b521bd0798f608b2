/*
 * Runs one tick of the mining job, in which a subordinate with a pickaxe-grade tool breaks stone
 * and ore inside a 64-block area around origin. Each tick first tries to hand off nearby drops,
 * then checks the tool, then revalidates or searches for a cached target. The search runs at most
 * once per 20 ticks and prefers ores, then nearer blocks, skipping anything near a bed or next to
 * lava. Once in reach, an ore break also takes the connected vein, while a stone break can carve a
 * whole plane under the mass-break buff. The cached target is the only state kept between ticks,
 * apart from the search-cooldown tag.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

public class LeaderJobMine implements ILeaderJob {
    /**
     * Horizontal search reach comes from LeaderProgression.workRange seeded with
     * TARGET_SCAN_RADIUS, while the vertical reach is fixed at ±10.
     */
    private static final int WORK_AREA_RADIUS = 64;
    /**
     * Candidates whose horizontal distance to any home POI is at most this many blocks are
     * skipped, so mining never digs near beds.
     */
    private static final int BED_SAFE_RADIUS = 30;
    private static final int TARGET_SEARCH_COOLDOWN_TICKS = 20;
    private static final int TARGET_SCAN_RADIUS = 12;
    /**
     * findMineTarget keeps only this many nearest candidates, so memory stays bounded while it
     * scans thousands of positions.
     */
    private static final int TARGET_CANDIDATE_LIMIT = 48;
    private static final int BASE_BREAK_TICKS = 8;
    /**
     * Counts positions taken from the BFS queue, including the already-broken start block, so a
     * vein yields at most 12 entries.
     */
    private static final int MAX_VEIN = 12;
    private static final String TAG_LAST_TARGET_SEARCH_TICK = "trnightmare_leader_last_mine_search_tick";

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }

        // Drops are only handled here when some lie within 3.5 blocks. If depositing fails, the
        // tick falls through to mining rather than stalling on an item it cannot store.
        if (LeaderJobWorkHelper.hasNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS, 3.5)
                && LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS)) {
            return;
        }
        // Without a tool that gets drops from plain stone, any cached target is dropped so that
        // work restarts cleanly once a pickaxe is supplied.
        if (!hasPickaxe(subordinate)) {
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.needs_pickaxe");
            return;
        }

        BlockPos target = LeaderJobWorkHelper.getCachedWorkTarget(subordinate);
        // The cached target is rechecked every tick because the block may have been mined,
        // changed, or gained a lava neighbour since it was chosen.
        if (target != null && !isValidTarget(level, subordinate, origin, target)) {
            target = null;
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
        }

        // The cooldown gate means a failed search leaves target null for up to 20 ticks. During
        // that time the subordinate patrols with the no_stone wait status.
        if (target == null
                && LeaderJobWorkHelper.shouldRunCooldown(subordinate, TAG_LAST_TARGET_SEARCH_TICK, TARGET_SEARCH_COOLDOWN_TICKS)) {
            target = findMineTarget(level, subordinate, origin);
            if (target != null) {
                LeaderJobWorkHelper.setCachedWorkTarget(subordinate, target);
            }
        }
        if (target == null) {
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_stone");
            LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
            LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
            return;
        }

        // A reach of 0 is passed. GAVE_UP drops the target so the next permitted search can pick
        // another one, and MOVING simply waits for arrival.
        LeaderJobWorkHelper.Approach approach = LeaderJobWorkHelper.approachBlock(subordinate, target, 0);
        if (approach == LeaderJobWorkHelper.Approach.GAVE_UP) {
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
            return;
        }
        if (approach == LeaderJobWorkHelper.Approach.MOVING) {
            return;
        }

        BlockState targetState = level.getBlockState(target);
        int breakTicks = LeaderJobWorkHelper.scaledBreakTicks(subordinate, targetState, BASE_BREAK_TICKS);
        boolean broken;
        // Ores use advanceBreak and then break the vein found from the still-present ore state
        // captured before the break. Plain stone goes through mineBlockWithAnimation instead.
        if (isOre(targetState)) {
            broken = LeaderJobWorkHelper.advanceBreak(level, subordinate, target, breakTicks);
            if (broken) {
                // Breaking the first block lets the rest of the vein "fall" for free (faster mining).
                LeaderJobWorkHelper.breakBlocks(level, oreVein(level, subordinate, target, targetState),
                        subordinate, origin, WORK_AREA_RADIUS, true);
            }
        } else {
            broken = LeaderJobWorkHelper.mineBlockWithAnimation(level, subordinate, target, breakTicks, origin, WORK_AREA_RADIUS);
            // Mass break: carve the spare work blocks in the mined plane once the primary block is down.
            if (broken && WorkingConditions.has(subordinate, WorkingConditions.BuffKind.MASS_BREAK)) {
                java.util.List<BlockPos> area = massArea(level, subordinate, origin, target);
                if (!area.isEmpty()) {
                    LeaderJobWorkHelper.breakBlocks(level, area, subordinate, origin, WORK_AREA_RADIUS, true);
                }
            }
        }

        // Clearing the cache after a completed break makes the next tick search afresh, subject to
        // the cooldown.
        if (broken) {
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
        }
    }

    /**
     * The spare work area (in blocks beyond the primary {@code target}) per
     * {@code WorkingConditions.config().massBreakRadius}, used by the mass-break buff — a 1-wide ring
     * (3x3 area) or 2-wide (5x5). The plane is perpendicular to the mining direction from
     * {@code target} toward the leader. The floor beneath is left intact.
     */
    private static java.util.List<BlockPos> massArea(ServerLevel level, LivingEntity subordinate,
                                                     BlockPos origin, BlockPos center) {
        // Clamped to 0..2. At 1 the loop yields up to 8 positions (3x3 minus centre), at 2 up to
        // 24 (5x5 minus centre).
        int radius = Math.max(0, Math.min(2, WorkingConditions.config().massBreakRadius));
        java.util.List<BlockPos> area = new ArrayList<>();
        if (radius == 0) {
            return area;
        }
        // The dominant component of the offset from the subordinate's eye to the block centre
        // picks the mining axis. For example, block (10,64,5) seen from x=8.5, eyeY=65.6, z=5.5
        // gives dx=2, dy=1.1, dz=0, so the axis is X and the plane spans Y and Z. Ties between X
        // and Z pick X, and Y only wins when strictly largest.
        double dx = Math.abs(center.getX() + 0.5 - subordinate.getX());
        double dy = Math.abs(center.getY() + 0.5 - subordinate.getEyeY());
        double dz = Math.abs(center.getZ() + 0.5 - subordinate.getZ());
        Direction.Axis axis = (dy > dx && dy > dz) ? Direction.Axis.Y : (dx >= dz) ? Direction.Axis.X : Direction.Axis.Z;
        BlockPos floor = subordinate.blockPosition().below();
        for (int a = -radius; a <= radius; a++) {
            for (int b = -radius; b <= radius; b++) {
                if (a == 0 && b == 0) {
                    continue; // the primary target, already broken
                }
                BlockPos pos = switch (axis) {
                    case X -> center.offset(0, a, b);
                    case Y -> center.offset(a, 0, b);
                    case Z -> center.offset(a, b, 0);
                };
                // Each plane block must pass the same checks as a primary target, and the block
                // under the subordinate's feet is always excluded.
                if (pos.equals(floor) || !isValidTarget(level, subordinate, origin, pos)) {
                    continue;
                }
                area.add(pos.immutable());
            }
        }
        return area;
    }

    /** BFS the connected same-ore vein from {@code start}, capped at {@link #MAX_VEIN}, never leaking into lava or unharvestable blocks. */
    private static List<BlockPos> oreVein(ServerLevel level, LivingEntity subordinate, BlockPos start, BlockState ore) {
        List<BlockPos> vein = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        // Standard breadth-first search over the six face neighbours. The seen set stops revisits,
        // and each neighbour must be the same block type, harvestable and not lava-adjacent. The
        // start block is added without these checks.
        while (!queue.isEmpty() && vein.size() < MAX_VEIN) {
            BlockPos pos = queue.poll();
            vein.add(pos);
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                if (seen.add(next)) {
                    BlockState state = level.getBlockState(next);
                    if (state.is(ore.getBlock()) && LeaderJobWorkHelper.canHarvest(subordinate, state) && !touchesLava(level, next)) {
                        queue.add(next);
                    }
                }
            }
        }
        return vein;
    }

    private static boolean isValidTarget(ServerLevel level, LivingEntity subordinate, BlockPos origin, BlockPos target) {
        BlockState state = level.getBlockState(target);
        return LeaderJobWorkHelper.isInWorkArea(origin, target, WORK_AREA_RADIUS)
                && !LeaderJobWorkHelper.isUnreachable(subordinate, target)
                && isMineable(state)
                && LeaderJobWorkHelper.canHarvest(subordinate, state)
                && !touchesLava(level, target);
    }

    private static boolean hasPickaxe(LivingEntity subordinate) {
        // Tests the job's effective tool against default stone, so any tool correct for stone
        // drops counts as a pickaxe here.
        return LeaderToolSupply.effectiveTool(subordinate, LeaderJob.MINE).isCorrectToolForDrops(Blocks.STONE.defaultBlockState());
    }

    private static BlockPos findMineTarget(ServerLevel level, LivingEntity subordinate, BlockPos origin) {
        BlockPos center = subordinate.blockPosition();
        int scan = LeaderProgression.workRange(subordinate, LeaderJob.MINE, TARGET_SCAN_RADIUS);
        ItemStack tool = LeaderToolSupply.effectiveTool(subordinate, LeaderJob.MINE);
        List<BlockPos> candidates = new ArrayList<>(TARGET_CANDIDATE_LIMIT);

        // Scans a box of (2*scan+1) × 21 × (2*scan+1) positions around the subordinate, which is
        // 25 × 21 × 25 = 13125 at scan 12. Positions outside origin's work area are rejected
        // first, before any block state is read.
        for (int x = -scan; x <= scan; x++) {
            for (int y = -10; y <= 10; y++) {
                for (int z = -scan; z <= scan; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if (!LeaderJobWorkHelper.isInWorkArea(origin, pos, WORK_AREA_RADIUS)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (!isMineable(state) || !LeaderJobWorkHelper.canHarvest(tool, state)) {
                        continue;
                    }
                    BlockPos candidate = pos.immutable();
                    if (LeaderJobWorkHelper.isUnreachable(subordinate, candidate)) {
                        continue;
                    }

                    // Once 48 candidates are held, each new one replaces the current farthest only
                    // if it is strictly closer. The list therefore ends as the 48 nearest found,
                    // with ties going to earlier scan order.
                    if (candidates.size() < TARGET_CANDIDATE_LIMIT) {
                        candidates.add(candidate);
                    } else {
                        int farthestIndex = 0;
                        double farthestDist = center.distSqr(candidates.get(0));
                        for (int i = 1; i < candidates.size(); i++) {
                            double dist = center.distSqr(candidates.get(i));
                            if (dist > farthestDist) {
                                farthestDist = dist;
                                farthestIndex = i;
                            }
                        }
                        double candidateDist = center.distSqr(candidate);
                        if (candidateDist < farthestDist) {
                            candidates.set(farthestIndex, candidate);
                        }
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }

        // Sorting puts ores (priority 0) before stone (priority 1), and within each group the
        // nearer block comes first. Bed and lava filtering happens only afterwards, on this short
        // list.
        candidates.sort(Comparator
                .comparingInt((BlockPos pos) -> targetPriority(level.getBlockState(pos)))
                .thenComparingDouble(center::distSqr));

        List<BlockPos> beds = findBeds(level, center, scan);
        for (BlockPos candidate : candidates) {
            if (!isNearBed(beds, candidate) && !touchesLava(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static List<BlockPos> findBeds(ServerLevel level, BlockPos center, int scan) {
        // The POI search radius is the scan range plus BED_SAFE_RADIUS plus 1, so beds somewhat
        // outside the scan box still count against candidates near its edge. Occupancy ANY
        // includes unclaimed beds.
        return level.getPoiManager()
                .findAll(holder -> holder.is(PoiTypes.HOME), pos -> true, center, scan + BED_SAFE_RADIUS + 1,
                        PoiManager.Occupancy.ANY)
                .map(BlockPos::immutable)
                .toList();
    }

    private static boolean isNearBed(List<BlockPos> beds, BlockPos pos) {
        int limitSq = BED_SAFE_RADIUS * BED_SAFE_RADIUS;
        for (BlockPos bed : beds) {
            int dx = bed.getX() - pos.getX();
            int dz = bed.getZ() - pos.getZ();
            // Only horizontal distance counts, so Y is ignored. A bed 20 east and 20 south gives
            // 400+400=800 ≤ 900 and blocks the candidate, while 22 and 22 gives 968 and does not.
            if (dx * dx + dz * dz <= limitSq) {
                return true;
            }
        }
        return false;
    }

    private static boolean touchesLava(ServerLevel level, BlockPos pos) {
        // Only the six face neighbours are checked, not the block itself or any diagonal.
        for (Direction direction : Direction.values()) {
            if (level.getFluidState(pos.relative(direction)).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMineable(BlockState state) {
        return isOre(state)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER);
    }

    private static boolean isOre(BlockState state) {
        return state.is(Tags.Blocks.ORES);
    }

    private static int targetPriority(BlockState state) {
        return isOre(state) ? 0 : 1;
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.MINE;
    }

    @Override
    public void onCancelled(LivingEntity subordinate) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level != null) {
            // Only the mining animation is cleared here, and the cached work target is left
            // untouched.
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
        }
    }
}
