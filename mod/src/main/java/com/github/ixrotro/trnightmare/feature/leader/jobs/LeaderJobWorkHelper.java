/*
 * Shared helpers that the work jobs call tick by tick to pick block or entity targets, walk to
 * them, break blocks or strike, and route the resulting items. All per-worker state lives in the
 * entity's persistent NBT under the prefixed keys below: cached targets, the approach timer, the
 * unreachable blacklist, break progress and cooldown timestamps. Because of that it survives
 * between ticks, and resetTransientState wipes it in one call. Drops flow from breakBlock or
 * breakBlocks into storeOrDrop or storeAll. Those try the storagesFor containers in order, then
 * haul to the owner's nation, and finally pop what is left on the ground. Withdrawals go through
 * withdrawSources, which counts each double chest once, and every break is gated by
 * isBreakAllowed.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.feature.leader.LeaderDesignation;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.leader.LeaderWorkLog;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationEconomy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for the concrete work jobs: scanning the worker's work area for
 * targets, navigating to them, harvesting, and returning the yield to storage or
 * dropping it nearby.
 */
public final class LeaderJobWorkHelper {

    /**
     * Break target and swing count, written by advanceBreak and cleared by clearMiningAnimation;
     * the coordinates are kept as three separate ints and only count as a target when the X key is
     * present.
     */
    private static final String TAG_BREAK_TARGET_X = "trnightmare_leader_break_x";
    private static final String TAG_BREAK_TARGET_Y = "trnightmare_leader_break_y";
    private static final String TAG_BREAK_TARGET_Z = "trnightmare_leader_break_z";
    private static final String TAG_BREAK_PROGRESS = "trnightmare_leader_break_progress";
    /**
     * Cached block work target; getCachedWorkTarget only returns it when all three coordinate keys
     * exist.
     */
    private static final String TAG_WORK_TARGET_X = "trnightmare_leader_work_target_x";
    private static final String TAG_WORK_TARGET_Y = "trnightmare_leader_work_target_y";
    private static final String TAG_WORK_TARGET_Z = "trnightmare_leader_work_target_z";
    /**
     * Cached entity target, stored as a UUID string; getCachedEntityTarget drops a value that does
     * not parse.
     */
    private static final String TAG_ENTITY_TARGET_UUID = "trnightmare_leader_entity_target_uuid";
    /**
     * Game-tick timestamps read by shouldRunCooldown; a missing key reads as 0, so the first check
     * after a reset always fires.
     */
    private static final String TAG_LAST_DEPOSIT_TICK = "trnightmare_leader_last_deposit_tick";
    private static final String TAG_LAST_PATROL_TICK = "trnightmare_leader_last_patrol_tick";
    private static final String TAG_LAST_DUMP_TICK = "trnightmare_leader_last_dump_tick";
    /**
     * Packed BlockPos of the block being approached and the tick the approach began; a different
     * target restarts the clock.
     */
    private static final String TAG_APPROACH_TARGET = "trnightmare_leader_approach_target";
    private static final String TAG_APPROACH_STARTED = "trnightmare_leader_approach_started";
    private static final String TAG_APPROACH_ATTEMPTS = "trnightmare_leader_approach_attempts";
    /**
     * ListTag of packed positions the worker gave up on, capped at MAX_UNREACHABLE_ENTRIES.
     */
    private static final String TAG_UNREACHABLE = "trnightmare_leader_unreachable";
    /**
     * Minimum ticks between drop-collection attempts and between random patrol moves; with 20, a
     * job checking every tick collects at most once every 20 ticks.
     */
    private static final int DEPOSIT_COOLDOWN_TICKS = 20;
    private static final int PATROL_COOLDOWN_TICKS = 60;
    /** Game ticks a worker may spend navigating to one block before it is written off as unreachable. */
    private static final int MAX_APPROACH_TICKS = 400;
    /**
     * Work-log points for a strike that leaves the target dead, against 1 point per broken block.
     */
    private static final int KILL_CREDIT = 3;
    /** Chance that an expert miner gets doubled ore drops. */
    private static final float EXPERT_ORE_BONUS = 0.20F;
    /** Chance that an expert lumberjack gets doubled log drops. */
    private static final float EXPERT_LOG_BONUS = 0.20F;
    /** Chance that an expert farmer harvests a doubled drop. */
    private static final float EXPERT_CROP_BONUS = 0.25F;
    /** Blocks the unreachable list remembers; oldest entries fall off first. */
    private static final int MAX_UNREACHABLE_ENTRIES = 32;
    /** Squared horizontal reach from which a worker may work a tall block. */
    private static final double TALL_REACH_HORIZONTAL_SQ = 6.25;
    /** Search radius for storage around a work position. */
    private static final int STORAGE_SCAN_RADIUS = 8;
    /** Pathfinding speed for worker movement. */
    public static final double MOVE_SPEED = 1.25;
    /** Range around a drop within which loose ground items are collected together. */
    private static final double VACUUM_RADIUS = 2.5;
    /** Displayed break particles are capped so mass-mining stays cheap. */
    private static final int MAX_BATCH_PARTICLES = 24;

    /**
     * Static-only utility; the private constructor blocks instantiation.
     */
    private LeaderJobWorkHelper() {
    }

    /**
     * Outcome of approachBlock: within reach, still walking, or abandoned after
     * MAX_APPROACH_TICKS, in which case the block has already been marked unreachable.
     */
    enum Approach {
        REACHED,
        MOVING,
        GAVE_UP,
    }

    /** Result of an attempt to break one block. */
    enum BreakResult {
        /**
         * Air, or breaking was refused (the block is then blacklisted as unreachable).
         */
        NOT_BROKEN,
        /**
         * Broken, and no reserved item was taken, either because none was requested or because no
         * drop matched it.
         */
        BROKEN,
        /** Broken, and one reserved item was taken out of the drops. */
        BROKEN_RESERVED,
    }

    /**
     * Returns null on the client, so callers can skip all server-only work with one check.
     */
    static @Nullable ServerLevel getServerLevel(LivingEntity subordinate) {
        return subordinate.level() instanceof ServerLevel level ? level : null;
    }

    /**
     * Square check on X and Z only; Y is ignored, so the work area is an unbounded column. With
     * origin (0,64,0) and radius 5, (5,10,-5) is inside and (6,64,0) is not.
     */
    static boolean isInWorkArea(BlockPos origin, BlockPos pos, int radius) {
        return Math.abs(pos.getX() - origin.getX()) <= radius
                && Math.abs(pos.getZ() - origin.getZ()) <= radius;
    }

    static void credit(LivingEntity worker, int points) {
        LeaderWorkLog.credit(worker, points);
    }

    static void markWaiting(LivingEntity worker, String reason) {
        LeaderJobAssignmentHelper.markWaiting(worker, reason);
    }

    /**
     * Simpler than approachBlock, with no timeout and no unreachable bookkeeping: it succeeds
     * within about 2.24 blocks (squared 5.0) of the chosen stand position, otherwise issues one
     * move order and returns false for the caller to retry next tick. Entities that are not mobs
     * have no navigation, so they only succeed if they are already close.
     */
    static boolean moveOrReach(LivingEntity worker, BlockPos pos) {
        BlockPos standPos = resolveInteractionStandPos(worker, pos);
        double distanceSq = worker.distanceToSqr(standPos.getX() + 0.5, standPos.getY() + 0.5, standPos.getZ() + 0.5);
        if (distanceSq <= 5.0) {
            return true;
        }
        if (worker instanceof Mob mob) {
            mob.getNavigation().moveTo(standPos.getX() + 0.5, standPos.getY(), standPos.getZ() + 0.5, MOVE_SPEED);
        }
        return false;
    }

    /**
     * Moves the worker toward {@code target}. Tall blocks ({@code verticalReach} above 0)
     * may also be worked from close horizontal range below them. After
     * {@link #MAX_APPROACH_TICKS} on the same target the worker gives up and marks it
     * unreachable.
     */
    static Approach approachBlock(LivingEntity worker, BlockPos target, int verticalReach) {
        // The stand position is the target itself when it is open and walkable, else the nearest
        // standable neighbour (see resolveInteractionStandPos).
        BlockPos standPos = resolveInteractionStandPos(worker, target);
        if (canReach(worker, target, standPos, verticalReach)) {
            // Reaching the block drops the approach record, so a later approach to the same block
            // gets a fresh timer.
            clearApproach(worker);
            return Approach.REACHED;
        }

        CompoundTag data = worker.getPersistentData();
        long key = target.asLong();
        long now = worker.level().getGameTime();
        // An approach counts as ongoing only when the stored packed position equals this target;
        // switching blocks starts the timer over at now.
        boolean sameTarget = data.contains(TAG_APPROACH_TARGET)
                && data.getLong(TAG_APPROACH_TARGET) == key;
        long started = sameTarget ? data.getLong(TAG_APPROACH_STARTED) : now;

        // Timeout trace: started at 1000, a call at tick 1400 is still MOVING and one at 1401 (401
        // > 400) gives up. A recorded start later than now never times out here; it is kept and
        // keeps counting from that stored tick.
        if (sameTarget && now >= started && now - started > MAX_APPROACH_TICKS) {
            clearApproach(worker);
            markUnreachable(worker, target);
            return Approach.GAVE_UP;
        }

        // For the same target this rewrites the unchanged start tick; for a new target it records
        // now.
        data.putLong(TAG_APPROACH_TARGET, key);
        data.putLong(TAG_APPROACH_STARTED, started);
        // Move orders go to the block centre on X/Z and the stand block's own Y; workers that are
        // not mobs are tracked but never moved.
        if (worker instanceof Mob mob) {
            mob.getNavigation().moveTo(standPos.getX() + 0.5, standPos.getY(), standPos.getZ() + 0.5, MOVE_SPEED);
        }
        return Approach.MOVING;
    }

    /**
     * Two ways to reach: within about 2.24 blocks of the stand position, or, for tall work, within
     * 2.5 blocks horizontally of the target centre with the target 0 to verticalReach blocks above
     * the worker's feet. With verticalReach 6 and the worker at y 64, a log at y 69 (dy 5) counts
     * as reached and one at y 71 (dy 7) does not.
     */
    private static boolean canReach(LivingEntity worker, BlockPos target, BlockPos standPos, int verticalReach) {
        double distanceSq = worker.distanceToSqr(standPos.getX() + 0.5, standPos.getY() + 0.5, standPos.getZ() + 0.5);
        if (distanceSq <= 5.0) {
            return true;
        }
        if (verticalReach <= 0) {
            return false;
        }
        double dx = worker.getX() - (target.getX() + 0.5);
        double dz = worker.getZ() - (target.getZ() + 0.5);
        int dy = target.getY() - worker.blockPosition().getY();
        return dx * dx + dz * dz <= TALL_REACH_HORIZONTAL_SQ && dy >= 0 && dy <= verticalReach;
    }

    /**
     * Removes every approach key so the next approachBlock call records a fresh target and start
     * tick.
     */
    private static void clearApproach(LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        data.remove(TAG_APPROACH_TARGET);
        data.remove(TAG_APPROACH_STARTED);
        data.remove(TAG_APPROACH_ATTEMPTS);
    }

    /** Remembers a block the worker could not reach so it is not retargeted every scan. */
    static void markUnreachable(LivingEntity worker, BlockPos pos) {
        // getList yields a detached empty list when the key is missing or holds another tag type,
        // which is why the list is written back with put afterwards.
        CompoundTag data = worker.getPersistentData();
        ListTag list = data.getList(TAG_UNREACHABLE, Tag.TAG_LONG);
        list.add(LongTag.valueOf(pos.asLong()));
        // Oldest first out: adding a 33rd entry removes index 0. Duplicates are not filtered, so
        // one block can fill several slots.
        while (list.size() > MAX_UNREACHABLE_ENTRIES) {
            list.remove(0);
        }
        data.put(TAG_UNREACHABLE, list);
    }

    /**
     * Linear scan of at most 32 entries, run once per candidate in findNearestBlock.
     */
    static boolean isUnreachable(LivingEntity worker, BlockPos pos) {
        CompoundTag data = worker.getPersistentData();
        // The type check makes a key holding some other tag count as an empty list.
        if (!data.contains(TAG_UNREACHABLE, Tag.TAG_LIST)) {
            return false;
        }
        long key = pos.asLong();
        ListTag list = data.getList(TAG_UNREACHABLE, Tag.TAG_LONG);
        for (Tag entry : list) {
            if (entry instanceof LongTag longTag && longTag.getAsLong() == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check-and-stamp: when the cooldown has passed it records now and returns true, otherwise it
     * returns false and changes nothing. With last 100 and cooldown 20, tick 119 returns false and
     * tick 120 returns true, leaving last at 120. A stored tick later than now fires at once and
     * is overwritten.
     */
    static boolean shouldRunCooldown(LivingEntity worker, String tag, int cooldownTicks) {
        CompoundTag data = worker.getPersistentData();
        long now = worker.level().getGameTime();
        long last = data.getLong(tag);
        if (now >= last && now - last < cooldownTicks) {
            return false;
        }
        data.putLong(tag, now);
        return true;
    }

    static boolean shouldDepositNearbyDrops(LivingEntity worker) {
        return shouldRunCooldown(worker, TAG_LAST_DEPOSIT_TICK, DEPOSIT_COOLDOWN_TICKS);
    }

    static boolean shouldPatrolMove(LivingEntity worker) {
        return shouldRunCooldown(worker, TAG_LAST_PATROL_TICK, PATROL_COOLDOWN_TICKS);
    }

    /**
     * The box is the worker's bounding box grown by radius on every axis; items only count when
     * their block position is inside the work column.
     */
    static boolean hasNearbyDrops(ServerLevel level, LivingEntity worker, BlockPos origin, int workRadius, double radius) {
        return !level.getEntitiesOfClass(ItemEntity.class, worker.getBoundingBox().inflate(radius),
                e -> e.isAlive() && isInWorkArea(origin, e.blockPosition(), workRadius)).isEmpty();
    }

    /**
     * Returns a fresh BlockPos built from the three stored ints, or null unless all three keys are
     * present.
     */
    static @Nullable BlockPos getCachedWorkTarget(LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if (data.contains(TAG_WORK_TARGET_X) && data.contains(TAG_WORK_TARGET_Y) && data.contains(TAG_WORK_TARGET_Z)) {
            return new BlockPos(data.getInt(TAG_WORK_TARGET_X), data.getInt(TAG_WORK_TARGET_Y), data.getInt(TAG_WORK_TARGET_Z));
        }
        return null;
    }

    static void setCachedWorkTarget(LivingEntity worker, BlockPos pos) {
        CompoundTag data = worker.getPersistentData();
        data.putInt(TAG_WORK_TARGET_X, pos.getX());
        data.putInt(TAG_WORK_TARGET_Y, pos.getY());
        data.putInt(TAG_WORK_TARGET_Z, pos.getZ());
    }

    static void clearCachedWorkTarget(LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        data.remove(TAG_WORK_TARGET_X);
        data.remove(TAG_WORK_TARGET_Y);
        data.remove(TAG_WORK_TARGET_Z);
    }

    /**
     * A value that fails to parse is removed, so later calls return null instead of failing again.
     */
    static @Nullable UUID getCachedEntityTarget(LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if (data.contains(TAG_ENTITY_TARGET_UUID)) {
            try {
                return UUID.fromString(data.getString(TAG_ENTITY_TARGET_UUID));
            } catch (IllegalArgumentException ignored) {
                data.remove(TAG_ENTITY_TARGET_UUID);
            }
        }
        return null;
    }

    static void setCachedEntityTarget(LivingEntity worker, UUID targetId) {
        worker.getPersistentData().putString(TAG_ENTITY_TARGET_UUID, targetId.toString());
    }

    static void clearCachedEntityTarget(LivingEntity worker) {
        worker.getPersistentData().remove(TAG_ENTITY_TARGET_UUID);
    }

    /** Clears cached targets, the unreachable list, cooldowns and break progress. */
    public static void resetTransientState(LivingEntity worker) {
        // Clears every per-worker key this helper keeps except the dump-tick and approach-attempt
        // keys, which are simply removed.
        clearCachedWorkTarget(worker);
        clearCachedEntityTarget(worker);
        clearApproach(worker);
        CompoundTag data = worker.getPersistentData();
        data.remove(TAG_UNREACHABLE);
        data.remove(TAG_LAST_DEPOSIT_TICK);
        data.remove(TAG_LAST_PATROL_TICK);
        data.remove(TAG_LAST_DUMP_TICK);
        // On the server, clearMiningAnimation also sends progress -1 to remove the crack overlay;
        // without a ServerLevel there is nothing to send, so only the keys are dropped.
        if (worker.level() instanceof ServerLevel level) {
            clearMiningAnimation(level, worker);
        } else {
            data.remove(TAG_BREAK_TARGET_X);
            data.remove(TAG_BREAK_TARGET_Y);
            data.remove(TAG_BREAK_TARGET_Z);
            data.remove(TAG_BREAK_PROGRESS);
        }
    }

    /**
     * Finds the nearest block inside the work area matching {@code predicate} within a
     * small vertical band around the worker.
     */
    static @Nullable BlockPos findNearestBlock(ServerLevel level, LivingEntity worker,
                                               BlockPos origin, int workRadius,
                                               int searchRadius, int minYOffset, int maxYOffset,
                                               Predicate<BlockState> predicate,
                                               Predicate<BlockPos> additionalCondition) {
        // The search box is centred on the worker, not on the work origin, and then clipped to the
        // work column. It costs (2r+1)^2 times (maxYOffset - minYOffset + 1) block reads; radius 8
        // with offsets -1..3 reads 17*17*5 = 1445 states.
        BlockPos center = worker.blockPosition();
        List<BlockPos> found = new ArrayList<>();
        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dy = minYOffset; dy <= maxYOffset; dy++) {
                for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                    BlockPos candidate = center.offset(dx, dy, dz);
                    // Positions are made immutable before they are kept, since offset results are
                    // not reused across loop turns anyway, and callers cache them.
                    if (isInWorkArea(origin, candidate, workRadius) && predicate.test(level.getBlockState(candidate))) {
                        found.add(candidate.immutable());
                    }
                }
            }
        }

        // Nearest to the worker's block first, by squared distance, so the first candidate that
        // passes both filters wins.
        found.sort(Comparator.comparingDouble(center::distSqr));
        for (BlockPos pos : found) {
            // The persistent blacklist keeps a worker from re-targeting a block it has
            // already failed to reach.
            if (!isUnreachable(worker, pos) && additionalCondition.test(pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Needs both the chest or barrel tag and a block entity that is a Container; a tagged block
     * without such an entity is not storage.
     */
    static boolean isStorage(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Tags.Blocks.CHESTS) || state.is(Tags.Blocks.BARRELS)) {
            return level.getBlockEntity(pos) instanceof Container;
        }
        return false;
    }

    /**
     * The combined {@link Container} of the storage at {@code pos} — double chests
     * resolve to one 54-slot container — or the plain block-entity container when no
     * combined view exists, or {@code null} when {@code pos} is no longer storage.
     */
    static @Nullable Container getStorage(ServerLevel level, BlockPos pos) {
        if (!isStorage(level, pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chest) {
            // The combined view is requested with the override flag set to true, so both halves of
            // a double chest act as one container for deposits and withdrawals.
            Container combined = ChestBlock.getContainer(
                    chest, state, level, pos, true);
            if (combined != null) {
                return combined;
            }
        }
        // Single chests and barrels, or a chest for which no combined container came back, use the
        // block entity directly.
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }

    /**
     * The other half of the double chest at {@code pos}, or {@code null} for a single
     * chest, a barrel, or non-storage. Both halves open the same combined container, so
     * scans use this to count a double chest only once.
     */
    static @Nullable BlockPos chestPartner(ServerLevel level, BlockPos pos) {
        // Only chest blocks whose TYPE is LEFT or RIGHT have a partner; the connected direction
        // from the state points at the other half.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock)) {
            return null;
        }
        if (!state.hasProperty(ChestBlock.TYPE)
                || state.getValue(ChestBlock.TYPE)
                == ChestType.SINGLE) {
            return null;
        }
        return pos.relative(ChestBlock.getConnectedDirection(state));
    }

    /**
     * The vertical band is fixed at -2..+2 around center, whatever band the calling job uses for
     * targets; results are nearest to center first.
     */
    static List<BlockPos> findStoragePositions(ServerLevel level, BlockPos center, BlockPos origin,
                                               int workRadius, int searchRadius) {
        List<BlockPos> found = new ArrayList<>();
        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                    BlockPos candidate = center.offset(dx, dy, dz);
                    if (isInWorkArea(origin, candidate, workRadius) && isStorage(level, candidate)) {
                        found.add(candidate.immutable());
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble(center::distSqr));
        return found;
    }

    /**
     * Returns the nearest storage position to center, or null when the scan finds none.
     */
    static @Nullable BlockPos findNearestContainer(ServerLevel level, BlockPos center, BlockPos origin,
                                                   int workRadius, int searchRadius) {
        List<BlockPos> found = findStoragePositions(level, center, origin, workRadius, searchRadius);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The containers a worker deposits into: its designated stockpile chest first, then
     * free storage in the work area.
     */
    static List<Container> storagesFor(ServerLevel level, LivingEntity worker, BlockPos center,
                                       BlockPos origin, int workRadius) {
        // The designated stockpile goes first, even when it lies outside the work column or the
        // scan box, so deposits prefer it. It is skipped during the scan by position equality so
        // it is not listed twice.
        List<Container> containers = new ArrayList<>();
        BlockPos stockpile = LeaderDesignation.stockpileFor(worker);
        if (stockpile != null) {
            Container designated = getStorage(level, stockpile);
            if (designated != null) {
                containers.add(designated);
            }
        }
        // The scan centres on the given position: the worker's block for most callers, the drop's
        // block in tryDepositNearbyDrops.
        for (BlockPos pos : findStoragePositions(level, center, origin, workRadius, STORAGE_SCAN_RADIUS)) {
            if (pos.equals(stockpile)) {
                continue;
            }
            Container container = getStorage(level, pos);
            if (container != null) {
                containers.add(container);
            }
        }
        return containers;
    }

    /**
     * Where a worker may take supplies: its designated stockpile chest, the chests found
     * in the work area, and the nation storehouse.
     */
    static List<Container> withdrawSources(ServerLevel level, LivingEntity worker, BlockPos center,
                                           BlockPos origin, int workRadius) {
        // The order of this list is the withdrawal priority: stockpile, then area storage nearest
        // first, then nation storehouse positions.
        List<BlockPos> positions = new ArrayList<>();
        BlockPos stockpile = LeaderDesignation.stockpileFor(worker);
        if (stockpile != null) {
            positions.add(stockpile);
        }
        positions.addAll(findStoragePositions(level, center, origin, workRadius, STORAGE_SCAN_RADIUS));
        positions.addAll(NationEconomy.storehousePositions(worker));

        List<Container> containers = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (BlockPos pos : positions) {
            BlockPos partner = chestPartner(level, pos);
            // Both halves go into the seen set on the first visit. With a double chest at A and B,
            // visiting A records A and B, so when B comes up its own add fails and it is skipped.
            if (!seen.add(pos.asLong()) || (partner != null && !seen.add(partner.asLong()))) {
                continue; // already visited through the other half of a double chest
            }
            Container container = getStorage(level, pos);
            if (container != null) {
                containers.add(container);
            }
        }
        return containers;
    }

    /** Sums matching items across the given containers. */
    static int countStored(List<Container> sources, Predicate<ItemStack> filter) {
        // Counts every slot of every container given, so it relies on each container appearing
        // once, as withdrawSources ensures.
        int count = 0;
        for (Container source : sources) {
            for (int slot = 0; slot < source.getContainerSize(); slot++) {
                ItemStack stack = source.getItem(slot);
                if (!stack.isEmpty() && filter.test(stack)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    /** Removes up to {@code amount} matching items from the containers. */
    static List<ItemStack> takeStored(List<Container> sources, Predicate<ItemStack> filter, int amount) {
        // May return fewer items than asked for, spread over several partial stacks; an amount of
        // 0 or less returns an empty list without touching any container.
        List<ItemStack> taken = new ArrayList<>();
        int remaining = amount;
        for (Container source : sources) {
            for (int slot = 0; slot < source.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = source.getItem(slot);
                if (!stack.isEmpty() && filter.test(stack)) {
                    // removeItem takes at most what is still needed from this slot, and the
                    // returned count is what is actually subtracted.
                    ItemStack part = source.removeItem(slot, Math.min(remaining, stack.getCount()));
                    remaining -= part.getCount();
                    taken.add(part);
                    source.setChanged();
                }
            }
            if (remaining <= 0) {
                break;
            }
        }
        return taken;
    }

    /**
     * The filter sees every slot, empty stacks included, so it decides for itself whether an empty
     * stack matches.
     */
    static boolean hasStoredItem(ServerLevel level, LivingEntity worker, BlockPos origin,
                                 int workRadius, Predicate<ItemStack> filter) {
        for (Container source : withdrawSources(level, worker, worker.blockPosition(), origin, workRadius)) {
            for (int slot = 0; slot < source.getContainerSize(); slot++) {
                if (filter.test(source.getItem(slot))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pulls a single matching item out of the worker's stockpiles (designated stockpile
     * chest, area chests, and the nation storehouse), or an empty stack if none is held.
     */
    static ItemStack takeStoredItem(ServerLevel level, LivingEntity worker, BlockPos origin,
                                    int workRadius, Predicate<ItemStack> filter) {
        // Removes exactly one item from the first matching slot in withdrawal priority order.
        for (Container source : withdrawSources(level, worker, worker.blockPosition(), origin, workRadius)) {
            for (int slot = 0; slot < source.getContainerSize(); slot++) {
                ItemStack stack = source.getItem(slot);
                if (!stack.isEmpty() && filter.test(stack)) {
                    ItemStack taken = source.removeItem(slot, 1);
                    source.setChanged();
                    return taken;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /** Inserts into the worker's designated storage, then free chests; returns the remainder. */
    public static ItemStack storeItem(ServerLevel level, LivingEntity worker, BlockPos center, BlockPos origin,
                                      int workRadius, ItemStack stack) {
        // The incoming stack is shrunk in place by insertStack, and the returned remainder may be
        // that same object, so callers that must keep the original pass a copy.
        ItemStack remaining = stack;
        for (Container container : storagesFor(level, worker, center, origin, workRadius)) {
            if (remaining.isEmpty()) {
                break;
            }
            int before = remaining.getCount();
            remaining = insertStack(container, remaining);
            // setChanged is only called on containers that actually received items.
            if (remaining.getCount() != before) {
                container.setChanged();
            }
        }
        return remaining;
    }

    static void storeOrDrop(ServerLevel level, LivingEntity worker, BlockPos origin,
                            int workRadius, ItemStack stack, BlockPos dropPos) {
        if (stack.isEmpty()) {
            return;
        }
        // Yield is recorded before storing, so it counts even when the items end up on the ground.
        LeaderWorkLog.recordYield(worker, stack);
        // What storage cannot take is hauled to the nation if possible, else dropped.
        ItemStack remaining = haul(level, worker, storeItem(level, worker, worker.blockPosition(),
                origin, workRadius, stack));
        if (!remaining.isEmpty()) {
            Block.popResource(level, dropPos, remaining);
        }
    }

    /**
     * Deposits a non-empty remainder into the owner's nation when the worker has the
     * hauler transport buff; otherwise returns the stack unchanged.
     */
    static ItemStack haul(ServerLevel level, LivingEntity worker, ItemStack stack) {
        // Any empty stack, or a worker without the TRANSPORT buff under that key, passes straight
        // through unchanged.
        if (stack.isEmpty() || !WorkingConditions.of(worker).hasKey(
                WorkingConditions.BuffKind.TRANSPORT, "subordinate/hauler")) {
            return stack;
        }
        UUID ownerUuid = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        Nation nation = ownerUuid == null ? null
                : NationService.data(level.getServer()).nationOf(ownerUuid);
        // Without an owner or a nation the stack comes back as is; otherwise NationEconomy.deposit
        // decides what remains.
        return nation == null ? stack : NationEconomy.deposit(level.getServer(), nation, stack);
    }

    /** Whether the worker's effective tool gets drops from {@code state}. */
    static boolean canHarvest(LivingEntity worker, BlockState state) {
        // True for blocks that drop without a specific tool; otherwise the worker's effective tool
        // has to qualify.
        return !state.requiresCorrectToolForDrops()
                || LeaderToolSupply.effectiveTool(worker).isCorrectToolForDrops(state);
    }

    static boolean canHarvest(ItemStack tool, BlockState state) {
        return !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
    }

    /** Faster tools break faster: scales a block's break time by the tool's relative speed. */
    static int scaledBreakTicks(LivingEntity worker, BlockState state, int stoneBaseTicks) {
        // The tool's destroy speed is floored at 1, and the base time is scaled by min(1, 4 /
        // speed). With a base of 40: speed 1 or 4 gives 40, speed 8 gives 20, speed 12 gives 13,
        // and speed 100 gives 1.6, which rounds to 2 and is held at the minimum of 2.
        float hardness = Math.max(1.0F, LeaderToolSupply.effectiveTool(worker).getDestroySpeed(state));
        float speedFactor = Math.min(1.0F, 4.0F / hardness);
        return Math.max(2, Math.round(stoneBaseTicks * speedFactor));
    }

    /**
     * Returns true while walking to a drop or after storing something; false when the cooldown is
     * active, there are no drops, there is no storage, or nothing fit. The cooldown is stamped as
     * soon as the check passes, even if nothing is found afterwards.
     */
    static boolean tryDepositNearbyDrops(ServerLevel level, LivingEntity worker, BlockPos origin, int workRadius) {
        if (!shouldDepositNearbyDrops(worker)) {
            return false;
        }
        // Drops within a 10-block box of the worker, limited to the work column.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, worker.getBoundingBox().inflate(10.0),
                e -> e.isAlive() && isInWorkArea(origin, e.blockPosition(), workRadius));
        if (drops.isEmpty()) {
            return false;
        }

        // The list is known to be non-empty here, so the null branch below does not trigger in
        // practice.
        ItemEntity nearest = drops.stream().min(Comparator.comparingDouble(item -> item.distanceToSqr(worker))).orElse(null);
        if (nearest == null) {
            return false;
        }

        // Only collect when there is a stockpile chest or nearby storage to carry the drops to.
        if (LeaderDesignation.stockpileFor(worker) == null
                && findNearestContainer(level, nearest.blockPosition(), origin, workRadius, STORAGE_SCAN_RADIUS) == null) {
            return false;
        }

        // True while still walking tells the calling job the worker is busy this tick.
        if (!moveOrReach(worker, nearest.blockPosition())) {
            return true;
        }

        // Items are only taken as far as storage has room; the rest stays on the ground.
        boolean storedAny = false;
        // Collects every live drop around the nearest one, not only the drop that was walked to.
        List<ItemEntity> nearbyDrops = level.getEntitiesOfClass(ItemEntity.class, nearest.getBoundingBox().inflate(VACUUM_RADIUS),
                e -> e.isAlive() && isInWorkArea(origin, e.blockPosition(), workRadius));
        for (ItemEntity drop : nearbyDrops) {
            ItemStack stack = drop.getItem();
            ItemStack original = stack.copy();
            // A copy is stored so insertStack never mutates the entity's live stack; the entity is
            // updated only through discard or setItem.
            ItemStack remaining = storeItem(level, worker, drop.blockPosition(), origin, workRadius, stack.copy());
            if (remaining.isEmpty()) {
                drop.discard();
                storedAny = true;
            } else if (remaining.getCount() != original.getCount()) {
                drop.setItem(remaining);
                storedAny = true;
            }
        }
        return storedAny;
    }

    /** Inserts into matching stacks before opening new slots, so storage doesn't fill with near-empty stacks. */
    static ItemStack insertStack(Container container, ItemStack stack) {
        // Mutates the given stack and returns it. For example, with 60 cobblestone in slot 0 and a
        // limit of 64, inserting 10 tops slot 0 up by 4, then the second pass puts the other 6
        // into the first empty slot.
        ItemStack remaining = stack;
        int size = container.getContainerSize();
        for (int i = 0; i < size && !remaining.isEmpty(); i++) {
            ItemStack existing = container.getItem(i);
            if (!existing.isEmpty()
                    && ItemStack.isSameItemSameComponents(existing, remaining)
                    && container.canPlaceItem(i, remaining)) {
                // Existing stacks are grown in place rather than through setItem, so the caller's
                // setChanged is what marks the container dirty.
                int room = container.getMaxStackSize(existing) - existing.getCount();
                int moved = Math.min(remaining.getCount(), room);
                if (moved > 0) {
                    existing.grow(moved);
                    remaining.shrink(moved);
                }
            }
        }
        for (int i = 0; i < size && !remaining.isEmpty(); i++) {
            if (container.getItem(i).isEmpty() && container.canPlaceItem(i, remaining)) {
                // split removes the moved count from remaining and returns it as a new stack for
                // the empty slot.
                int moved = Math.min(remaining.getCount(), container.getMaxStackSize(remaining));
                if (moved > 0) {
                    container.setItem(i, remaining.split(moved));
                }
            }
        }
        return remaining;
    }

    /** Walks the mob toward {@code pos}; false when no path leads there. */
    static boolean steer(Mob mob, BlockPos pos) {
        // Returns the navigation's own result for the move request.
        return mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
    }

    /**
     * Only mobs patrol, and only when the patrol cooldown has passed. workRadius must be 0 or
     * more, because nextInt needs a positive bound.
     */
    static void patrolMove(LivingEntity worker, BlockPos origin, int workRadius) {
        if (!(worker instanceof Mob mob)) {
            return;
        }
        if (shouldPatrolMove(worker)) {
            // nextInt(2r+1) - r gives an offset in -r..r; with r 5 that is 0..10 minus 5. With r 0
            // the offset is always 0, so the target is the origin column.
            int x = origin.getX() + worker.getRandom().nextInt(workRadius * 2 + 1) - workRadius;
            int z = origin.getZ() + worker.getRandom().nextInt(workRadius * 2 + 1) - workRadius;
            // Y comes from the heightmap that ignores leaves, so patrol targets sit on the
            // surface, not on treetops.
            BlockPos target = new BlockPos(x, worker.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, MOVE_SPEED);
        }
    }

    /** Experts find bigger hauls: extra drops rolled per harvested block, by job. */
    private static boolean rollExpertYield(LivingEntity worker, BlockState state) {
        // Only an expert in the job that is currently running qualifies. MINE rolls only on ores,
        // LUMBERJACK only on logs, FARM on any block, and other jobs never roll. One roll covers
        // the whole block, and the callers duplicate every drop of that block when it succeeds.
        LeaderJob job = LeaderWorkLog.runningJob(worker);
        if (job == null || !LeaderJobExperience.isExpert(worker, job)) {
            return false;
        }
        float chance = switch (job) {
            case MINE -> state.is(Tags.Blocks.ORES) ? EXPERT_ORE_BONUS : 0.0F;
            case LUMBERJACK -> state.is(BlockTags.LOGS) ? EXPERT_LOG_BONUS : 0.0F;
            case FARM -> EXPERT_CROP_BONUS;
            default -> 0.0F;
        };
        return chance > 0.0F && worker.getRandom().nextFloat() < chance;
    }

    /** Experts swing harder: a Strength buff rides on every strike. */
    static void strike(ServerLevel level, LivingEntity worker, LivingEntity target, float baseDamage) {
        // The Strength effect (60 ticks, amplifier 0, ambient, no particles) is added before the
        // attack so it can count toward this hit.
        LeaderJob job = LeaderWorkLog.runningJob(worker);
        if (job != null && LeaderJobExperience.isExpert(worker, job)) {
            worker.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_BOOST, 60, 0, true, false));
        }
        worker.swing(InteractionHand.MAIN_HAND);
        // Mobs with an attack damage attribute use their own attack and ignore baseDamage;
        // everything else deals baseDamage as a mob-attack damage source.
        if (worker instanceof Mob mob && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            mob.doHurtTarget(target);
        } else {
            target.hurt(level.damageSources().mobAttack(worker), baseDamage);
        }
        // The kill credit goes by the target's state after the strike, so a target that was
        // already dead also earns it.
        if (!target.isAlive()) {
            credit(worker, KILL_CREDIT);
        }
    }

    /**
     * True only on the swing that completes the break and actually removes the block; every
     * earlier swing returns false.
     */
    static boolean mineBlockWithAnimation(ServerLevel level, LivingEntity worker, BlockPos pos, int breakTicks, BlockPos origin, int workRadius) {
        if (!advanceBreak(level, worker, pos, breakTicks)) {
            return false;
        }
        return breakBlockSafely(level, pos, worker, origin, workRadius);
    }

    /**
     * Advances the break progress on {@code pos} by one swing and shows the crack stage.
     * Returns true once {@code breakTicks} swings are reached; the crack overlay is then
     * cleared and the caller breaks the block.
     */
    static boolean advanceBreak(ServerLevel level, LivingEntity worker, BlockPos pos, int breakTicks) {
        CompoundTag data = worker.getPersistentData();
        boolean sameTarget = data.contains(TAG_BREAK_TARGET_X)
                && data.getInt(TAG_BREAK_TARGET_X) == pos.getX()
                && data.getInt(TAG_BREAK_TARGET_Y) == pos.getY()
                && data.getInt(TAG_BREAK_TARGET_Z) == pos.getZ();

        // Switching blocks first clears the old crack overlay, then records the new target with
        // progress 0.
        if (!sameTarget) {
            clearMiningAnimation(level, worker);
            data.putInt(TAG_BREAK_TARGET_X, pos.getX());
            data.putInt(TAG_BREAK_TARGET_Y, pos.getY());
            data.putInt(TAG_BREAK_TARGET_Z, pos.getZ());
            data.putInt(TAG_BREAK_PROGRESS, 0);
        }

        int progress = data.getInt(TAG_BREAK_PROGRESS) + 1;
        data.putInt(TAG_BREAK_PROGRESS, progress);
        worker.swing(InteractionHand.MAIN_HAND);
        // Crack stage is progress * 10 / breakTicks, capped at 9. With breakTicks 20, swing 1
        // shows stage 0, swing 10 stage 5 and swing 19 stage 9. A breakTicks of 0 or less divides
        // by 1 and finishes on the first swing.
        int stage = Math.min(9, progress * 10 / Math.max(1, breakTicks));
        level.destroyBlockProgress(worker.getId(), pos, stage);

        if (progress < breakTicks) {
            return false;
        }
        // Progress -1 removes the overlay. The target coordinates stay stored, so another break of
        // the same position starts from 1 again.
        level.destroyBlockProgress(worker.getId(), pos, -1);
        data.remove(TAG_BREAK_PROGRESS);
        return true;
    }

    /**
     * Breaks a whole list of blocks at once: capped particles, one collected drop batch
     * stored toward the worker's storage. Air, unbreakable and protected blocks are
     * skipped. {@code countsAsWork} credits each broken block to the worker's work log.
     */
    static int breakBlocks(ServerLevel level, List<BlockPos> positions, LivingEntity breaker,
                           BlockPos origin, int workRadius, boolean countsAsWork) {
        // Wear is summed over the batch and applied once at the end, and only when the effective
        // tool is the held one.
        ItemStack tool = LeaderToolSupply.effectiveTool(breaker);
        boolean wornTool = LeaderToolSupply.isHeld(breaker, tool);
        List<ItemStack> drops = new ArrayList<>();
        int broken = 0;
        int wearSwings = 0;
        for (BlockPos pos : positions) {
            BlockState state = level.getBlockState(pos);
            // A negative destroy speed marks unbreakable blocks. isBreakAllowed runs per block, so
            // without an online owner nothing in the batch breaks.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F
                    || !isBreakAllowed(level, pos, state, breaker)) {
                continue;
            }
            // The block entity is read before the block becomes air, since drop calculation may
            // depend on it.
            BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            if (canHarvest(tool, state)) {
                List<ItemStack> blockDrops = Block.getDrops(state, level, pos, blockEntity, breaker, tool);
                boolean bonus = rollExpertYield(breaker, state);
                for (ItemStack drop : blockDrops) {
                    drops.add(drop.copy());
                    if (bonus) {
                        drops.add(drop.copy());
                    }
                }
            }
            // A swing only wears the tool when the tool actually speeds up this block (speed above
            // 1.0).
            if (wornTool && !tool.isEmpty() && tool.isDamageableItem() && tool.getDestroySpeed(state) > 1.0F) {
                wearSwings++;
            }
            // Break effects are sent only for the first MAX_BATCH_PARTICLES broken blocks; later
            // blocks break silently.
            if (broken < MAX_BATCH_PARTICLES) {
                level.levelEvent(2001, pos, Block.getId(state));
            }
            // Replacing the block with air directly spawns no drops, so the only items produced
            // are the ones collected in the list.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            broken++;
        }

        if (wearSwings > 0 && !tool.isEmpty()) {
            tool.hurtAndBreak(wearSwings, breaker, EquipmentSlot.MAINHAND);
        }
        // All drops use the first listed position as their ground fallback, even when that block
        // itself was skipped.
        if (!positions.isEmpty()) {
            storeAll(level, breaker, origin, workRadius, drops, positions.get(0));
        }
        // Credits one point per block actually broken, and only when countsAsWork is set.
        if (broken > 0 && countsAsWork) {
            credit(breaker, broken);
        }
        return broken;
    }

    /** Routes a whole drop batch to storage (designated chest, free chests, nation haul, remainder dropped). */
    static void storeAll(ServerLevel level, LivingEntity worker, BlockPos origin, int workRadius,
                         List<ItemStack> stacks, BlockPos dropPos) {
        // Containers are resolved once for the whole batch, rather than once per stack as
        // storeOrDrop does.
        if (stacks.isEmpty()) {
            return;
        }
        List<Container> containers =
                storagesFor(level, worker, worker.blockPosition(), origin, workRadius);
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            LeaderWorkLog.recordYield(worker, stack);
            ItemStack remaining = stack;
            for (Container container : containers) {
                if (remaining.isEmpty()) {
                    break;
                }
                int before = remaining.getCount();
                remaining = insertStack(container, remaining);
                if (remaining.getCount() != before) {
                    container.setChanged();
                }
            }
            // Each stack falls through the same order: containers, nation haul, then the ground at
            // dropPos.
            remaining = haul(level, worker, remaining);
            if (!remaining.isEmpty()) {
                Block.popResource(level, dropPos, remaining);
            }
        }
    }

    /**
     * The overlay is only cleared when all three coordinates are stored, but the keys are removed
     * either way.
     */
    static void clearMiningAnimation(ServerLevel level, LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if (data.contains(TAG_BREAK_TARGET_X) && data.contains(TAG_BREAK_TARGET_Y) && data.contains(TAG_BREAK_TARGET_Z)) {
            BlockPos oldTarget = new BlockPos(data.getInt(TAG_BREAK_TARGET_X), data.getInt(TAG_BREAK_TARGET_Y), data.getInt(TAG_BREAK_TARGET_Z));
            level.destroyBlockProgress(worker.getId(), oldTarget, -1);
        }
        data.remove(TAG_BREAK_TARGET_X);
        data.remove(TAG_BREAK_TARGET_Y);
        data.remove(TAG_BREAK_TARGET_Z);
        data.remove(TAG_BREAK_PROGRESS);
    }

    /**
     * Whether a worker may break {@code pos}: its owner must be online and allowed to edit
     * the chunk under FTB Chunks, and the standard {@link BlockEvent.BreakEvent} posted
     * for the owner must not be cancelled.
     */
    static boolean isBreakAllowed(ServerLevel level, BlockPos pos, BlockState state, LivingEntity breaker) {
        // Checks run in order: online owner, then claim permission, then the break event.
        UUID ownerUuid = LeaderJobAssignmentHelper.getOwnerUuid(breaker);
        ServerPlayer owner = ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
        if (owner == null) {
            // Without an online owner nothing may be broken.
            return false;
        }
        if (!FtbChunksCompat.mayEdit(level, pos, ownerUuid)) {
            return false;
        }
        // The event is posted with the owner as the breaking player, so other protection listeners
        // judge the break as if the owner made it.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, owner);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /** Whether the worker may build at {@code pos} under FTB Chunks claims. */
    static boolean isPlaceAllowed(ServerLevel level, BlockPos pos, LivingEntity worker) {
        // Unlike isBreakAllowed, no online owner is needed; the owner UUID, possibly null, goes
        // straight to the claim check.
        return FtbChunksCompat.mayEdit(level, pos, LeaderJobAssignmentHelper.getOwnerUuid(worker));
    }

    static boolean breakBlockSafely(ServerLevel level, BlockPos pos, LivingEntity breaker, BlockPos origin, int workRadius) {
        // BROKEN_RESERVED also counts as broken, and no item is reserved on this path.
        return breakBlock(level, pos, breaker, origin, workRadius, null) != BreakResult.NOT_BROKEN;
    }

    /**
     * Breaks {@code pos} for real: protection-gated, the breaker's tool is worn
     * accordingly, and every drop is routed to the worker's storage with the usual
     * storage-or-ground fallback. When {@code reserve} is given, one item of that type
     * is taken out of the drops instead of stored.
     */
    static BreakResult breakBlock(ServerLevel level, BlockPos pos, LivingEntity breaker,
                                  BlockPos origin, int workRadius,
                                  @Nullable Item reserve) {
        // Unlike breakBlocks, this path has no unbreakable-block check.
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return BreakResult.NOT_BROKEN;
        }

        // A refused block is blacklisted, so target finders stop choosing it.
        if (!isBreakAllowed(level, pos, state, breaker)) {
            markUnreachable(breaker, pos);
            return BreakResult.NOT_BROKEN;
        }

        // Drops are computed for the tool the worker is actually using.
        ItemStack tool = LeaderToolSupply.effectiveTool(breaker);
        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        // Drops are worked out before the block is removed, and only when the tool can harvest it;
        // otherwise the list stays empty.
        List<ItemStack> drops = canHarvest(tool, state)
                ? new ArrayList<>(Block.getDrops(state, level, pos, blockEntity, breaker, tool))
                : new ArrayList<>();
        // A successful expert roll doubles every drop stack.
        if (!drops.isEmpty() && rollExpertYield(breaker, state)) {
            List<ItemStack> bonus = new ArrayList<>();
            for (ItemStack drop : drops) {
                bonus.add(drop.copy());
            }
            drops.addAll(bonus);
        }
        boolean wearsTool = LeaderToolSupply.isHeld(breaker, tool)
                && !tool.isEmpty() && tool.isDamageableItem() && tool.getDestroySpeed(state) > 1.0F;

        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        if (wearsTool) {
            tool.hurtAndBreak(1, breaker, EquipmentSlot.MAINHAND);
        }

        // Take one matching item out of the drops so it never reaches storage.
        boolean reserved = false;
        // Only the first matching stack loses one item. Drops of 3 seeds and 1 wheat with seeds
        // reserved store 2 seeds and 1 wheat and return BROKEN_RESERVED.
        if (reserve != null) {
            for (ItemStack drop : drops) {
                if (drop.is(reserve)) {
                    drop.shrink(1);
                    reserved = true;
                    break;
                }
            }
        }

        for (ItemStack stack : drops) {
            // Each stack is copied and routed separately, with the broken block as its ground
            // fallback.
            storeOrDrop(level, breaker, origin, workRadius, stack.copy(), pos);
        }
        // Always one point, however many items dropped, even none.
        credit(breaker, 1);
        return reserved ? BreakResult.BROKEN_RESERVED : BreakResult.BROKEN;
    }

    /**
     * A target whose own space is open and standable is used as is. Otherwise 12 neighbours are
     * checked (4 horizontal directions at dy -1, 0 and 1), and the one nearest the worker's block
     * wins. Ties keep the first found, and with no standable neighbour the target itself is
     * returned.
     */
    private static BlockPos resolveInteractionStandPos(LivingEntity worker, BlockPos target) {
        BlockState targetState = worker.level().getBlockState(target);
        if (isStandable(worker, target) && !targetState.blocksMotion()) {
            return target;
        }

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dy = -1; dy <= 1; dy++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = target.offset(direction.getStepX(), dy, direction.getStepZ());
                if (!isStandable(worker, candidate)) {
                    continue;
                }
                double dist = worker.blockPosition().distSqr(candidate);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = candidate.immutable();
                }
            }
        }
        return best != null ? best : target;
    }

    /**
     * Feet and head spaces must not block motion, and the floor must either block motion or hold
     * fluid, so a spot on a water surface counts as standable.
     */
    private static boolean isStandable(LivingEntity worker, BlockPos pos) {
        BlockState feet = worker.level().getBlockState(pos);
        BlockState head = worker.level().getBlockState(pos.above());
        BlockState floor = worker.level().getBlockState(pos.below());
        return !feet.blocksMotion()
                && !head.blocksMotion()
                && (floor.blocksMotion() || !floor.getFluidState().isEmpty());
    }
}
