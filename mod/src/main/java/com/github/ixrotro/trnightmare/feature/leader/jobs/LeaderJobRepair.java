/*
 * Makes a subordinate mob restore blocks recorded in its nation's masonry snapshots near its post.
 * Each tick resolves the owner's nation and the nearby snapshots, then runs a number of repair
 * steps. Each step reuses a target remembered in the mob's persistent data, or else scans snapshot
 * entries from a rotating cursor, walks to the target, takes the matching item from storage and
 * places the saved block state. Three persistent tags (cursor, target position, snapshot id) carry
 * progress between ticks, and onCancelled clears them.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationMasonry;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationWards;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.Blueprint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

public class LeaderJobRepair implements ILeaderJob {
    private static final int WORK_RADIUS = 96;
    /**
     * Caps how many snapshot entries one scan call examines; with 1000 entries in range, one call
     * looks at 384 and the cursor then moves on by 384.
     */
    private static final int SCAN_BUDGET = 384;
    private static final int REACH = 4;
    /**
     * These keys live in the entity's persistent data, so progress survives between ticks.
     */
    private static final String TAG_CURSOR = "trnightmare_mason_cursor";
    private static final String TAG_TARGET = "trnightmare_mason_target";
    private static final String TAG_SNAPSHOT = "trnightmare_mason_snapshot";

    /**
     * One chosen repair: the snapshot and entry index it came from, the saved block state, and the
     * item that must be consumed to place it.
     */
    private record Target(NationMasonry.Snapshot snapshot, int index, BlockPos pos, BlockState state, Item item) {}

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }
        Nation nation = NationService.data(level.getServer()).nationOf(owner);
        if (nation == null) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_nation");
            return;
        }
        List<NationMasonry.Snapshot> plans = NationMasonry.near(level, nation, origin, WORK_RADIUS);
        if (plans.isEmpty()) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_snapshot");
            return;
        }
        // Both factors are clamped to at least 1, so a zero or negative config still gives one
        // step; a base of 2 with a multiplier of 3 under MASS_BREAK attempts 6 repairs this tick.
        int steps = Math.max(1, NationWards.config().masonBlocksPerStep);
        if (WorkingConditions.has(subordinate, WorkingConditions.BuffKind.MASS_BREAK)) {
            steps *= Math.max(1, WorkingConditions.config().massBuildMultiplier);
        }
        // Stops at the first step that fails. Only the first step may set a waiting message, so a
        // later failure in the same tick does not replace the status of earlier successful work.
        for (int i = 0; i < steps; i++) {
            if (!repairOnce(level, subordinate, origin, nation, plans, i == 0)) {
                return;
            }
        }
    }

    private static boolean repairOnce(ServerLevel level, LivingEntity lackey, BlockPos post, Nation nation,
                                      List<NationMasonry.Snapshot> plans, boolean announce) {
        // Caches the storage lookup per item for this one step, so many entries needing the same
        // material query storage only once. The one-element array lets scan report a shortage back
        // to this method.
        Map<Item, Boolean> stocked = new HashMap<>();
        boolean[] missing = {false};
        // The remembered target is tried first, so the mob keeps walking toward the same block
        // across ticks instead of picking a new one each tick.
        Target target = cached(level, lackey, post, nation, plans, stocked);
        if (target == null) {
            target = scan(level, lackey, post, nation, plans, stocked, missing);
        }
        if (target == null) {
            if (announce) {
                LeaderJobWorkHelper.markWaiting(lackey, missing[0]
                        ? "trnightmare.skill.leader.waiting.missing_materials"
                        : "trnightmare.skill.leader.waiting.nothing_to_repair");
            }
            return false;
        }
        CompoundTag nbt = lackey.getPersistentData();
        // The target and snapshot id are stored before approaching, so if the walk takes several
        // ticks the next tick resumes through cached.
        nbt.putLong(TAG_TARGET, target.pos().asLong());
        nbt.putUUID(TAG_SNAPSHOT, target.snapshot().id());
        LeaderJobWorkHelper.Approach approach = LeaderJobWorkHelper.approachBlock(lackey, target.pos(), REACH);
        // Giving up drops only the position; cached needs both tags, so the next step rescans.
        if (approach == LeaderJobWorkHelper.Approach.GAVE_UP) {
            nbt.remove(TAG_TARGET);
            return false;
        }
        // Any result other than REACHED means the mob is still on its way; the stored target is
        // kept for the next tick.
        if (approach != LeaderJobWorkHelper.Approach.REACHED) {
            return false;
        }
        // The target is cleared before placing, so the next step looks for a new one whether
        // placement succeeds or not.
        nbt.remove(TAG_TARGET);
        return place(level, lackey, post, target);
    }

    private static @Nullable Target cached(ServerLevel level, LivingEntity lackey, BlockPos post, Nation nation,
                                           List<NationMasonry.Snapshot> plans, Map<Item, Boolean> stocked) {
        CompoundTag nbt = lackey.getPersistentData();
        // Both the position and the snapshot id must be present to resume.
        if (!nbt.contains(TAG_TARGET) || !nbt.hasUUID(TAG_SNAPSHOT)) {
            return null;
        }
        BlockPos pos = BlockPos.of(nbt.getLong(TAG_TARGET));
        UUID id = nbt.getUUID(TAG_SNAPSHOT);
        // Looks up the stored position inside the snapshot with the stored id. If the snapshot is
        // no longer nearby or no longer holds that position, the target is dropped below.
        for (NationMasonry.Snapshot plan : plans) {
            if (!plan.id().equals(id)) {
                continue;
            }
            for (int i = 0; i < plan.size(); i++) {
                if (plan.pos(i).equals(pos)) {
                    // Rechecked because the world, storage or snapshot may have changed since the
                    // target was saved.
                    Target target = check(level, lackey, post, nation, plan, i, stocked);
                    if (target == null) {
                        nbt.remove(TAG_TARGET);
                    }
                    return target;
                }
            }
        }
        nbt.remove(TAG_TARGET);
        return null;
    }

    private static @Nullable Target scan(ServerLevel level, LivingEntity lackey, BlockPos post, Nation nation,
                                         List<NationMasonry.Snapshot> plans, Map<Item, Boolean> stocked, boolean[] missing) {
        // Entries of all snapshots form one flat index range from 0 to total minus 1, which the
        // cursor walks.
        int total = 0;
        for (NationMasonry.Snapshot plan : plans) {
            total += plan.size();
        }
        if (total <= 0) {
            return null;
        }
        CompoundTag nbt = lackey.getPersistentData();
        // floorMod brings a stored cursor back into range after snapshots shrink; a cursor of 1005
        // with 1000 entries starts at 5.
        int start = Math.floorMod(nbt.getInt(TAG_CURSOR), total);
        int budget = Math.min(total, SCAN_BUDGET);
        for (int k = 0; k < budget; k++) {
            // Wraps past the end, so every entry is eventually visited across calls.
            int scan = (start + k) % total;
            int within = scan;
            // Maps the flat index to a snapshot and a local index: with sizes 10 and 20, flat
            // index 15 skips the first snapshot and lands on index 5 of the second.
            for (NationMasonry.Snapshot plan : plans) {
                if (within >= plan.size()) {
                    within -= plan.size();
                    continue;
                }
                BlockPos pos = plan.pos(within);
                if (LeaderJobWorkHelper.isInWorkArea(post, pos, WORK_RADIUS)
                        && NationMasonry.needsRepair(level, nation, pos, plan.state(within))) {
                    Item item = Blueprint.materialFor(plan.state(within));
                    // An entry with no stored material sets the missing flag, which later selects
                    // the missing-materials waiting message instead of nothing-to-repair.
                    if (item == null
                            || stocked.computeIfAbsent(item, key -> LeaderJobWorkHelper.hasStoredItem(level, lackey, post, WORK_RADIUS, s -> s.is(key)))) {
                        Target target = check(level, lackey, post, nation, plan, within, stocked);
                        if (target != null) {
                            // The cursor stays on the found entry, so the next scan starts from
                            // it.
                            nbt.putInt(TAG_CURSOR, scan);
                            return target;
                        }
                    } else {
                        missing[0] = true;
                    }
                }
                // Once the snapshot holding this index is handled, the remaining snapshots are
                // skipped for this index.
                break;
            }
        }
        // Advances the cursor by the whole budget, so the next call continues where this one
        // stopped.
        nbt.putInt(TAG_CURSOR, (start + budget) % total);
        return null;
    }

    private static @Nullable Target check(ServerLevel level, LivingEntity lackey, BlockPos post, Nation nation,
                                          NationMasonry.Snapshot plan, int index, Map<Item, Boolean> stocked) {
        BlockPos pos = plan.pos(index);
        BlockState want = plan.state(index);
        // Rejects entries that no longer need repair, cannot be reached by the mob or may not be
        // built on.
        if (!NationMasonry.needsRepair(level, nation, pos, want)
                || LeaderJobWorkHelper.isUnreachable(lackey, pos)
                || !LeaderJobWorkHelper.isPlaceAllowed(level, pos, lackey)) {
            return null;
        }
        Item item = Blueprint.materialFor(want);
        if (item == null
                || !stocked.computeIfAbsent(item, key -> LeaderJobWorkHelper.hasStoredItem(level, lackey, post, WORK_RADIUS, s -> s.is(key)))) {
            return null;
        }
        // For the lower half of a two-tall block, the position above must also be free, or the
        // pair could not be completed.
        if (NationMasonry.occupied(level, pos) || upper(want) && NationMasonry.occupied(level, pos.above())) {
            return null;
        }
        return new Target(plan, index, pos, want, item);
    }

    /**
     * True for the lower half of a double block, meaning the state needs an upper half placed
     * above it.
     */
    private static boolean upper(BlockState state) {
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
    }

    private static boolean place(ServerLevel level, LivingEntity lackey, BlockPos post, Target target) {
        BlockPos pos = target.pos();
        BlockState want = target.state();
        // Checked again at placement, because the approach may have taken several ticks.
        if (NationMasonry.occupied(level, pos) || !LeaderJobWorkHelper.isPlaceAllowed(level, pos, lackey)) {
            return false;
        }
        // The item is taken from storage first; if none can be taken, nothing is placed.
        if (LeaderJobWorkHelper.takeStoredItem(level, lackey, post, WORK_RADIUS, stack -> stack.is(target.item())).isEmpty()) {
            return false;
        }
        BlockState current = level.getBlockState(pos);
        // A block that is neither air nor replaceable is destroyed with drops before the saved
        // state goes in.
        if (!current.isAir() && !current.canBeReplaced()) {
            level.destroyBlock(pos, true, lackey);
        }
        lackey.swing(InteractionHand.MAIN_HAND);
        set(level, pos, want);
        // The upper half is added only where the space above is replaceable and free.
        if (upper(want) && level.getBlockState(pos.above()).canBeReplaced() && !NationMasonry.occupied(level, pos.above())) {
            set(level, pos.above(), want.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        }
        // For a bed foot, the head is placed one block along its facing direction, under the same
        // free-space rule.
        if (want.hasProperty(BlockStateProperties.BED_PART)
                && want.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT
                && want.hasProperty(HorizontalDirectionalBlock.FACING)) {
            BlockPos head = pos.relative(want.getValue(HorizontalDirectionalBlock.FACING));
            if (level.getBlockState(head).canBeReplaced() && !NationMasonry.occupied(level, head)) {
                set(level, head, want.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
            }
        }
        // Credits the mob with one unit of work for each completed repair.
        LeaderJobWorkHelper.credit(lackey, 1);
        return true;
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Adjusts the saved state to its current neighbours so connecting shapes match. UPDATE_ALL
        // notifies neighbours and clients.
        BlockState shaped = Block.updateFromNeighbourShapes(state, level, pos);
        level.setBlock(pos, shaped, Block.UPDATE_ALL);
        level.playSound(null, pos, shaped.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.7F, 1.0F);
    }

    @Override
    public void onCancelled(LivingEntity subordinate) {
        // Clearing the cursor too means a restarted job scans again from index 0.
        CompoundTag nbt = subordinate.getPersistentData();
        nbt.remove(TAG_TARGET);
        nbt.remove(TAG_SNAPSHOT);
        nbt.remove(TAG_CURSOR);
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.REPAIR;
    }
}
