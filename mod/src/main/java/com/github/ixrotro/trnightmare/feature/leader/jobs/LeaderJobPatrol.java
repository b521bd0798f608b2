package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;
import com.github.ixrotro.trnightmare.feature.leader.LeaderSafety;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDefenses;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationOperators;
import com.github.ixrotro.trnightmare.feature.nation.NationRaids;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Patrol job. The worker defends itself first, answers an active alarm, engages hostiles and
 * war foes inside its work area, and otherwise wanders a beat of random waypoints around its
 * origin, resting briefly at each one.
 */
public class LeaderJobPatrol implements ILeaderJob {
    /**
     * Also used as the engage radius around origin when no alarm is up, so changing it moves both
     * the beat and the fight boundary.
     */
    private static final int WORK_AREA_RADIUS = 32; // radius of the patrol beat around origin

    /**
     * Without an alarm, a fresh hostile scan runs at most once per 20 ticks. With an alarm, it
     * runs every tick.
     */
    private static final int HOSTILE_SCAN_COOLDOWN_TICKS = 20;
    // radius around an active alarm within which foes are engaged
    private static final int ALARM_RADIUS = 16;

    private static final int PATROL_WAYPOINT_REACHED_RADIUS = 3;
    /**
     * About 20 seconds at 20 ticks per second. A waypoint that is still unreached after this is
     * replaced.
     */
    private static final int PATROL_WAYPOINT_TIMEOUT_TICKS = 400;
    private static final int PATROL_REST_MIN_TICKS = 20;
    private static final int PATROL_REST_MAX_TICKS = 80;
    private static final int PATROL_PICK_ATTEMPTS = 6;
    // minimum distance a worker stands from the alarm point once the area is clear
    private static final int ALARM_SPREAD_MIN = 2;
    /**
     * These keys are stored in the entity's persistent data, which is saved with the entity.
     * Renaming one drops that stored state on load.
     */
    private static final String TAG_LAST_HOSTILE_SCAN_TICK = "trnightmare_leader_patrol_last_scan_tick";
    private static final String TAG_PATROL_WAYPOINT = "trnightmare_leader_patrol_waypoint";
    private static final String TAG_PATROL_SINCE = "trnightmare_leader_patrol_since";
    private static final String TAG_PATROL_REST_UNTIL = "trnightmare_leader_patrol_rest_until";

    @Override
    /**
     * Engages a defence target if there is one; otherwise looks for a hostile around the active
     * alarm (or in the work area), and with nothing to fight either holds a spot near the alarm
     * or wanders the patrol beat.
     */
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) return;

        // a direct defence target comes before anything else
        LivingEntity defend = LeaderSafety.defendTarget(level, subordinate);
        if (defend != null) {
            engage(level, subordinate, defend);
            return;
        }

        // The alarm decides both the centre and the radius used by every target check below.
        BlockPos alarm = LeaderSafety.activeAlarm(subordinate);
        BlockPos center = alarm != null ? alarm : origin;
        int radius = alarm != null ? ALARM_RADIUS : WORK_AREA_RADIUS;

        // keep the cached target while it is still valid, else rescan on cooldown or at once
        // while an alarm is up
        LivingEntity target = null;
        UUID cached = LeaderJobWorkHelper.getCachedEntityTarget(subordinate);
        if (cached != null) {
            Entity cachedEntity = level.getEntity(cached);
            // The cached target is checked against the current centre and radius. Raising or
            // clearing an alarm can therefore drop a target that was valid last tick.
            if (cachedEntity instanceof LivingEntity living && isHostileTarget(subordinate, center, radius, living)) {
                target = living;
            } else {
                LeaderJobWorkHelper.clearCachedEntityTarget(subordinate);
            }
        }
        if (target == null && (alarm != null
                || LeaderJobWorkHelper.shouldRunCooldown(subordinate, TAG_LAST_HOSTILE_SCAN_TICK, HOSTILE_SCAN_COOLDOWN_TICKS))) {
            // With no alarm, the scan box is centred on the subordinate and sized by workRange. A
            // foe must also lie within WORK_AREA_RADIUS of origin, so both limits apply.
            AABB area = alarm != null
                    ? new AABB(alarm).inflate(ALARM_RADIUS)
                    : subordinate.getBoundingBox().inflate(LeaderProgression.workRange(subordinate, LeaderJob.PATROL, 12.0));
            target = level.getEntitiesOfClass(LivingEntity.class, area,
                    foe -> isHostileTarget(subordinate, center, radius, foe)).stream()
                    .min(Comparator.comparingDouble(foe -> foe.distanceToSqr(subordinate))).orElse(null);
        }
        if (target == null) {
            if (alarm != null) {
                // the area is clear - stand at a spot of its own rather than all of them
                // packed onto the alarm block
                LeaderJobWorkHelper.moveOrReach(subordinate, spreadAround(alarm, subordinate));
            } else {
                // nothing to fight: wander the patrol beat
                patrolMove(subordinate, origin, level);
            }
            return;
        }

        // Caching the target lets later ticks skip the scan for as long as it stays valid.
        LeaderJobWorkHelper.setCachedEntityTarget(subordinate, target.getUUID());

        engage(level, subordinate, target);
    }

    /**
     * A mob targets the foe and fights through {@link GuardCombat}; while it is diving nothing
     * else happens. Otherwise the subordinate walks up and strikes once in reach.
     */
    private static void engage(ServerLevel level, LivingEntity subordinate, LivingEntity target) {
        if (subordinate instanceof Mob guard) {
            guard.setTarget(target);
            GuardCombat.tick(level, guard, target);
            // While a mob is diving, the walk-and-strike below is skipped.
            if (GuardCombat.diving(guard)) return;
        }
        if (!LeaderJobWorkHelper.moveOrReach(subordinate, target.blockPosition())) return;
        LeaderJobWorkHelper.strike(level, subordinate, target, 5.0f);
    }

    /**
     * A living foe inside the radius around {@code center}: an unowned {@link Enemy} or raider,
     * or else a war foe.
     */
    private static boolean isHostileTarget(LivingEntity subordinate, BlockPos center, int radius, LivingEntity hostile) {
        if (!hostile.isAlive() || hostile == subordinate || !LeaderJobWorkHelper.isInWorkArea(center, hostile.blockPosition(), radius)) return false;
        // An owned Enemy or raider is not a target on that ground alone. It is still checked as a
        // war foe below.
        if (hostile instanceof Mob mob
                && ((mob instanceof Enemy || NationRaids.isRaider(mob)) && !OwnershipCompatHelper.hasAnyOwner(mob)))
            return true;
        return warFoe(subordinate, hostile);
    }

    /**
     * A foe standing on ground of this worker's nation or an ally, whose own nation is at war
     * with the worker's. Creative and spectator players are never foes.
     */
    private static boolean warFoe(LivingEntity subordinate, LivingEntity hostile) {
        // A server is required to look up nations. Without one, nothing is a war foe.
        if (hostile.getServer() == null) return false;
        if (hostile instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        Nation mine = NationOperators.nationOf(subordinate, null);
        if (mine == null) return false;
        Nation theirs = NationService.nationAt(hostile.getServer(), hostile.level().dimension(), hostile.chunkPosition());
        // The foe must stand on land of this worker's nation or an ally. Unclaimed or neutral
        // ground never makes a war foe.
        if (theirs == null || (theirs != mine && !NationDiplomacy.allied(mine, theirs))) return false;
        return NationDiplomacy.atWar(mine, NationDefenses.nationOf(hostile));
    }

    /**
     * Walks a mob between random waypoints inside {@link #WORK_AREA_RADIUS} of origin, resting
     * briefly at each one. A waypoint that is stale, outside the area or unreachable is dropped
     * and a new one picked. Non-mob workers do nothing.
     */
    private static void patrolMove(LivingEntity worker, BlockPos origin, ServerLevel level) {
        if (!(worker instanceof Mob mob)) return; // only a Mob has navigation

        // A missing tag reads as 0, so a fresh worker is not resting and has no waypoint.
        CompoundTag data = worker.getPersistentData();
        long now = level.getGameTime();

        long restUntil = data.getLong(TAG_PATROL_REST_UNTIL);
        // rest() never sets a deadline more than 79 ticks ahead. A stored deadline further off
        // than PATROL_REST_MAX_TICKS is ignored, so it cannot freeze the worker.
        if (now < restUntil && restUntil - now <= PATROL_REST_MAX_TICKS) return; // resting at a point on the beat

        BlockPos waypoint = data.contains(TAG_PATROL_WAYPOINT)
                ? BlockPos.of(data.getLong(TAG_PATROL_WAYPOINT)) : null;

        // Only horizontal distance counts toward reaching a waypoint. Within 3 blocks (9 squared)
        // counts as reached at any height.
        if (waypoint != null && horizontalDistanceSq(worker, waypoint) <= (double) PATROL_WAYPOINT_REACHED_RADIUS * PATROL_WAYPOINT_REACHED_RADIUS) {
            // reached the point - rest briefly before picking a new one
            mob.getNavigation().stop();
            data.remove(TAG_PATROL_WAYPOINT);
            // nextInt(60) gives a rest of 20 to 79 ticks; the maximum is exclusive.
            rest(data, now, PATROL_REST_MIN_TICKS + worker.getRandom().nextInt(PATROL_REST_MAX_TICKS - PATROL_REST_MIN_TICKS));
            return;
        }

        long since = data.getLong(TAG_PATROL_SINCE);
        // now < since catches game time that went backwards. The area check drops a waypoint left
        // outside after origin moved.
        if (waypoint == null || now < since || now - since > PATROL_WAYPOINT_TIMEOUT_TICKS || !LeaderJobWorkHelper.isInWorkArea(origin, waypoint, WORK_AREA_RADIUS)) {
            waypoint = pickWaypoint(worker, origin, level); // pick (or repick a stale) point on the beat
            data.putLong(TAG_PATROL_WAYPOINT, waypoint.asLong());
            data.putLong(TAG_PATROL_SINCE, now);
        }
        if (!LeaderJobWorkHelper.steer(mob, waypoint)) {
            // unreachable - rest briefly, then try a fresh point
            data.remove(TAG_PATROL_WAYPOINT);
            // The waypoint was removed above, so a new one is picked once this 20-tick rest ends.
            rest(data, now, PATROL_REST_MIN_TICKS);
        }
    }

    /** Rests for {@code ticks} before moving again. */
    private static void rest(CompoundTag data, long now, int ticks) {
        data.putLong(TAG_PATROL_REST_UNTIL, now + ticks);
    }

    /** Squared horizontal (XZ) distance from {@code worker} to {@code pos}'s centre. */
    private static double horizontalDistanceSq(LivingEntity worker, BlockPos pos) {
        double dx = worker.getX() - (pos.getX() + 0.5);
        double dz = worker.getZ() - (pos.getZ() + 0.5);
        return dx * dx + dz * dz;
    }

    /** Picks a random loaded, non-fluid ground point within the patrol radius. */
    private static BlockPos pickWaypoint(LivingEntity worker, BlockPos origin, ServerLevel level) {
        for (int attempt = 0; attempt < PATROL_PICK_ATTEMPTS; attempt++) {
            // nextInt(65) - 32 gives an offset from -32 to 32 inclusive on each axis.
            int x = origin.getX() + worker.getRandom().nextInt(WORK_AREA_RADIUS * 2 + 1) - WORK_AREA_RADIUS;
            int z = origin.getZ() + worker.getRandom().nextInt(WORK_AREA_RADIUS * 2 + 1) - WORK_AREA_RADIUS;
            // Only loaded columns are sampled.
            if (!level.hasChunkAt(x, z)) continue;
            BlockPos base = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // The heightmap gives the first free block, so below() is the surface block. Water or
            // lava surfaces are rejected.
            if (level.getFluidState(base.below()).isEmpty()) return findPreferredPatrolBlock(level, base, origin, WORK_AREA_RADIUS);
        }
        // The origin is returned without the fluid check.
        return origin; // every attempt failed - fall back to the origin
    }

    /**
     * A spot around the alarm derived from the worker's UUID, so the same worker always gets the
     * same spot: {@link #ALARM_SPREAD_MIN} to {@link #ALARM_SPREAD_MIN}+3 blocks out, at a
     * UUID-derived angle.
     */
    private static BlockPos spreadAround(BlockPos center, LivingEntity worker) {
        long bits = worker.getUUID().getLeastSignificantBits();
        // The low 16 bits map onto [0, 2π). For example, 0x4000 gives 16384/65536 = 0.25 of a
        // turn, which is π/2.
        double angle = (bits & 0xFFFFL) / 65536.0 * Math.PI * 2.0;
        // Bits 16 and 17 add 0 to 3, so the distance is 2 to 5 blocks. With distance 2 at π/2, the
        // offset is (0, 0, 2).
        double distance = ALARM_SPREAD_MIN + (bits >>> 16 & 3);
        // The Y offset is 0, so the spot stays at the alarm's height.
        return center.offset(
                (int) Math.round(Math.cos(angle) * distance), 0,
                (int) Math.round(Math.sin(angle) * distance));
    }

    /**
     * Returns the first dirt path found within two blocks of the waypoint; otherwise the
     * in-area column closest to it.
     */
    private static BlockPos findPreferredPatrolBlock(ServerLevel level, BlockPos base, BlockPos origin, int radius) {
        BlockPos best = base;

        // A 5x5 block of columns centred on base.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = base.getX() + dx;
                int z = base.getZ() + dz;
                // Each candidate sits at its own column's surface, not at base's height.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos candidate = new BlockPos(x, y, z);

                if (!LeaderJobWorkHelper.isInWorkArea(origin, candidate, radius)) continue;

                BlockState state = level.getBlockState(candidate.below());
                // The first match in scan order is returned (dx from -2, then dz), which is not
                // necessarily the nearest.
                if (state.is(Blocks.DIRT_PATH)) return candidate.immutable();
                if (candidate.distSqr(base) < best.distSqr(base)) best = candidate.immutable();
            }
        }

        return best;
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.PATROL;
    }
}
