/*
 * Runs one tick of the sorting job, in which a subordinate moves items into storage blocks
 * labelled by an item frame showing that item. Labels are rebuilt every tick from frames near
 * origin. Loose drops on the ground take precedence over container sorting. Otherwise an
 * unlabelled storage block holding a labelled item becomes the cached source, found at most once
 * per 40 ticks, and the subordinate walks to it. It then moves two stacks per action, or four for
 * experts. A source that yields nothing is marked unreachable and dropped.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class LeaderJobOrganize implements ILeaderJob {
    private static final int WORK_AREA_RADIUS = 32;
    /**
     * The label search box reaches 32 blocks horizontally from origin but only 16 vertically.
     */
    private static final int LABEL_SCAN_HEIGHT = 16;
    private static final int SOURCE_SCAN_RADIUS = 10;
    private static final int SOURCE_SEARCH_COOLDOWN_TICKS = 40;
    private static final int STACKS_PER_ACTION = 2;
    /** Expert sorts noticeably faster (+3 extra stacks per action). */
    private static final int EXPERT_STACKS_PER_ACTION = 4;
    private static final String TAG_LAST_SOURCE_SEARCH = "trnightmare_leader_organize_last_search";

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }

        // Labels are recomputed every tick and never cached, so adding or removing a frame takes
        // effect immediately.
        Labels labels = collectLabels(level, origin);
        if (labels.byItem().isEmpty()) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_labels");
            LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
            LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
            return;
        }
        // A true result means the tick was spent on a ground item, whether walking, inserting or
        // depositing. False lets container sorting proceed.
        if (tidyLooseDrop(level, subordinate, origin, labels)) {
            return;
        }

        BlockPos source = LeaderJobWorkHelper.getCachedWorkTarget(subordinate);
        // The cached source is dropped once it is emptied of labelled items, becomes labelled
        // itself, or falls out of range.
        if (source != null && !isValidSource(level, subordinate, origin, labels, source)) {
            source = null;
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
        }
        if (source == null
                && LeaderJobWorkHelper.shouldRunCooldown(subordinate, TAG_LAST_SOURCE_SEARCH, SOURCE_SEARCH_COOLDOWN_TICKS)) {
            source = findSource(level, subordinate, origin, labels);
            if (source != null) {
                LeaderJobWorkHelper.setCachedWorkTarget(subordinate, source);
            }
        }
        if (source == null) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.nothing_to_sort");
            LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
            return;
        }

        LeaderJobWorkHelper.Approach approach = LeaderJobWorkHelper.approachBlock(subordinate, source, 0);
        if (approach == LeaderJobWorkHelper.Approach.GAVE_UP) {
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            return;
        }
        if (approach == LeaderJobWorkHelper.Approach.MOVING) {
            return;
        }

        Container container = LeaderJobWorkHelper.getStorage(level, source);
        // Passing the first move marks the whole action as successful. Extra moves stop at the
        // first one that transfers nothing, and each actual transfer is credited separately.
        if (container != null && moveOneStack(level, container, labels)) {
            // Show a small sorting motion.
            subordinate.swing(InteractionHand.MAIN_HAND);
            LeaderJobWorkHelper.credit(subordinate, 1);
            // Expert sorts noticeably faster: move extra stacks this action.
            int extraMoves = LeaderJobExperience.isExpert(subordinate, LeaderJob.ORGANIZE)
                    ? EXPERT_STACKS_PER_ACTION - 1 : STACKS_PER_ACTION - 1;
            for (int i = 0; i < extraMoves; i++) {
                if (!moveOneStack(level, container, labels)) {
                    break;
                }
                LeaderJobWorkHelper.credit(subordinate, 1);
            }
            return;
        }

        // Reached only when the container is gone or nothing could move, usually because every
        // matching labelled target is full. Marking the source unreachable stops the search from
        // choosing it again straight away.
        LeaderJobWorkHelper.markUnreachable(subordinate, source);
        LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
        LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.labels_full");
    }

    /** Item -> label-targeted containers, plus every position currently covered by a label. */
    private record Labels(Map<Item, List<BlockPos>> byItem, Set<BlockPos> labeledPositions) {
    }

    private static Labels collectLabels(ServerLevel level, BlockPos origin) {
        Map<Item, List<BlockPos>> byItem = new HashMap<>();
        Set<BlockPos> labeled = new HashSet<>();
        AABB area = new AABB(origin).inflate(WORK_AREA_RADIUS, LABEL_SCAN_HEIGHT, WORK_AREA_RADIUS);
        for (ItemFrame frame : level.getEntitiesOfClass(ItemFrame.class, area, Entity::isAlive)) {
            ItemStack shown = frame.getItem();
            if (shown.isEmpty()) {
                continue;
            }
            // A frame's position is the block it occupies, and the labelled block is the one
            // behind it, opposite its facing direction.
            BlockPos attached = frame.getPos().relative(frame.getDirection().getOpposite());
            if (!LeaderJobWorkHelper.isInWorkArea(origin, attached, WORK_AREA_RADIUS)
                    || !LeaderJobWorkHelper.isStorage(level, attached)) {
                continue;
            }
            labeled.add(attached.immutable());
            // Both halves of a double chest enter labeledPositions, so neither half can be drained
            // as a source. Only the framed half is recorded as a destination, and inserting into
            // it reaches whatever Container getStorage returns for that position.
            BlockPos partner = LeaderJobWorkHelper.chestPartner(level, attached);
            if (partner != null) {
                labeled.add(partner.immutable());
            }
            List<BlockPos> targets = byItem.computeIfAbsent(shown.getItem(), item -> new ArrayList<>());
            // Several frames on the same block showing the same item produce one destination
            // entry. Destinations keep the order in which frames were returned.
            if (!targets.contains(attached)) {
                targets.add(attached.immutable());
            }
        }
        return new Labels(byItem, labeled);
    }

    private static boolean isValidSource(ServerLevel level, LivingEntity subordinate, BlockPos origin, Labels labels, BlockPos pos) {
        if (!LeaderJobWorkHelper.isInWorkArea(origin, pos, WORK_AREA_RADIUS)
                || LeaderJobWorkHelper.isUnreachable(subordinate, pos)
                || labels.labeledPositions().contains(pos)) {
            return false;
        }
        Container container = LeaderJobWorkHelper.getStorage(level, pos);
        return container != null && hasSortableItem(container, labels);
    }

    @Nullable
    private static BlockPos findSource(ServerLevel level, LivingEntity subordinate, BlockPos origin, Labels labels) {
        // Returns the first valid position in the order findStoragePositions supplies them, not
        // necessarily the nearest.
        for (BlockPos pos : LeaderJobWorkHelper.findStoragePositions(level, subordinate.blockPosition(), origin,
                WORK_AREA_RADIUS, LeaderProgression.workRange(subordinate, LeaderJob.ORGANIZE, SOURCE_SCAN_RADIUS))) {
            if (isValidSource(level, subordinate, origin, labels, pos)) {
                return pos;
            }
        }
        return null;
    }

    private static boolean hasSortableItem(Container container, Labels labels) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty() && labels.byItem().containsKey(stack.getItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles at most one slot per call, namely the first non-empty slot whose item has a label
     * and fits somewhere. For example, with 64 items in a slot and a target with room for 40,
     * insertStack returns 24, so moved=40 and 24 stay in the slot. Targets are tried in label
     * order until one accepts anything.
     */
    private static boolean moveOneStack(ServerLevel level, Container source, Labels labels) {
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            List<BlockPos> targets = labels.byItem().get(stack.getItem());
            if (targets == null) {
                continue;
            }
            for (BlockPos targetPos : targets) {
                Container target = LeaderJobWorkHelper.getStorage(level, targetPos);
                if (target == null) {
                    continue;
                }
                int before = stack.getCount();
                // A copy is inserted so the source slot is only reduced afterwards, by exactly the
                // amount that was accepted.
                ItemStack remaining = LeaderJobWorkHelper.insertStack(target, stack.copy());
                int moved = before - remaining.getCount();
                if (moved > 0) {
                    source.removeItem(slot, moved);
                    source.setChanged();
                    target.setChanged();
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean tidyLooseDrop(ServerLevel level, LivingEntity subordinate, BlockPos origin, Labels labels) {
        // Drops are searched around the subordinate within its job work range but must also lie
        // inside origin's work area. Only the single nearest drop is handled each tick.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                subordinate.getBoundingBox().inflate(LeaderProgression.workRange(subordinate, LeaderJob.ORGANIZE, (double) SOURCE_SCAN_RADIUS)),
                e -> e.isAlive() && LeaderJobWorkHelper.isInWorkArea(origin, e.blockPosition(), WORK_AREA_RADIUS));
        if (items.isEmpty()) {
            return false;
        }
        ItemEntity nearest = items.stream()
                .min(Comparator.comparingDouble(i -> i.distanceToSqr(subordinate)))
                .orElse(null);
        if (nearest == null) {
            return false;
        }
        List<BlockPos> targets = labels.byItem().get(nearest.getItem().getItem());
        // An unlabelled nearest drop goes through the generic deposit helper, and its result
        // decides whether the tick is consumed.
        if (targets == null) {
            return LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
        }
        // While the subordinate is still walking toward the drop, the tick counts as used.
        if (!LeaderJobWorkHelper.moveOrReach(subordinate, nearest.blockPosition())) {
            return true;
        }
        // The remainder is fed through each labelled target in turn. The entity is discarded when
        // everything fits and shrunk when only part fits, and either case earns one credit.
        ItemStack remaining = nearest.getItem().copy();
        for (BlockPos targetPos : targets) {
            Container target = LeaderJobWorkHelper.getStorage(level, targetPos);
            if (target == null) {
                continue;
            }
            remaining = LeaderJobWorkHelper.insertStack(target, remaining);
            target.setChanged();
            if (remaining.isEmpty()) {
                break;
            }
        }
        if (remaining.isEmpty()) {
            nearest.discard();
            LeaderJobWorkHelper.credit(subordinate, 1);
            return true;
        }
        if (remaining.getCount() != nearest.getItem().getCount()) {
            nearest.setItem(remaining);
            LeaderJobWorkHelper.credit(subordinate, 1);
            return true;
        }
        // When nothing fits, false is returned so the subordinate falls back to container sorting.
        return false;
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.ORGANIZE;
    }
}
