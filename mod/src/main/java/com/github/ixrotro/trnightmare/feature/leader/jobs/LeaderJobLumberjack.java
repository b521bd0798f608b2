/*
 * Each call advances the felling of one tree. After the shared drop-deposit step, it checks the
 * cached target, which is a trunk base log stored on the subordinate. If there is none, it runs a
 * throttled search for a log under a natural canopy and walks that hit down to its base. The
 * subordinate then moves within reach and the shared break timer advances; on completion fellTree
 * gathers and breaks the connected logs and nearby natural leaves, and tryReplantSapling puts back
 * a matching sapling. The target and the last search time live in the subordinate's data through
 * the helper, and onCancelled clears the mining animation.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chops whole trees, not single logs. It looks for logs topped by natural (non-persistent)
 * leaves or wart blocks, walks to the trunk base, and after the break time flood-fills the
 * connected logs of the same block and the natural leaves around them, breaking the logs
 * top-down and then the leaves. Afterwards it tries to replant a matching sapling or fungus.
 */
public class LeaderJobLumberjack implements ILeaderJob {

    private static final int WORK_AREA_RADIUS = 32;
    private static final int TRUNK_REACH = 2;
    /**
     * Base break time handed to scaledBreakTicks; the result is then doubled by
     * FELL_TIME_MULTIPLIER, so a return of 6 becomes 12 ticks for the whole tree.
     */
    private static final int BASE_BREAK_TICKS = 6;
    /**
     * Caps both the walk down in trunkBase and the climb up in isNaturalTreeLog at 32 steps.
     */
    private static final int MAX_TRUNK_HEIGHT = 32;
    private static final int CANOPY_RADIUS = 2;
    private static final int SEARCH_RADIUS = 12;
    private static final int FELL_TIME_MULTIPLIER = 2;
    /**
     * Limits one felling, so very large or merged trees stop after 256 logs and 700 leaves.
     */
    private static final int MAX_TREE_LOGS = 256;
    private static final int MAX_TREE_LEAVES = 700;
    /**
     * Logs more than 9 blocks from the base on X or Z are ignored, which gives at most a 19 by 19
     * column.
     */
    private static final int TREE_SPREAD = 9;
    /**
     * Leaves are collected up to 6 face steps away from any log.
     */
    private static final int LEAF_DEPTH = 6;
    private static final int TREE_SEARCH_COOLDOWN_TICKS = 40;
    private static final String TAG_LAST_TREE_SEARCH = "trnightmare_leader_last_tree_search";

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }
        if (LeaderJobWorkHelper.hasNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS, 3.5D)
                && LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS)) {
            return;
        }

        BlockPos target = LeaderJobWorkHelper.getCachedWorkTarget(subordinate);
        // A cached base is dropped when it lies outside the area, is marked unreachable, or is no
        // longer a log, for example after another worker felled it.
        if (target != null && (!LeaderJobWorkHelper.isInWorkArea(origin, target, WORK_AREA_RADIUS)
                || LeaderJobWorkHelper.isUnreachable(subordinate, target)
                || !level.getBlockState(target).is(BlockTags.LOGS))) {
            target = null;
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
        }
        // The tree scan is throttled to once per cooldown.
        if (target == null && LeaderJobWorkHelper.shouldRunCooldown(subordinate, TAG_LAST_TREE_SEARCH,
                TREE_SEARCH_COOLDOWN_TICKS)) {
            // Any log qualifies by state, but the position filter keeps only logs under natural
            // leaves, so standalone log blocks are passed over.
            BlockPos found = LeaderJobWorkHelper.findNearestBlock(level, subordinate, origin, WORK_AREA_RADIUS,
                    LeaderProgression.workRange(subordinate, LeaderJob.LUMBERJACK, SEARCH_RADIUS), -2, 10,
                    state -> state.is(BlockTags.LOGS),
                    pos -> isNaturalTreeLog(level, pos));
            if (found != null) {
                // The hit may be high in the trunk; walking down to the base lets approach,
                // felling and replanting all start at the bottom.
                target = trunkBase(level, found);
                LeaderJobWorkHelper.setCachedWorkTarget(subordinate, target);
            }
        }
        if (target == null) {
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_trees");
            LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
            LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
            return;
        }

        LeaderJobWorkHelper.Approach approach = LeaderJobWorkHelper.approachBlock(subordinate, target, TRUNK_REACH);
        // Giving up drops the target, so the next allowed search can choose another tree.
        if (approach == LeaderJobWorkHelper.Approach.GAVE_UP) {
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
            return;
        }
        if (approach == LeaderJobWorkHelper.Approach.MOVING) {
            return;
        }

        BlockState targetState = level.getBlockState(target);
        int breakTicks = LeaderJobWorkHelper.scaledBreakTicks(subordinate, targetState, BASE_BREAK_TICKS) * FELL_TIME_MULTIPLIER;
        if (LeaderJobWorkHelper.advanceBreak(level, subordinate, target, breakTicks)) {
            fellTree(level, subordinate, origin, target, targetState);
            // Replanting uses the base state captured before felling, since the base is air
            // afterwards.
            tryReplantSapling(level, target, targetState);
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
        }
    }

    /**
     * Example: a hit at y=70 with the same log down to y=64 and dirt at y=63 gives a base at y=64;
     * a different log type below also stops the walk.
     */
    private static BlockPos trunkBase(ServerLevel level, BlockPos log) {
        BlockPos base = log;
        Block block = level.getBlockState(log).getBlock();
        for (int i = 0; i < MAX_TRUNK_HEIGHT && level.getBlockState(base.below()).is(block); i++) {
            base = base.below();
        }
        return base;
    }

    private static void fellTree(ServerLevel level, LivingEntity worker, BlockPos origin, BlockPos base, BlockState baseState) {
        Block wood = baseState.getBlock();
        List<BlockPos> logs = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(base);
        seen.add(base);
        // Breadth-first over all 26 neighbours, so diagonal branches join the trunk. Only the
        // exact block of the base counts, so a different wood touching the tree is left standing.
        while (!queue.isEmpty() && logs.size() < MAX_TREE_LOGS) {
            BlockPos pos = queue.poll();
            logs.add(pos);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = pos.offset(dx, dy, dz);
                        // Nothing below the base is taken; with the base at x=100, only x from 91
                        // to 109 is explored.
                        if (next.getY() < base.getY() || Math.abs(next.getX() - base.getX()) > TREE_SPREAD
                                || Math.abs(next.getZ() - base.getZ()) > TREE_SPREAD) {
                            continue;
                        }
                        // Positions go into seen before the block test, so each one is read at
                        // most once, even when it is not wood.
                        if (seen.add(next) && level.getBlockState(next).is(wood)) {
                            queue.add(next);
                        }
                    }
                }
            }
        }

        List<BlockPos> leaves = new ArrayList<>();
        // All logs start at depth 0, and the depth map doubles as the visited set for the leaf
        // search.
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>(logs);
        Map<BlockPos, Integer> depth = new HashMap<>();
        logs.forEach(pos -> depth.put(pos, 0));
        while (!frontier.isEmpty() && leaves.size() < MAX_TREE_LEAVES) {
            BlockPos pos = frontier.poll();
            int d = depth.get(pos);
            // Leaves at depth 6 are kept but not expanded, which bounds the spread to LEAF_DEPTH.
            if (d >= LEAF_DEPTH) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                if (depth.containsKey(next)) {
                    continue;
                }
                BlockState state = level.getBlockState(next);
                // Leaves with PERSISTENT set are neither broken nor spread through.
                boolean naturalLeaves = state.getBlock() instanceof LeavesBlock
                        && state.hasProperty(LeavesBlock.PERSISTENT)
                        && !state.getValue(LeavesBlock.PERSISTENT);
                if (naturalLeaves || state.is(BlockTags.WART_BLOCKS)) {
                    depth.put(next, d + 1);
                    leaves.add(next);
                    frontier.add(next);
                }
            }
        }

        // Tallest logs come first, so the trunk is removed from the top down.
        logs.sort(Comparator.comparingInt(BlockPos::getY).reversed());
        LeaderJobWorkHelper.breakBlocks(level, logs, worker, origin, WORK_AREA_RADIUS, true);
        LeaderJobWorkHelper.breakBlocks(level, leaves, worker, origin, WORK_AREA_RADIUS, false);
        level.playSound(null, base, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0F, 0.8F);
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.LUMBERJACK;
    }

    @Override
    public void onCancelled(LivingEntity subordinate) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level != null) {
            LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
        }
    }

    /**
     * Climbs any log type to the top log, then scans a 5 by 4 by 5 box from one block below it to
     * two above; the first natural leaf or wart block proves a tree. Leaves with PERSISTENT set
     * don't count, so a log surrounded only by such leaves is skipped.
     */
    private static boolean isNaturalTreeLog(ServerLevel level, BlockPos pos) {
        BlockPos top = pos;
        for (int i = 0; i < MAX_TRUNK_HEIGHT && level.getBlockState(top.above()).is(BlockTags.LOGS); i++) {
            top = top.above();
        }
        for (int dx = -CANOPY_RADIUS; dx <= CANOPY_RADIUS; dx++) {
            for (int dy = -1; dy <= CANOPY_RADIUS; dy++) {
                for (int dz = -CANOPY_RADIUS; dz <= CANOPY_RADIUS; dz++) {
                    BlockState state = level.getBlockState(top.offset(dx, dy, dz));
                    if (state.getBlock() instanceof LeavesBlock && state.hasProperty(LeavesBlock.PERSISTENT)
                            && !state.getValue(LeavesBlock.PERSISTENT)) {
                        return true;
                    }
                    if (state.is(BlockTags.WART_BLOCKS)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void tryReplantSapling(ServerLevel level, BlockPos stumpPos, BlockState choppedState) {
        if (!choppedState.is(BlockTags.LOGS)) {
            return;
        }
        // A log under the stump means the base was not the true bottom, for instance when
        // trunkBase hit its 32-step cap or another log type lies below; in that case nothing is
        // planted on a trunk.
        if (level.getBlockState(stumpPos.below()).is(BlockTags.LOGS)) {
            return;
        }
        Block sapling = saplingForLog(choppedState);
        // The stump must already be air, so planting happens only when felling actually removed
        // the base log.
        if (sapling == null || sapling == Blocks.AIR || !level.getBlockState(stumpPos).isAir()) {
            return;
        }
        BlockState saplingState = sapling.defaultBlockState();
        if (!saplingState.canSurvive(level, stumpPos)) {
            return;
        }
        level.setBlockAndUpdate(stumpPos, saplingState);
    }

    /**
     * Derives the sapling from the log's registry name in the same namespace. For example,
     * stripped_oak_log becomes oak and then oak_sapling, and crimson_stem becomes crimson and then
     * crimson_fungus. Names without a known suffix yield null.
     */
    private static Block saplingForLog(BlockState choppedState) {
        ResourceLocation logId = BuiltInRegistries.BLOCK.getKey(choppedState.getBlock());
        if (logId == null) {
            return null;
        }
        String path = logId.getPath();
        if (path.startsWith("stripped_")) {
            path = path.substring("stripped_".length());
        }
        String baseName;
        if (path.endsWith("_log")) {
            baseName = path.substring(0, path.length() - "_log".length());
        } else if (path.endsWith("_wood")) {
            baseName = path.substring(0, path.length() - "_wood".length());
        } else if (path.endsWith("_hyphae")) {
            baseName = path.substring(0, path.length() - "_hyphae".length());
        } else if (path.endsWith("_stem")) {
            baseName = path.substring(0, path.length() - "_stem".length());
        } else {
            return null;
        }
        String saplingFileName = switch (baseName) {
            case "mangrove" -> "mangrove_propagule";
            case "warped" -> "warped_fungus";
            case "crimson" -> "crimson_fungus";
            default -> baseName + "_sapling";
        };
        Block sapling = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(logId.getNamespace(), saplingFileName));
        // The block registry returns air for an unknown name, so a missing sapling yields null.
        if (sapling == Blocks.AIR) {
            return null;
        }
        // The looked-up block must be a sapling by class or tag, or one of the three named special
        // blocks, so a same-named block of another kind is never placed.
        if (!(sapling instanceof SaplingBlock) && !sapling.defaultBlockState().is(BlockTags.SAPLINGS)
                && sapling != Blocks.MANGROVE_PROPAGULE
                && sapling != Blocks.WARPED_FUNGUS && sapling != Blocks.CRIMSON_FUNGUS) {
            return null;
        }
        return sapling;
    }
}
