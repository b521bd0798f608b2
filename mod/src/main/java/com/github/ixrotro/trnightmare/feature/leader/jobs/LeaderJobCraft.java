/*
 * Each call advances one worker through a plan, walk, work and craft cycle, using the worker's
 * persistent tags as its only memory between ticks. With no usable order, it searches for stations
 * and an order, at most once per cooldown, and records the order, the packed station position and
 * zero progress. Later ticks walk to that station and count progress until the order's effort is
 * reached. Then it crafts with a fresh context, stores or drops the outputs, and clears the tags
 * so the next tick plans again. Cancelling clears the same tags but leaves the planning timestamp.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Passive CRAFT job: works orders from {@link LeaderWorkshop} at station blocks near the
 * origin, using materials withdrawn from nearby storage.
 *
 * <p>Stations are found by a periodic scan; orders are walked in their listed order and the
 * first one that is ready and has a matching station is taken. The chosen order, station and
 * progress are kept in the worker's persistent data.</p>
 */
public class LeaderJobCraft implements ILeaderJob {

    /**
     * Serves both as the horizontal half-width of the station scan (a 25 by 25 column) and as the
     * reach for withdrawing materials and storing outputs.
     */
    private static final int WORK_AREA_RADIUS = 12;
    /**
     * Vertical half-range of the scan: dy runs from -3 to 3, giving 7 layers and 25*25*7 = 4375
     * positions per scan.
     */
    private static final int STATION_HEIGHT = 3;
    /**
     * Passed with TAG_LAST_PLAN to shouldRunCooldown, so the scan and order search run at this
     * spacing while the worker holds no order.
     */
    private static final int PLAN_COOLDOWN_TICKS = 40;

    private static final String TAG_ORDER = "trnightmare_leader_craft_order";
    private static final String TAG_STATION = "trnightmare_leader_craft_station";
    private static final String TAG_PROGRESS = "trnightmare_leader_craft_progress";
    private static final String TAG_LAST_PLAN = "trnightmare_leader_craft_last_plan";

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }

        CompoundTag data = subordinate.getPersistentData();
        // An id that byId cannot resolve leaves order null, and the check below then clears the
        // leftover tags and plans again.
        LeaderWorkshop.Order order = data.contains(TAG_ORDER)
                ? LeaderWorkshop.byId(data.getString(TAG_ORDER))
                : null;
        BlockPos station = data.contains(TAG_STATION) ? BlockPos.of(data.getLong(TAG_STATION)) : null;

        // Drop a stale order if its station vanished or changed kind.
        if (order != null && station != null) {
            // Rechecks the block each tick, so a broken or swapped station drops the order instead
            // of being worked.
            LeaderWorkshop.Station type = LeaderWorkshop.Station.of(level.getBlockState(station));
            if (type == null || !order.stations().contains(type)) {
                order = null;
            }
        }

        // Clearing first also removes half-written state, such as a station tag without an order,
        // before anything is planned.
        if (order == null || station == null) {
            clearOrder(data);
            if (!LeaderJobWorkHelper.shouldRunCooldown(subordinate, TAG_LAST_PLAN, PLAN_COOLDOWN_TICKS)) {
                return;
            }

            Map<LeaderWorkshop.Station, BlockPos> stations = scanStations(level, origin);
            if (stations.isEmpty()) {
                LeaderJobWorkHelper.markWaiting(subordinate,
                        "trnightmare.skill.leader.waiting.no_workstation");
                return;
            }

            LeaderWorkshop.Ctx ctx = context(level, subordinate, origin, owner);
            // Orders are tried in list order, and readiness is only evaluated for orders that have
            // a station present, so the first such ready order wins even if a later one is also
            // ready.
            for (LeaderWorkshop.Order candidate : LeaderWorkshop.orders()) {
                BlockPos at = stationFor(candidate, stations);
                if (at != null && candidate.ready(ctx)) {
                    order = candidate;
                    station = at;
                    break;
                }
            }

            if (order == null) {
                LeaderJobWorkHelper.markWaiting(subordinate,
                        "trnightmare.skill.leader.waiting.nothing_to_craft");
                // The EnumMap iterates in enum order, so the idle spot is the found station of the
                // lowest kind, not the nearest one; the worker walks there only when farther than
                // 6 blocks (36 squared).
                BlockPos rest = stations.values().iterator().next();
                if (subordinate.distanceToSqr(rest.getX() + 0.5, rest.getY(), rest.getZ() + 0.5) > 6.0 * 6.0) {
                    LeaderJobWorkHelper.moveOrReach(subordinate, rest);
                }
                return;
            }

            data.putString(TAG_ORDER, order.id());
            data.putLong(TAG_STATION, station.asLong());
            data.putInt(TAG_PROGRESS, 0);
        }

        // Progress only counts on ticks where the station is already within reach.
        if (!LeaderJobWorkHelper.moveOrReach(subordinate, station)) {
            return; // still walking to the station
        }
        if (subordinate instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(
                    station.getX() + 0.5, station.getY() + 0.5, station.getZ() + 0.5);
        }
        subordinate.swing(InteractionHand.MAIN_HAND);

        // With effort 3, ticks one and two store progress 1 and 2, and the third reaches 3 and
        // crafts; an effort of 1 or less crafts on the first tick at the station.
        int progress = data.getInt(TAG_PROGRESS) + 1;
        if (progress < order.effort()) {
            data.putInt(TAG_PROGRESS, progress);
            return;
        }

        // The kind is read only to pick the sound, and a null kind plays none.
        LeaderWorkshop.Station type = LeaderWorkshop.Station.of(level.getBlockState(station));
        // A new context re-collects storage sources and the housing deficit at craft time instead
        // of reusing the planning snapshot.
        List<ItemStack> outputs = order.craft(context(level, subordinate, origin, owner));
        // Cleared before outputs are handled, so the next tick re-plans whether or not anything
        // was made.
        clearOrder(data);
        if (outputs.isEmpty()) {
            return;
        }

        for (ItemStack output : outputs) {
            // storeItem is given a copy, so the entries of outputs stay as the order returned
            // them, and the first one is shown as particles below.
            ItemStack leftover = LeaderJobWorkHelper.storeItem(
                    level, subordinate, subordinate.blockPosition(), origin, WORK_AREA_RADIUS, output.copy());
            if (!leftover.isEmpty()) {
                // Whatever storage could not take is dropped just above the station.
                Block.popResource(level, station.above(), leftover);
            }
        }
        ItemStack shown = outputs.get(0);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, shown.copyWithCount(1)),
                station.getX() + 0.5, station.getY() + 1.1, station.getZ() + 0.5,
                6, 0.2, 0.1, 0.2, 0.05);
        if (type != null) {
            level.playSound(null, station, type.sound(), SoundSource.NEUTRAL, 0.7F, 1.0F);
        }
        LeaderJobWorkHelper.credit(subordinate, order.effort());
    }

    @Override
    public void onCancelled(LivingEntity subordinate) {
        clearOrder(subordinate.getPersistentData());
    }

    private static void clearOrder(CompoundTag data) {
        data.remove(TAG_ORDER);
        data.remove(TAG_STATION);
        data.remove(TAG_PROGRESS);
    }

    /**
     * The deficit counts the nation's workers without housing, floored at zero: 5 workers and 3
     * housed give 2, 2 workers and 4 housed give 0, and an owner with no nation gives 0.
     */
    private static LeaderWorkshop.Ctx context(ServerLevel level, LivingEntity worker, BlockPos origin, UUID owner) {
        List<Container> sources = LeaderJobWorkHelper.withdrawSources(
                level, worker, worker.blockPosition(), origin, WORK_AREA_RADIUS);
        Nation nation = NationService.data(level.getServer()).nationOf(owner);
        int deficit = nation == null ? 0 : Math.max(0, nation.workers() - nation.housed());
        return new LeaderWorkshop.Ctx(level, worker, sources, deficit);
    }

    @Nullable
    private static BlockPos stationFor(LeaderWorkshop.Order order, Map<LeaderWorkshop.Station, BlockPos> stations) {
        for (LeaderWorkshop.Station station : order.stations()) {
            BlockPos pos = stations.get(station);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    /** Finds the nearest loaded station block for each kind within the work area. */
    private static Map<LeaderWorkshop.Station, BlockPos> scanStations(ServerLevel level, BlockPos origin) {
        // Holds one position per kind, with a parallel map of squared distances for comparison.
        Map<LeaderWorkshop.Station, BlockPos> found = new EnumMap<>(LeaderWorkshop.Station.class);
        Map<LeaderWorkshop.Station, Double> distances = new EnumMap<>(LeaderWorkshop.Station.class);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -WORK_AREA_RADIUS; dx <= WORK_AREA_RADIUS; dx++) {
            for (int dz = -WORK_AREA_RADIUS; dz <= WORK_AREA_RADIUS; dz++) {
                for (int dy = -STATION_HEIGHT; dy <= STATION_HEIGHT; dy++) {
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    // Unloaded positions are skipped, so stations in unloaded chunks never appear
                    // in the result.
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    LeaderWorkshop.Station station = LeaderWorkshop.Station.of(level.getBlockState(cursor));
                    if (station == null) {
                        continue;
                    }
                    double distance = cursor.distSqr(origin);
                    // The strict comparison keeps the first visited position when two of a kind
                    // are equally near; immutable() is needed because the cursor is reused for
                    // every position.
                    if (distance < distances.getOrDefault(station, Double.MAX_VALUE)) {
                        distances.put(station, distance);
                        found.put(station, cursor.immutable());
                    }
                }
            }
        }
        return found;
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.CRAFT;
    }
}
