/*
 * Helpers used by worker jobs to move a worker, find nearby blocks, beds and containers, mine
 * blocks with a visible crack animation, and move items into containers. All per-worker state
 * lives in the entity's persistent data under prefixed keys, so it carries across ticks: cooldown
 * ticks, a cached block or entity target, and the current mining target and progress. A caller
 * drives mining by calling mineBlockWithAnimation once per tick on the same target until it
 * returns true, which hands off to breakBlockSafely to store the drops. tryDepositNearbyDrops
 * carries loose items into a container and, when it has nothing to do, falls back to a rarely run
 * dump of the worker's equipment into a container beside a bed.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

// Shared low-level helpers
public final class LeaderJobWorkHelper {
    /**
     * Keys in the worker's persistent data. Each position is split across three int keys, and
     * readers treat the position as present only when all three exist.
     */
    private static final String TAG_BREAK_TARGET_X = "trnightmare_leader_break_x";
    private static final String TAG_BREAK_TARGET_Y = "trnightmare_leader_break_y";
    private static final String TAG_BREAK_TARGET_Z = "trnightmare_leader_break_z";
    private static final String TAG_BREAK_PROGRESS = "trnightmare_leader_break_progress";
    private static final String TAG_WORK_TARGET_X = "trnightmare_leader_work_target_x";
    private static final String TAG_WORK_TARGET_Y = "trnightmare_leader_work_target_y";
    private static final String TAG_WORK_TARGET_Z = "trnightmare_leader_work_target_z";
    private static final String TAG_ENTITY_TARGET_UUID = "trnightmare_leader_entity_target_uuid";
    private static final String TAG_LAST_DEPOSIT_TICK = "trnightmare_leader_last_deposit_tick";
    private static final String TAG_LAST_PATROL_TICK = "trnightmare_leader_last_patrol_tick";
    private static final String TAG_LAST_DUMP_TICK = "trnightmare_leader_last_dump_tick";
    /**
     * Cooldowns are measured against the entity's tickCount. At 20 ticks per second these are 1
     * second, 3 seconds and 10 minutes.
     */
    private static final int DEPOSIT_COOLDOWN_TICKS = 20;
    private static final int PATROL_COOLDOWN_TICKS = 60;
    private static final int INVENTORY_DUMP_COOLDOWN_TICKS = 12_000;
    private static final int INVENTORY_DUMP_SCAN_RADIUS = 8;

    private LeaderJobWorkHelper() {}

    @Nullable
    static ServerLevel getServerLevel(LivingEntity subordinate) { return subordinate.level() instanceof ServerLevel sl ? sl : null; }

    /**
     * Only X and Z are checked, so the work area is a square column of side 2*radius+1 with no
     * height limit. For example, with origin (0,64,0) and radius 5, the position (5,200,-5) is
     * inside and (6,64,0) is not.
     */
    static boolean isInWorkArea(BlockPos origin, BlockPos pos, int radius) {
        return Math.abs(pos.getX() - origin.getX()) <= radius && Math.abs(pos.getZ() - origin.getZ()) <= radius;
    }

    /**
     * Returns true once the worker is within about 2.24 blocks (squared distance 5) of the centre
     * of the stand position. Otherwise it starts navigation, which only happens for Mob workers,
     * and returns false. Callers are expected to call it again on later ticks until it returns
     * true.
     */
    static boolean moveOrReach(LivingEntity worker, BlockPos pos) {
        BlockPos standPos = resolveInteractionStandPos(worker, pos);
        double distanceSq = worker.distanceToSqr(standPos.getX() + 0.5D, standPos.getY() + 0.5D, standPos.getZ() + 0.5D);
        if(distanceSq <= 5.0D) return true;
        if(worker instanceof Mob mob) mob.getNavigation().moveTo(standPos.getX() + 0.5D, standPos.getY(), standPos.getZ() + 0.5D, 1.0D);
        return false;
    }

    /**
     * A missing tag reads as 0, so a fresh worker with cooldown 20 first gets true at tick 20. The
     * tick is stored before returning true, so each success starts a new window. For example, with
     * last 100 and cooldown 20, tick 110 gives false and tick 120 gives true and stores 120. If
     * tickCount is below the stored tick, as after the entity is reloaded and its counter
     * restarts, the first check passes right away.
     */
    static boolean shouldRunCooldown(LivingEntity worker, String tag, int cooldownTicks) {
        CompoundTag data = worker.getPersistentData();
        int lastTick = data.getInt(tag);
        int currentTick = worker.tickCount;
        if(currentTick >= lastTick && currentTick - lastTick < cooldownTicks) return false;
        data.putInt(tag, currentTick);
        return true;
    }

    static boolean shouldDepositNearbyDrops(LivingEntity worker) {
        return shouldRunCooldown(worker, TAG_LAST_DEPOSIT_TICK, DEPOSIT_COOLDOWN_TICKS);
    }

    static boolean shouldPatrolMove(LivingEntity worker) {
        return shouldRunCooldown(worker, TAG_LAST_PATROL_TICK, PATROL_COOLDOWN_TICKS);
    }

    static boolean hasNearbyDrops(ServerLevel level, LivingEntity worker, BlockPos origin, int workRadius, double radius) {
        return !level.getEntitiesOfClass(ItemEntity.class, worker.getBoundingBox().inflate(radius),
                e -> e.isAlive() && isInWorkArea(origin, e.blockPosition(), workRadius)).isEmpty();
    }

    /**
     * Returns null unless all three coordinate keys are present.
     */
    @Nullable
    static BlockPos getCachedWorkTarget(LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if(!data.contains(TAG_WORK_TARGET_X) || !data.contains(TAG_WORK_TARGET_Y) || !data.contains(TAG_WORK_TARGET_Z)) return null;
        return new BlockPos(data.getInt(TAG_WORK_TARGET_X), data.getInt(TAG_WORK_TARGET_Y), data.getInt(TAG_WORK_TARGET_Z));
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
     * A stored string that is not a valid UUID is deleted, so the parse failure is not repeated on
     * every read.
     */
    @Nullable
    static UUID getCachedEntityTarget(LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if(!data.contains(TAG_ENTITY_TARGET_UUID)) return null;
        try { return UUID.fromString(data.getString(TAG_ENTITY_TARGET_UUID)); }
        catch(IllegalArgumentException ignored) { data.remove(TAG_ENTITY_TARGET_UUID); return null; }
    }
    static void setCachedEntityTarget(LivingEntity worker, UUID targetId) {
        worker.getPersistentData().putString(TAG_ENTITY_TARGET_UUID, targetId.toString());
    }
    static void clearCachedEntityTarget(LivingEntity worker) { worker.getPersistentData().remove(TAG_ENTITY_TARGET_UUID); }

    /**
     * Clears cached targets and all three cooldowns, so every cooldown starts over from a missing
     * tag. On the server, clearMiningAnimation also removes the crack overlay on the old mining
     * target. Elsewhere only the mining keys are dropped.
     */
    public static void resetTransientState(LivingEntity worker) {
        clearCachedWorkTarget(worker);
        clearCachedEntityTarget(worker);
        CompoundTag data = worker.getPersistentData();
        data.remove(TAG_LAST_DEPOSIT_TICK);
        data.remove(TAG_LAST_PATROL_TICK);
        data.remove(TAG_LAST_DUMP_TICK);
        if(worker.level() instanceof ServerLevel serverLevel) clearMiningAnimation(serverLevel, worker);
        else {
            data.remove(TAG_BREAK_TARGET_X);
            data.remove(TAG_BREAK_TARGET_Y);
            data.remove(TAG_BREAK_TARGET_Z);
            data.remove(TAG_BREAK_PROGRESS);
        }
    }

    // Finds the nearest matching block inside reusable horizontal/vertical offsets.
    @Nullable
    static BlockPos findNearestBlock(ServerLevel level, BlockPos center, BlockPos origin, int workRadius,
                                     int scanRadius, int minYOffset, int maxYOffset, Predicate<BlockState> predicate) {
        // Scans a box of (2*scanRadius+1)² × (maxYOffset-minYOffset+1) blocks around center.
        // Distance is measured from center, not from origin. Because the comparison is strict,
        // ties keep the first match found in x, then y, then z order.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for(int x = -scanRadius; x <= scanRadius; x++)
            for(int y = minYOffset; y <= maxYOffset; y++)
                for(int z = -scanRadius; z <= scanRadius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if(!isInWorkArea(origin, pos, workRadius)) continue;
                    BlockState state = level.getBlockState(pos);
                    if(!predicate.test(state)) continue;
                    double dist = center.distSqr(pos);
                    if(dist < bestDist) {
                        bestDist = dist;
                        best = pos.immutable();
                    }
                }
        return best;
    }

    // Finds the nearest block entity that can accept stored items.
    @Nullable
    static BlockPos findNearestContainer(ServerLevel level, BlockPos center, BlockPos origin, int workRadius, int scanRadius) {
        // Same scan as findNearestBlock, but with a fixed height of two blocks above and below
        // center. A block counts when its block entity implements Container.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for(int x = -scanRadius; x <= scanRadius; x++)
            for(int y = -2; y <= 2; y++)
                for(int z = -scanRadius; z <= scanRadius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if(!isInWorkArea(origin, pos, workRadius)) continue;
                    BlockEntity be = level.getBlockEntity(pos);
                    if(!(be instanceof Container)) continue;
                    double dist = center.distSqr(pos);
                    if(dist < bestDist) {
                        bestDist = dist;
                        best = pos.immutable();
                    }
                }
        return best;
    }

    /**
     * Scans up to four blocks above and below center and returns on the first bed-tagged block.
     * Unlike the other scans, it ignores the work area.
     */
    static boolean hasBedNearby(ServerLevel level, BlockPos center, int radius) {
        for(int x = -radius; x <= radius; x++)
            for(int y = -4; y <= 4; y++)
                for(int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if(level.getBlockState(pos).is(BlockTags.BEDS)) return true;
                }
        return false;
    }

    // Drop logistics: store nearby items first, then fall back to inventory dumping.
    static boolean tryDepositNearbyDrops(ServerLevel level, LivingEntity worker, BlockPos origin, int workRadius) {
        // A true result means the worker either inserted an item or is still walking toward one.
        // Every other path falls through to the inventory dump and returns false: cooldown not
        // ready, no drops, no container within 8 blocks of the drop, or a block entity that is no
        // longer a Container.
        if(shouldDepositNearbyDrops(worker)) {
            List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, worker.getBoundingBox().inflate(10.0D),
                    e -> e.isAlive() && isInWorkArea(origin, e.blockPosition(), workRadius));
            if(!items.isEmpty()) {
                ItemEntity nearest = items.stream().min(Comparator.comparingDouble(i -> i.distanceToSqr(worker))).orElse(null);
                if(nearest != null) {
                    BlockPos containerPos = findNearestContainer(level, nearest.blockPosition(), origin, workRadius, 8);
                    if(containerPos != null) {
                        // The worker walks to the item, not to the container. Insertion happens
                        // remotely once the item is reached, so the container can be up to 8
                        // blocks from the item.
                        if(!moveOrReach(worker, nearest.blockPosition())) return true;
                        BlockEntity blockEntity = level.getBlockEntity(containerPos);
                        if(blockEntity instanceof Container container) {
                            // A copy is inserted because insertStack can place the stack it is
                            // given straight into an empty slot. The item entity keeps whatever
                            // did not fit.
                            ItemStack remaining = insertStack(container, nearest.getItem().copy());
                            if(remaining.isEmpty()) nearest.discard();
                            else nearest.setItem(remaining);
                            blockEntity.setChanged();
                            return true;
                        }
                    }
                }
            }
        }
        tryDumpInventoryToClaimedBedChest(level, worker, origin, workRadius);
        return false;
    }

    private static void tryDumpInventoryToClaimedBedChest(ServerLevel level, LivingEntity worker, BlockPos origin, int workRadius) {
        // The 12,000-tick cooldown is used up before the item and bed checks. A call that finds
        // nothing to dump still postpones the next attempt.
        if(!shouldRunCooldown(worker, TAG_LAST_DUMP_TICK, INVENTORY_DUMP_COOLDOWN_TICKS)) return;
        if(!hasAnyItemsToDump(worker)) return;
        // Searches a 17×3×17 box around the worker. The first bed with a neighbour that takes at
        // least one item ends the whole search, so at most one container is filled per run.
        BlockPos center = worker.blockPosition();
        for(int dx = -INVENTORY_DUMP_SCAN_RADIUS; dx <= INVENTORY_DUMP_SCAN_RADIUS; dx++)
            for(int dy = -1; dy <= 1; dy++)
                for(int dz = -INVENTORY_DUMP_SCAN_RADIUS; dz <= INVENTORY_DUMP_SCAN_RADIUS; dz++) {
                    BlockPos bedPos = center.offset(dx, dy, dz);
                    if(!isInWorkArea(origin, bedPos, workRadius)) continue;
                    if(!isBedLike(level.getBlockState(bedPos))) continue;
                    if(!isClaimedByWorker(level, bedPos, worker)) continue;
                    // Pick the first adjacent container that accepts items.
                    for(BlockPos adjacent : List.of(bedPos.north(), bedPos.south(), bedPos.east(), bedPos.west())) {
                        BlockEntity blockEntity = level.getBlockEntity(adjacent);
                        if(!(blockEntity instanceof Container container)) continue;
                        if(dumpInventoryIntoContainer(worker, container)) {
                            blockEntity.setChanged();
                            return;
                        }
                    }
                }
    }

    /**
     * Checks both hands first, then every other equipment slot, so it returns true if any
     * equipment slot holds an item.
     */
    private static boolean hasAnyItemsToDump(LivingEntity worker) {
        if(!worker.getMainHandItem().isEmpty()) return true;
        if(!worker.getOffhandItem().isEmpty()) return true;
        for(EquipmentSlot slot : EquipmentSlot.values()) if(slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND && !worker.getItemBySlot(slot).isEmpty()) return true;
        return false;
    }

    /**
     * Tries every slot even after an earlier slot fails, and reports true if any slot moved at
     * least one item.
     */
    private static boolean dumpInventoryIntoContainer(LivingEntity worker, Container container) {
        boolean anyMoved = false;
        if(dumpSingleItemIntoContainer(worker, container, EquipmentSlot.MAINHAND, worker.getMainHandItem())) anyMoved = true;
        if(dumpSingleItemIntoContainer(worker, container, EquipmentSlot.OFFHAND, worker.getOffhandItem())) anyMoved = true;
        for(EquipmentSlot slot : EquipmentSlot.values()) if(slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND && dumpSingleItemIntoContainer(worker, container, slot, worker.getItemBySlot(slot))) anyMoved = true;
        return anyMoved;
    }

    private static boolean dumpSingleItemIntoContainer(LivingEntity worker, Container container, EquipmentSlot slot, ItemStack stack) {
        if(stack.isEmpty()) return false;
        // A copy is inserted so the equipped stack is only changed through setItemSlot below.
        ItemStack remaining = insertStack(container, stack.copy());
        // The slot keeps whatever did not fit and is cleared when the whole stack fit.
        if(remaining.getCount() == stack.getCount()) return false;
        worker.setItemSlot(slot, remaining);
        return true;
    }

    private static boolean isClaimedByWorker(ServerLevel level, BlockPos bedPos, LivingEntity worker) {
        // Any bed in range is treated as the worker's claim.
        return level.getBlockState(bedPos).is(BlockTags.BEDS) || isBedLike(level.getBlockState(bedPos));
    }

    /**
     * The registry path check lets blocks outside the bed tag count as beds when their name ends
     * with "bed".
     */
    private static boolean isBedLike(BlockState state) {
        // Besides the tag, any block whose registry path ends with "bed" counts.
        return state.is(BlockTags.BEDS) || state.getBlock().builtInRegistryHolder().key().location().getPath().endsWith("bed");
    }

    // Inserts items into containers manually, merging into matching stacks or the first empty slot.
    static ItemStack insertStack(Container container, ItemStack stack) {
        // Walks the slots in order. Matching partial stacks are topped up until the first empty
        // slot, which takes everything left. The stack passed in may itself end up in the
        // container, and it may be shrunk along the way. For example, 40 cobblestone with slot 0
        // holding 50 cobblestone moves 14 there, leaving 26 for the next slot.
        ItemStack remaining = stack;
        for(int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack slotStack = container.getItem(slot);
            if(slotStack.isEmpty()) {
                container.setItem(slot, remaining);
                return ItemStack.EMPTY;
            }
            if(ItemStack.isSameItemSameComponents(slotStack, remaining) && slotStack.getCount() < slotStack.getMaxStackSize()) {
                int move = Math.min(remaining.getCount(), slotStack.getMaxStackSize() - slotStack.getCount());
                if(move > 0) {
                    slotStack.grow(move);
                    remaining.shrink(move);
                    if(remaining.isEmpty()) return ItemStack.EMPTY;
                }
            }
        }
        // A non-empty result is the part that fit nowhere.
        return remaining;
    }

    static void patrolMove(LivingEntity worker, BlockPos origin, int workRadius) {
        if(!(worker instanceof Mob mob) || !shouldPatrolMove(worker)) return;
        // nextInt(2r+1)-r gives an offset from -r to r, so the target stays inside the work area.
        // For example, r=5 gives nextInt(11) in 0..10, shifted to -5..5.
        int x = origin.getX() + worker.getRandom().nextInt(workRadius * 2 + 1) - workRadius;
        int z = origin.getZ() + worker.getRandom().nextInt(workRadius * 2 + 1) - workRadius;
        // Y comes from the heightmap that ignores leaves, so the target is the surface at that
        // column and not underground or in a tree canopy.
        BlockPos target = new BlockPos(x, worker.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        mob.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.0D);
    }

    // Uses vanilla-style destroy progress so the leader visibly mines before breaking a block.
    static boolean mineBlockWithAnimation(ServerLevel level, LivingEntity worker, BlockPos target, int requiredTicks, BlockPos origin, int workRadius) {
        CompoundTag data = worker.getPersistentData();
        // Progress continues only when the stored target equals this target. Any other target
        // first clears the old crack overlay and restarts progress at 0.
        boolean sameTarget = data.getInt(TAG_BREAK_TARGET_X) == target.getX() && data.getInt(TAG_BREAK_TARGET_Y) == target.getY() && data.getInt(TAG_BREAK_TARGET_Z) == target.getZ();
        if(!sameTarget) {
            clearMiningAnimation(level, worker);
            data.putInt(TAG_BREAK_TARGET_X, target.getX());
            data.putInt(TAG_BREAK_TARGET_Y, target.getY());
            data.putInt(TAG_BREAK_TARGET_Z, target.getZ());
            data.putInt(TAG_BREAK_PROGRESS, 0);
        }
        int progress = data.getInt(TAG_BREAK_PROGRESS) + 1;
        data.putInt(TAG_BREAK_PROGRESS, progress);
        worker.swing(InteractionHand.MAIN_HAND);
        // Maps progress to crack stages 0–9. For example, with requiredTicks 40, progress 20 gives
        // stage 5 and progress 39 gives stage 9. Math.max guards against division by zero, and a
        // requiredTicks of 0 or less breaks on the first call.
        int stage = Math.min(9, (progress * 10) / Math.max(1, requiredTicks));
        level.destroyBlockProgress(worker.getId(), target, stage);
        if(progress < requiredTicks) return false;
        // Stage -1 removes the crack overlay before the block is broken. Only the progress key is
        // removed, so a later call on the same position starts again from 1.
        level.destroyBlockProgress(worker.getId(), target, -1);
        data.remove(TAG_BREAK_PROGRESS);
        return breakBlockSafely(level, target, worker, origin, workRadius);
    }

    static void clearMiningAnimation(ServerLevel level, LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        // The overlay can only be cleared when a full old position is stored. The keys are removed
        // either way.
        if(data.contains(TAG_BREAK_TARGET_X) && data.contains(TAG_BREAK_TARGET_Y) && data.contains(TAG_BREAK_TARGET_Z)) {
            BlockPos oldTarget = new BlockPos(data.getInt(TAG_BREAK_TARGET_X), data.getInt(TAG_BREAK_TARGET_Y), data.getInt(TAG_BREAK_TARGET_Z));
            level.destroyBlockProgress(worker.getId(), oldTarget, -1);
        }
        data.remove(TAG_BREAK_TARGET_X);
        data.remove(TAG_BREAK_TARGET_Y);
        data.remove(TAG_BREAK_TARGET_Z);
        data.remove(TAG_BREAK_PROGRESS);
    }

    // Breaks the block and stores its drops in the nearest container, popping whatever doesn't fit.
    static boolean breakBlockSafely(ServerLevel level, BlockPos pos, LivingEntity breaker, BlockPos origin, int workRadius) {
        // Returns false only for air. Every other case returns true, whether the drops were stored
        // or dropped.
        BlockState state = level.getBlockState(pos);
        if(state.isAir()) return false;
        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        // Drops are computed before the block is replaced because they depend on its state, its
        // block entity and the breaker's main-hand item, all of which are gone once the block
        // becomes air.
        List<ItemStack> drops = new ArrayList<>(Block.getDrops(state, level, pos, blockEntity, breaker, breaker.getMainHandItem()));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if(!drops.isEmpty()) {
            // The container is searched around the breaker, not around the broken block. Any part
            // that does not fit is popped at the broken position.
            BlockPos containerPos = findNearestContainer(level, breaker.blockPosition(), origin, workRadius, 8);
            if(containerPos != null) {
                BlockEntity containerEntity = level.getBlockEntity(containerPos);
                if(containerEntity instanceof Container container) {
                    for(ItemStack drop : new ArrayList<>(drops)) {
                        ItemStack remaining = insertStack(container, drop.copy());
                        if(!remaining.isEmpty()) Block.popResource(level, pos, remaining);
                    }
                    containerEntity.setChanged();
                    return true;
                }
            }
            // With no usable container, every drop is spawned in the world at the broken position.
            for(ItemStack drop : drops) if(!drop.isEmpty()) Block.popResource(level, pos, drop.copy());
        }
        return true;
    }

    // Chooses a nearby standable tile when the target itself can't be stood in.
    private static BlockPos resolveInteractionStandPos(LivingEntity worker, BlockPos target) {
        // The target is used as is when it is clear and has footing. Otherwise the four horizontal
        // neighbours at one level below, the same level and one level above are tried, 12
        // candidates in all. The one nearest the worker's block position wins, and the target is
        // returned unchanged if none qualify.
        BlockState targetState = worker.level().getBlockState(target);
        if(isStandable(worker, target) && !targetState.blocksMotion()) return target;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for(int dy = -1; dy <= 1; dy++)
            for(Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = target.offset(direction.getStepX(), dy, direction.getStepZ());
                if(!isStandable(worker, candidate)) continue;
                double dist = worker.blockPosition().distSqr(candidate);
                if(dist < bestDist) {
                    bestDist = dist;
                    best = candidate.immutable();
                }
            }
        return best != null ? best : target;
    }

    /**
     * A position is standable when the feet and head blocks don't block motion and the floor
     * either blocks motion or holds fluid.
     */
    private static boolean isStandable(LivingEntity worker, BlockPos pos) {
        BlockState feet = worker.level().getBlockState(pos);
        BlockState head = worker.level().getBlockState(pos.above());
        BlockState floor = worker.level().getBlockState(pos.below());
        if(feet.blocksMotion() || head.blocksMotion()) return false;
        return floor.blocksMotion() || !floor.getFluidState().isEmpty();
    }
}
