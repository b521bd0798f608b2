/*
 * Handles the leader's designate press and tells workers where to work, store items and pen
 * animals. Each of the player's groups keeps a work center, a stockpile and a pen as
 * dimension-qualified positions in LeaderGroupHelper; handlePress sets or toggles them from the
 * block the player looks at, and the lookup methods resolve them per worker, giving null or a
 * fallback when a position lies in another dimension. After every press a zone preview packet is
 * sent to the player. A worker's owner comes from LeaderJobAssignmentHelper, and the stockpile and
 * pen lookups need that owner online.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobWorkHelper;
import com.github.ixrotro.trnightmare.network.play2client.LeaderZonePreviewPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class LeaderDesignation {

    /**
     * Preview radius used when no active job of a group reports a positive work-area radius, and
     * for the extra zone added around the player.
     */
    private static final int DEFAULT_ZONE_RADIUS = 32;

    private LeaderDesignation() {}

    public static void handlePress(ServerPlayer player) {
        int group = LeaderGroupHelper.getCurrentGroup(player);
        // Sneaking clears all three designations of the current group, whatever block is being
        // looked at.
        if (player.isShiftKeyDown()) {
            LeaderGroupHelper.setWorkCenter(player, group, null);
            LeaderGroupHelper.setStockpile(player, group, null);
            LeaderGroupHelper.setPen(player, group, null);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.leader.designate.cleared", group), true);
            sendPreview(player);
            return;
        }

        // Picks along the player's look up to the leader range, ignoring fluids; a miss still
        // refreshes the preview.
        HitResult hit = player.pick(LeaderProgression.range(player), 1.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.designate.no_block"), true);
            sendPreview(player);
            return;
        }

        BlockPos pos = blockHit.getBlockPos().immutable();
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        GlobalPos target = GlobalPos.of(level.dimension(), pos);
        // The block's kind picks the designation: fences and fence gates mark the pen, chests or
        // barrels with a container block entity mark the stockpile, and any other block becomes
        // the work center. Pressing the current pen or stockpile block again clears it, while the
        // work center is always replaced.
        if (isPenMarker(level, pos)) {
            GlobalPos current = LeaderGroupHelper.getPen(player, group);
            if (target.equals(current)) {
                LeaderGroupHelper.setPen(player, group, null);
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.leader.designate.pen_cleared", group), true);
            } else {
                LeaderGroupHelper.setPen(player, group, target);
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.leader.designate.pen", group), true);
            }
        } else if (isStorage(level, pos)) {
            GlobalPos current = LeaderGroupHelper.getStockpile(player, group);
            if (target.equals(current)) {
                LeaderGroupHelper.setStockpile(player, group, null);
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.leader.designate.stockpile_cleared", group), true);
            } else {
                LeaderGroupHelper.setStockpile(player, group, target);
                player.displayClientMessage(Component.translatable("trnightmare.skill.leader.designate.stockpile",
                        group, level.getBlockState(pos).getBlock().getName()), true);
            }
        } else {
            LeaderGroupHelper.setWorkCenter(player, group, target);
            // Moving the center also re-aims the group's active jobs at the new position, and the
            // count goes into the message.
            int moved = moveGroupJobs(player, group, pos);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.leader.designate.center", group, moved), true);
        }
        sendPreview(player);
    }

    public static net.minecraft.core.BlockPos originFor(ServerPlayer player, LivingEntity subordinate) {
        int group = LeaderGroupHelper.getSubordinateGroup(player, subordinate.getUUID());
        // A negative group means the subordinate has no group, so the work center counts as unset.
        GlobalPos center = group < 0 ? null : LeaderGroupHelper.getWorkCenter(player, group);
        if (center != null && center.dimension().equals(subordinate.level().dimension())) return center.pos();

        // Without a group work center, use the player's position when in range, else the subordinate's own.
        double range = LeaderProgression.range(player);
        // Compares squared distances, and the negated greater-than lets a subordinate exactly at
        // range count as in range: with range 16, a squared distance of 256 uses the player's
        // position and 257 does not.
        if (subordinate.level() == player.level() && !(subordinate.distanceToSqr(player) > range * range)) {
            return player.blockPosition();
        }
        return subordinate.blockPosition();
    }

    @Nullable
    public static net.minecraft.core.BlockPos stockpileFor(LivingEntity worker) {
        // Returns null unless the owner is online, the worker's group has a stockpile in the
        // worker's dimension, that position is loaded and the block there is still a chest or
        // barrel with a container; a broken chest disables the stockpile without clearing the
        // designation.
        ServerPlayer owner = onlineOwner(worker);
        if (owner == null) return null;
        int group = LeaderGroupHelper.getSubordinateGroup(owner, worker.getUUID());
        GlobalPos stockpile = group < 0 ? null : LeaderGroupHelper.getStockpile(owner, group);
        if (stockpile == null || !stockpile.dimension().equals(worker.level().dimension())) return null;
        if (!(worker.level() instanceof net.minecraft.server.level.ServerLevel level)
                || !level.isLoaded(stockpile.pos()) || !isStorage(level, stockpile.pos())) return null;
        return stockpile.pos();
    }

    /**
     * Sends one zone per group whose work center is in the player's current dimension, over the
     * groups below maxGroups; the current group without such a center is shown around the player
     * instead.
     */
    public static void sendPreview(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int current = LeaderGroupHelper.getCurrentGroup(player);
        List<LeaderZonePreviewPacket.Zone> zones = new ArrayList<>();
        boolean currentShown = false;
        for (int group = 0; group < LeaderProgression.maxGroups(player); group++) {
            GlobalPos center = LeaderGroupHelper.getWorkCenter(player, group);
            GlobalPos stockpile = LeaderGroupHelper.getStockpile(player, group);
            // A stockpile in another dimension is sent as null.
            net.minecraft.core.BlockPos stockpilePos = stockpile == null || !stockpile.dimension().equals(level.dimension())
                    ? null : stockpile.pos();
            if (center == null || !center.dimension().equals(level.dimension())) {
                if (group == current) {
                    zones.add(new LeaderZonePreviewPacket.Zone(player.blockPosition(),
                            zoneRadius(player, level, group), group, true, stockpilePos));
                    currentShown = true;
                }
                continue;
            }
            zones.add(new LeaderZonePreviewPacket.Zone(center.pos(), zoneRadius(player, level, group),
                    group, group == current, stockpilePos));
            currentShown |= group == current;
        }
        // Only reached when the current group index is negative or at least maxGroups, say 3 with
        // three groups; that zone has the default radius and no stockpile.
        if (!currentShown) {
            zones.add(new LeaderZonePreviewPacket.Zone(player.blockPosition(),
                    DEFAULT_ZONE_RADIUS, current, true, null));
        }
        PacketDistributor.sendToPlayer(player, new LeaderZonePreviewPacket(zones));
    }

    /**
     * Scans every active job and keeps only living workers found in the player's current level,
     * owned by this player and in the given group; each gets the new origin and cleared transient
     * work state. Workers in other dimensions are not found and keep their origin.
     */
    private static int moveGroupJobs(ServerPlayer player, int group, net.minecraft.core.BlockPos center) {
        int moved = 0;
        for (java.util.UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            Entity entity = player.serverLevel().getEntity(id);
            if (!(entity instanceof LivingEntity worker)
                    || !player.getUUID().equals(LeaderJobAssignmentHelper.getOwnerUuid(worker))
                    || LeaderGroupHelper.getSubordinateGroup(player, worker.getUUID()) != group) continue;
            LeaderJobAssignmentHelper.setOrigin(worker, center);
            LeaderJobWorkHelper.resetTransientState(worker);
            moved++;
        }
        return moved;
    }

    /**
     * Takes the largest work-area radius among the group's active jobs in this level: jobs of
     * radius 16 and 24 give 24, and no jobs or only zero radii give 32.
     */
    private static int zoneRadius(ServerPlayer player, ServerLevel level, int group) {
        int radius = 0;
        for (java.util.UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof LivingEntity worker)
                    || !player.getUUID().equals(LeaderJobAssignmentHelper.getOwnerUuid(worker))
                    || LeaderGroupHelper.getSubordinateGroup(player, worker.getUUID()) != group) continue;
            LeaderJob job = LeaderJobAssignmentHelper.getAssignedJob(worker);
            if (job != null) {
                ILeaderJob impl = LeaderJobFactory.getJob(job);
                if (impl != null) radius = Math.max(radius, impl.getWorkAreaRadius());
            }
        }
        return radius > 0 ? radius : DEFAULT_ZONE_RADIUS;
    }

    @Nullable
    public static BlockPos penFor(LivingEntity worker) {
        ServerPlayer owner = onlineOwner(worker);
        if (owner == null) return null;
        int group = LeaderGroupHelper.getSubordinateGroup(owner, worker.getUUID());
        GlobalPos pen = group < 0 ? null : LeaderGroupHelper.getPen(owner, group);
        if (pen == null || !pen.dimension().equals(worker.level().dimension())) return null;
        return pen.pos();
    }

    private static boolean isPenMarker(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES);
    }

    private static boolean isStorage(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return (state.is(Tags.Blocks.CHESTS) || state.is(Tags.Blocks.BARRELS))
                && level.getBlockEntity(pos) instanceof Container;
    }

    @Nullable
    private static ServerPlayer onlineOwner(LivingEntity worker) {
        java.util.UUID ownerUuid = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        if (ownerUuid == null || !(worker.level() instanceof ServerLevel level)) return null;
        return level.getServer().getPlayerList().getPlayer(ownerUuid);
    }
}
