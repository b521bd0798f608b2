/*
 * Per-tick hooks for a leader's subordinates. preWork runs before the job's seek loop and claims
 * the tick in a fixed order: a worker carrying a tagged rider waits, then travel to the job origin
 * (instant transport, delayed teleport or riding a same-group mount), then the capture role that
 * drags animals into a fenced pen. postWork runs after the loop and, for a waiting worker with the
 * telepathy condition, pops the group's job queue via advance once an idle grace has passed. All
 * progress lives in the worker's persistent NBT as game-time stamps, so it survives reloads.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions.BuffKind;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobWorkHelper;
import com.github.ixrotro.trnightmare.feature.nation.NationOperators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Out-of-radius travel and behavioural role work for subordinates.
 *
 * <p>All state persists on the worker's persistent data. Behaviours preempt the job loop
 * with real navigation/motion.</p>
 */
public final class SubordinateBehaviours {
    /**
     * Static hooks only; the private constructor blocks instantiation.
     */
    private SubordinateBehaviours() {
    }

    /**
     * Holds origin.asLong() of the last site travel has handled, so transport, teleport or
     * mounting fires at most once per origin; a new origin gives a different long and reopens
     * travel.
     */
    private static final String TAG_SITE = "trnightmare_travel_site";
    /**
     * Game time at which a scheduled teleport fires.
     */
    private static final String TAG_TELEPORT_AT = "trnightmare_travel_teleport_at";
    /**
     * Game time a ride began; its presence on a passenger is also what carrying() looks for.
     */
    private static final String TAG_RIDE_SINCE = "trnightmare_travel_ride_since";
    /**
     * A ride ends once the worker is within this many blocks of the origin's centre.
     */
    private static final double ARRIVE_DISTANCE = 6.0D;
    /** Hard cap on a mount carry — a blocked rider must never walk the crew forever. */
    private static final long RIDE_TIMEOUT = 1200L;

    /** Leader skill config. */
    private static NightmareExtraSkillConfig.Leader config() {
        return WorkingConditions.config();
    }

    /**
     * Runs before the seek loop. Returns true when it owns the tick.
     */
    public static boolean preWork(ServerLevel level, LivingEntity worker,
                                  ServerPlayer owner, BlockPos origin) {
        // A mount mid-carry only waits, so it skips travel and capture and the rider's travel step
        // keeps steering its navigation.
        if (carrying(worker)) {
            LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.carrying");
            return true;
        }
        // Travel outranks capture; if both return false the normal seek loop runs.
        if (travel(level, worker, owner, origin)) {
            return true;
        }
        return capture(level, worker);
    }

    /** A worker carrying another worker must not seek/capture with a rider on. */
    private static boolean carrying(LivingEntity worker) {
        for (Entity passenger : worker.getPassengers()) {
            // Only tagged riders count, so an untagged passenger does not freeze the worker.
            if (passenger.getPersistentData().contains(TAG_RIDE_SINCE)) {
                return true;
            }
        }
        return false;
    }

    // --------- transport / teleport / mount ---------

    private static boolean travel(ServerLevel level, LivingEntity worker, ServerPlayer owner, BlockPos origin) {
        NightmareExtraSkillConfig.Leader cfg = config();
        CompoundTag data = worker.getPersistentData();
        long now = level.getGameTime();
        // Measured to the horizontal centre of the origin block at its base Y.
        double distance = Math.sqrt(worker.distanceToSqr(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D));

        if (data.contains(TAG_RIDE_SINCE)) {
            long since = data.getLong(TAG_RIDE_SINCE);
            // The ride continues only while still on a Mob, farther than 6 blocks and within 0 to
            // 1200 ticks of the start; e.g. since 1000 rides through tick 2200 and ends at 2201,
            // and a start stamped after now ends it at once.
            if (worker.getVehicle() instanceof Mob mount && distance > ARRIVE_DISTANCE
                    && now >= since && now - since <= RIDE_TIMEOUT) {
                // Path is re-issued every tick toward one block above the origin at speed 1.4.
                mount.getNavigation().moveTo(origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D, 1.4D);
                MobEffectInstance haste = mount.getEffect(MobEffects.MOVEMENT_SPEED);
                // Speed II for 60 ticks is reapplied only when missing or under 20 ticks left, not
                // every tick.
                if (haste == null || haste.getDuration() < 20) {
                    mount.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, false, false));
                }
                LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.riding");
                return true;
            }
            // Arrived, timed out or mount lost: dismount and mark the site handled.
            data.remove(TAG_RIDE_SINCE);
            if (worker.isPassenger()) {
                worker.stopRiding();
            }
            // Marking the site stops any new mount or teleport for this origin; returning false
            // lets the worker walk the rest.
            data.putLong(TAG_SITE, origin.asLong());
            return false;
        }

        // Conditions are read fresh each tick, so losing the teleport buff cancels a pending
        // teleport below.
        WorkingConditions.Conditions c = WorkingConditions.of(worker);
        boolean ride = c.has(BuffKind.TRANSPORT);
        boolean teleport = c.has(BuffKind.TELEPORT);
        boolean mountable = c.has(BuffKind.MOUNT);

        // Pending delayed teleport: wind up, then go.
        if (data.contains(TAG_TELEPORT_AT)) {
            long at = data.getLong(TAG_TELEPORT_AT);
            if (!teleport || distance < cfg.teleportMinDistance) {
                data.remove(TAG_TELEPORT_AT); // no longer applicable; walk normally
            } else if (now < at && at - now <= cfg.teleportDelayTicks * 2L) {
                if (worker instanceof Mob mob) {
                    mob.getNavigation().stop();
                }
                LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.teleporting");
                return true;
            } else {
                data.remove(TAG_TELEPORT_AT);
                arrive(level, worker, origin, SoundEvents.ENDERMAN_TELEPORT);
                return true;
            }
        }

        // Marking here means a buff gained later does not start travel while the origin stays the
        // same.
        if (!ride && !teleport && !mountable) {
            data.putLong(TAG_SITE, origin.asLong());
            return false;
        }
        if (data.contains(TAG_SITE) && data.getLong(TAG_SITE) == origin.asLong()) {
            return false; // already dealt with this site
        }
        // An unloaded destination returns without marking, so a later tick retries it.
        if (!level.isLoaded(origin)) {
            return false;
        }
        // Marked before trying the options, so a failed mount search is not retried for this
        // origin.
        data.putLong(TAG_SITE, origin.asLong());

        // Transport wins over teleport and mounting and moves the worker instantly.
        if (ride && distance >= cfg.transportMinDistance) {
            arrive(level, worker, origin, SoundEvents.HORSE_GALLOP);
            return true;
        }
        // Requires distance within the configured band; a negative delay is clamped to 0, and the
        // pending branch above does the wind-up and the jump on later ticks.
        if (teleport && distance >= cfg.teleportMinDistance && distance <= cfg.teleportMaxDistance) {
            data.putLong(TAG_TELEPORT_AT, now + Math.max(0, cfg.teleportDelayTicks));
            if (worker instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            level.playSound(null, worker.blockPosition(), SoundEvents.CAT_PURR, SoundSource.NEUTRAL, 0.8F, 1.2F);
            LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.teleporting");
            return true;
        }
        // Going under its own power: mount up if we carry the role and the distance warrants it.
        // A worker that is itself a mount is never a rider.
        if (mountable && distance >= cfg.mountMinDistance
                && !SubordinateRoles.of(worker).flags().contains(BuffKind.MOUNT)) {
            Mob mount = findMount(level, worker, owner);
            // startRiding is forced; on success the ride stamp starts the riding branch on later
            // ticks.
            if (mount != null && worker.startRiding(mount, true)) {
                data.putLong(TAG_RIDE_SINCE, now);
                mount.getNavigation().moveTo(origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D, 1.4D);
                LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.riding");
                return true;
            }
        }
        return false;
    }

    /** A same-owner, same-group mount that is idle right now (not also riding someone). */
    @Nullable
    private static Mob findMount(ServerLevel level, LivingEntity worker, ServerPlayer owner) {
        int group = LeaderGroupHelper.getSubordinateGroup(owner, worker.getUUID());
        // A negative group means the worker is ungrouped, so no mount is sought.
        if (group < 0) {
            return null;
        }
        UUID ownerId = owner.getUUID();
        // The search box grows by at least 4 blocks in every direction.
        AABB box = worker.getBoundingBox().inflate(Math.max(4.0D, config().mountSearchRange));
        // Keeps live, unridden, non-riding mobs with the mount role, the same owner and the same
        // group, then takes the nearest by squared distance.
        return level.getEntitiesOfClass(Mob.class, box, mob -> mob != worker && mob.isAlive()
                && mob.getPassengers().isEmpty() && !mob.isPassenger()
                && SubordinateRoles.of(mob).flags().contains(BuffKind.MOUNT)
                && ownerId.equals(NationOperators.ownerOf(mob))
                && LeaderGroupHelper.getSubordinateGroup(owner, mob.getUUID()) == group).stream()
                .min(Comparator.comparingDouble(mob -> mob.distanceToSqr(worker)))
                .orElse(null);
    }

    /** Land the worker on the flag. */
    private static void arrive(ServerLevel level, LivingEntity worker, BlockPos origin, SoundEvent sound) {
        // The landing spot is computed before the navigation stop and dismount.
        BlockPos spot = landing(level, origin);
        if (worker instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        if (worker.isPassenger()) {
            worker.stopRiding();
        }
        // The sound plays at both the departure and the landing position.
        level.playSound(null, worker.blockPosition(), sound, SoundSource.NEUTRAL, 0.6F, 1.0F);
        worker.teleportTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D);
        // Clearing fallDistance keeps height built up before the jump from turning into fall
        // damage.
        worker.fallDistance = 0.0F;
        LeaderJobWorkHelper.resetTransientState(worker);
        level.playSound(null, spot, sound, SoundSource.NEUTRAL, 0.6F, 1.0F);
    }

    /**
     * Tries the block above the origin, the origin, then for each horizontal direction the raised
     * and the level neighbour; the first standable one wins, otherwise the column's surface height
     * at the origin's X and Z.
     */
    public static BlockPos landing(ServerLevel level, BlockPos origin) {
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(origin.above());
        candidates.add(origin);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            candidates.add(origin.above().relative(d));
            candidates.add(origin.relative(d));
        }
        for (BlockPos candidate : candidates) {
            if (standable(level, candidate)) {
                return candidate;
            }
        }
        return new BlockPos(origin.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        origin.getX(), origin.getZ()), origin.getZ());
    }

    private static boolean standable(ServerLevel level, BlockPos pos) {
        // Feet and head space must not block motion, the feet block must hold no fluid and the
        // block below must be solid.
        return !level.getBlockState(pos).blocksMotion()
                && !level.getBlockState(pos.above()).blocksMotion()
                && level.getBlockState(pos).getFluidState().isEmpty()
                && level.getBlockState(pos.below()).blocksMotion();
    }

    // --------- mob_capture ---------

    private static final String TAG_CAPTURE = "trnightmare_capture_target";
    /**
     * Whether the worker has reached its chosen prey; before that no slowness has been applied.
     */
    private static final String TAG_CAPTURE_HELD = "trnightmare_capture_held";
    /**
     * Earliest game time of the next prey search.
     */
    private static final String TAG_CAPTURE_NEXT = "trnightmare_capture_next";
    /**
     * Game time a worker started waiting, used by postWork's idle grace.
     */
    private static final String TAG_IDLE_SINCE = "trnightmare_queue_idle_since";
    /**
     * Duration of the slowness applied to carried prey.
     */
    private static final int WEB_TICKS = 60;

    private static boolean capture(ServerLevel level, LivingEntity worker) {
        // Only Mob workers with the MOB_CAPTURE role; the cast gives access to navigation.
        if (!(worker instanceof Mob spider) || !SubordinateRoles.of(worker).flags().contains(BuffKind.MOB_CAPTURE)) {
            return false;
        }
        NightmareExtraSkillConfig.Leader cfg = config();
        CompoundTag data = worker.getPersistentData();
        BlockPos penMarker = LeaderDesignation.penFor(worker);
        // The pen marker must exist, be loaded and lie within 128 blocks (compared squared,
        // 16384).
        if (penMarker == null || !level.isLoaded(penMarker)
                || penMarker.distSqr(worker.blockPosition()) > 128.0D * 128.0D) {
            // Releasing clears the carry state and any slowness it applied.
            release(level, worker);
            return false; // no pen within working distance (e.g. crossed a dimension)
        }
        long now = level.getGameTime();
        // The target is looked up only in the worker's current level.
        Entity target = data.hasUUID(TAG_CAPTURE) ? level.getEntity(data.getUUID(TAG_CAPTURE)) : null;
        // Stale or lost carries are dropped.
        double carryRange = Math.max(4.0D, cfg.mobCaptureRange);
        // A carry is dropped if the entity is missing, not a live Animal, or beyond twice
        // carryRange (squared times 4); e.g. range 8 drops it past 16 blocks.
        if (data.hasUUID(TAG_CAPTURE) && (!(target instanceof Animal held) || !held.isAlive()
                || target.distanceToSqr(worker) > carryRange * carryRange * 4.0D)) {
            release(level, worker);
            target = null;
        }
        Animal carry = target instanceof Animal a ? a : null;
        if (carry == null) {
            if (data.contains(TAG_CAPTURE_NEXT)) {
                long next = data.getLong(TAG_CAPTURE_NEXT);
                // A stamp more than four cooldowns ahead is treated as expired.
                if (now < next && next - now <= Math.max(20, cfg.mobCaptureCooldownTicks) * 4L) {
                    return false; // cooling down
                }
            }
            // Stamped before the pen and prey checks, so a full pen or an empty search also waits
            // a full cooldown.
            data.putLong(TAG_CAPTURE_NEXT, now + Math.max(20, cfg.mobCaptureCooldownTicks));
            // Full (estimated) pen stops the hunt; the attempt is recorded either way.
            BlockPos penCenter = penCenter(level, penMarker);
            double penRadius = Math.max(1.0D, cfg.penRadius);
            // Counts every Animal in a box around the one-block pen centre grown by radius plus 1,
            // compared with capacity (at least 1).
            if (level.getEntitiesOfClass(Animal.class,
                    new AABB(penCenter).inflate(penRadius + 1.0D)).size() >= Math.max(1, cfg.penCapacity)) {
                return false;
            }
            carry = findPrey(level, worker, penCenter, penRadius, carryRange);
            if (carry == null) {
                return false;
            }
            // The new target is stored as not yet held, and the approach starts this same tick.
            data.putUUID(TAG_CAPTURE, carry.getUUID());
            data.putBoolean(TAG_CAPTURE_HELD, false);
        }
        LeaderJobAssignmentHelper.markWorking(worker);
        if (!data.getBoolean(TAG_CAPTURE_HELD)) {
            // Approaches until within 2.5 blocks (6.25 squared).
            if (worker.distanceToSqr(carry) > 6.25D) {
                spider.getNavigation().moveTo(carry, 1.25D);
                return true;
            }
            data.putBoolean(TAG_CAPTURE_HELD, true);
            level.playSound(null, carry.blockPosition(), SoundEvents.SPIDER_AMBIENT,
                    SoundSource.NEUTRAL, 0.8F, 1.2F);
        }
        // Slowness is refreshed every tick while carrying, including the tick the prey is first
        // held.
        web(carry);
        BlockPos penCenter = penCenter(level, penMarker);
        double dx = worker.getX() - (penCenter.getX() + 0.5D);
        double dz = worker.getZ() - (penCenter.getZ() + 0.5D);
        // Delivery counts within the pen radius plus 1.5 blocks, measured horizontally from the
        // centre.
        double penRadius = Math.max(1.0D, cfg.penRadius) + 1.5D;
        if (dx * dx + dz * dz <= penRadius * penRadius) {
            // Starting one block below the centre makes the centre block itself the first
            // candidate.
            BlockPos drop = landing(level, penCenter.below());
            carry.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            carry.teleportTo(drop.getX() + 0.5D, drop.getY(), drop.getZ() + 0.5D);
            carry.getNavigation().stop();
            data.remove(TAG_CAPTURE);
            data.remove(TAG_CAPTURE_HELD);
            // Clears the carry but not TAG_CAPTURE_NEXT, so the stamp set when this hunt began
            // still governs the next search.
            LeaderWorkLog.credit(worker, 3);
            level.playSound(null, drop, SoundEvents.SPIDER_STEP, SoundSource.NEUTRAL, 0.8F, 1.0F);
            return true;
        }
        spider.getNavigation().moveTo(penCenter.getX() + 0.5D, penCenter.getY(), penCenter.getZ() + 0.5D, 1.25D);
        // Lightweight leash: dragging an animal is not navigation (ground animals would not
        // follow a mob's path), so keep the prey in a short trail. Snap-back past 2 blocks.
        if (carry.distanceToSqr(worker) > 4.0D) {
            // Snaps the prey 1.5 blocks behind the worker's horizontal facing, at the worker's Y.
            Vec3 behind = worker.position().subtract(worker.getLookAngle().multiply(1.5D, 0.0D, 1.5D));
            carry.teleportTo(behind.x, worker.getY(), behind.z);
        }
        return true;
    }

    @Nullable
    private static Animal findPrey(ServerLevel level, LivingEntity worker, BlockPos penCenter,
                                   double penRadius, double carryRange) {
        // Animals within the pen radius plus 2 of the centre are skipped so penned animals are not
        // taken again.
        double penExclusion2 = (penRadius + 2.0D) * (penRadius + 2.0D);
        // Skips hostile, leashed, riding, ridden, tamed-owned and nation-owned animals and any
        // holding a stored job, then picks the nearest.
        return level.getEntitiesOfClass(Animal.class, worker.getBoundingBox().inflate(carryRange),
                animal -> animal.isAlive()
                        && !(animal instanceof Enemy)
                        && !animal.isLeashed()
                        && !animal.isPassenger()
                        && !animal.isVehicle()
                        && !(animal instanceof OwnableEntity ownable
                        && ownable.getOwnerUUID() != null)
                        && NationOperators.ownerOf(animal) == null
                        && !LeaderJobAssignmentHelper.hasStoredJob(animal)
                        && animal.distanceToSqr(penCenter.getX() + 0.5D, penCenter.getY(),
                        penCenter.getZ() + 0.5D) > penExclusion2)
                .stream()
                .min(Comparator.comparingDouble(animal -> animal.distanceToSqr(worker)))
                .orElse(null);
    }

    private static void web(Animal prey) {
        MobEffectInstance current = prey.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // Slowness V for 60 ticks with the icon shown, refreshed only when under 30 ticks remain.
        if (current == null || current.getDuration() < 30) {
            prey.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, WEB_TICKS, 4, false, false, true));
        }
        // Stopping navigation every tick keeps the prey from walking off its own path.
        prey.getNavigation().stop();
    }

    /** Centroid of fence columns around the marker; the marker itself when fewer than four are found. */
    private static final int PEN_SCAN = 6;

    /**
     * Each of the 13 by 13 columns counts at most one fence or gate across Y -1 to 1 because of
     * the break; e.g. posts at X 10, 10, 14, 14 and Z 20, 24, 20, 24 give (12, marker Y, 22), and
     * floorDiv rounds negative sums downward, so -7 over 4 gives -2.
     */
    private static BlockPos penCenter(ServerLevel level, BlockPos marker) {
        long sumX = 0;
        long sumZ = 0;
        int fences = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -PEN_SCAN; dx <= PEN_SCAN; dx++) {
            for (int dz = -PEN_SCAN; dz <= PEN_SCAN; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.set(marker.getX() + dx, marker.getY() + dy, marker.getZ() + dz);
                    if (level.getBlockState(cursor).is(BlockTags.FENCES)
                            || level.getBlockState(cursor).is(BlockTags.FENCE_GATES)) {
                        sumX += cursor.getX();
                        sumZ += cursor.getZ();
                        fences++;
                        break;
                    }
                }
            }
        }
        if (fences < 4) {
            return marker;
        }
        return new BlockPos((int) Math.floorDiv(sumX, fences), marker.getY(), (int) Math.floorDiv(sumZ, fences));
    }

    private static void release(ServerLevel level, LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if (!data.hasUUID(TAG_CAPTURE)) {
            return;
        }
        // Slowness is removed only if the prey was held, since only then was it applied.
        if (data.getBoolean(TAG_CAPTURE_HELD) && level.getEntity(data.getUUID(TAG_CAPTURE)) instanceof LivingEntity held) {
            held.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }
        data.remove(TAG_CAPTURE);
        data.remove(TAG_CAPTURE_HELD);
    }

    // --------- queue progression ---------

    /**
     * Post-tick hook. A WAITING worker with TELEPATHY advances its group's queue once it
     * has stood idle for the configured grace. Any other state resets the counter.
     */
    public static void postWork(ServerLevel level, LivingEntity worker, ServerPlayer owner, LeaderJob job) {
        CompoundTag data = worker.getPersistentData();
        // Any state other than WAITING, or losing telepathy, clears the idle stamp.
        if (LeaderJobAssignmentHelper.getJobState(worker) != JobState.WAITING
                || !WorkingConditions.has(worker, BuffKind.TELEPATHY)) {
            data.remove(TAG_IDLE_SINCE);
            return;
        }
        int group = LeaderGroupHelper.getSubordinateGroup(owner, worker.getUUID());
        // Ungrouped workers do nothing and keep their stamp.
        if (group < 0) {
            return;
        }
        long now = level.getGameTime();
        // The first waiting tick stamps now; a stamp later than now is re-stamped. With a grace of
        // 100 and a stamp of 500, the queue advances at tick 600; the grace is at least 20 ticks.
        if (data.contains(TAG_IDLE_SINCE) && now >= data.getLong(TAG_IDLE_SINCE)) {
            if (now - data.getLong(TAG_IDLE_SINCE) < Math.max(20, config().telepathyAdvanceIdleTicks)) {
                return; // still within the idle grace
            }
            // Cleared before advancing so the next wait starts its grace afresh.
            data.remove(TAG_IDLE_SINCE);
            advance(level, owner, group, job);
            return;
        }
        data.putLong(TAG_IDLE_SINCE, now);
    }

    /**
     * Pops the group's queue head and re-points every member of the group still on the
     * finished job to it.
     */
    public static boolean advance(ServerLevel level, ServerPlayer owner, int group, LeaderJob finished) {
        List<LeaderJob> queue = LeaderGroupHelper.getQueue(owner, group);
        if (queue.isEmpty()) {
            return false;
        }
        // The head is removed and the shortened list written back before members are reassigned.
        LeaderJob next = queue.remove(0);
        LeaderGroupHelper.setQueue(owner, group, queue);
        int moved = 0;
        for (UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            Entity entity = null;
            // Each active id is searched across every server level, stopping at the first match.
            for (ServerLevel lv : level.getServer().getAllLevels()) {
                entity = lv.getEntity(id);
                if (entity != null) {
                    break;
                }
            }
            // A member must share the owner and group and still hold exactly the finished job,
            // compared by reference.
            if (!(entity instanceof LivingEntity member)
                    || !owner.getUUID().equals(LeaderJobAssignmentHelper.getOwnerUuid(member))
                    || LeaderGroupHelper.getSubordinateGroup(owner, member.getUUID()) != group
                    || LeaderJobAssignmentHelper.getAssignedJob(member) != finished) {
                continue;
            }
            BlockPos origin = LeaderJobAssignmentHelper.getOriginPosition(member);
            // Keeps the member's stored origin, deriving one from the designation only when none
            // is stored.
            LeaderJobAssignmentHelper.assignJob(member, next,
                    origin == null ? LeaderDesignation.originFor(owner, member) : origin, owner.getUUID());
            // Clearing each moved member's stamp keeps it from triggering another advance right
            // away.
            member.getPersistentData().remove(TAG_IDLE_SINCE);
            moved++;
        }
        // Reports group, both job names, how many members moved and the remaining queue size;
        // returns true even when none moved.
        owner.displayClientMessage(Component.translatable("trnightmare.skill.leader.queue.advanced",
                group, finished.getDisplayName(), next.getDisplayName(), moved, queue.size()), false);
        return true;
    }
}
