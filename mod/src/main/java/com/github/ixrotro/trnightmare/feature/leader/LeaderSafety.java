/*
 * Keeps leader workers alive and responsive by storing short-lived flags in each worker's
 * persistent data: a retreat flag, an alarm position with an expiry tick, and a defend target UUID
 * with an expiry tick. Job code calls handleRetreat, activeAlarm and defendTarget to read these
 * flags, and the two readers with expiries clear stale entries as they find them. The flags are
 * written by the bell event, which feeds raiseAlarm, by the damage event, which marks nearby
 * patrol guards of the same owner, and by summon. Every scan walks the active job ids and resolves
 * each one only in the given level.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobWorkHelper;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationLaw;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationWorldData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Survival, recall and reaction behaviours layered over leader jobs: retreat, summoning, bell alarm and defending
 * attacked workers.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LeaderSafety {

    /**
     * Keys in the worker's persistent data, so these flags stay with the entity rather than in
     * this class.
     */
    private static final String TAG_RETREATING = "trnightmare_leader_retreating";
    private static final String TAG_ALARM_POS = "trnightmare_leader_alarm_pos";
    private static final String TAG_ALARM_UNTIL = "trnightmare_leader_alarm_until";
    private static final String TAG_DEFEND_UUID = "trnightmare_leader_defend_uuid";
    private static final String TAG_DEFEND_UNTIL = "trnightmare_leader_defend_until";

    /**
     * The gap between the two thresholds means a worker entering retreat at 29% health keeps
     * retreating at 45% and resumes only at 60%.
     */
    private static final float RETREAT_BELOW = 0.30f;
    private static final float RESUME_AT = 0.60f;
    /**
     * The owner is used as refuge only within this range; it is compared squared, so 48 becomes
     * 2304.
     */
    private static final double OWNER_SHELTER_RANGE = 48.0;
    private static final double RECOVER_NEAR_OWNER = 6.0;

    /**
     * Default duration for bell alarms; MAX_ALARM_TICKS caps summon durations, and activeAlarm
     * also rejects any stored expiry more than that far ahead.
     */
    private static final int ALARM_TICKS = 1200;
    private static final int MAX_ALARM_TICKS = 12000;
    /**
     * Extra blocks added to the patrol work radius when deciding whether a bell is close enough to
     * a patrol's origin.
     */
    private static final int ALARM_MARGIN = 16;
    private static final int DEFEND_TICKS = 400;
    private static final double DEFEND_CALL_RANGE = 32.0;
    private static final double CONSCRIPT_RANGE = 64.0;

    private LeaderSafety() {
    }

    /**
     * Retreats a badly wounded worker toward its owner (or job origin), pausing its job until it recovers at
     * {@link #RESUME_AT}. Returns {@code true} while the worker is retreating so the caller skips job logic.
     */
    public static boolean handleRetreat(ServerLevel level, LivingEntity worker, ServerPlayer owner,
            BlockPos originPosition) {
        CompoundTag data = worker.getPersistentData();
        // Health fraction with the divisor floored at 1; for example, 6/20 is exactly 0.30 and
        // does not start a retreat, but 5.9/20 does.
        float health = worker.getHealth() / Math.max(1.0f, worker.getMaxHealth());
        boolean retreating = data.getBoolean(TAG_RETREATING);

        // Transient job state is reset only on the transition into retreat, not on every call
        // while retreating.
        if (!retreating && health < RETREAT_BELOW) {
            retreating = true;
            data.putBoolean(TAG_RETREATING, true);
            LeaderJobWorkHelper.resetTransientState(worker);
        } else if (retreating && health >= RESUME_AT) {
            data.remove(TAG_RETREATING);
            return false;
        }

        if (!retreating) {
            return false;
        }

        // The owner counts as near only when in the same level; otherwise the worker falls back to
        // the bottom centre of its origin block.
        boolean ownerNear = owner.level() == level && owner.distanceToSqr(worker) <= OWNER_SHELTER_RANGE * OWNER_SHELTER_RANGE;
        Vec3 refuge = ownerNear ? owner.position() : Vec3.atBottomCenterOf(originPosition);
        if (worker instanceof Mob mob) {
            // Dropping the target stops the mob from fighting while it flees.
            mob.setTarget(null);
            // 9.0 is three blocks squared: farther out the mob paths at 1.2 speed, and inside it
            // stops at the refuge.
            if (worker.position().distanceToSqr(refuge) > 9.0) {
                mob.getNavigation().moveTo(refuge.x, refuge.y, refuge.z, 1.2);
            } else {
                mob.getNavigation().stop();
            }
        }
        if (ownerNear && worker.distanceToSqr(owner) <= RECOVER_NEAR_OWNER * RECOVER_NEAR_OWNER) {
            worker.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
        }

        // Both markers are set again on every call while retreating, so job code sees the waiting
        // reason and RETURNING state throughout.
        LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.retreating");
        LeaderJobAssignmentHelper.setJobState(worker, JobState.RETURNING);
        return true;
    }

    /**
     * Also used by onIncomingDamage to leave retreating guards out of defence calls.
     */
    public static boolean isRetreating(LivingEntity worker) {
        return worker.getPersistentData().getBoolean(TAG_RETREATING);
    }

    /** A still-active alarm this worker is answering, or {@code null}. */
    @Nullable
    public static BlockPos activeAlarm(LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if (!data.contains(TAG_ALARM_POS)) {
            return null;
        }
        long now = worker.level().getGameTime();
        long until = data.getLong(TAG_ALARM_UNTIL);
        // An expiry already passed, or more than MAX_ALARM_TICKS ahead, drops both keys, so later
        // calls return null at the contains check.
        if (now > until || until - now > MAX_ALARM_TICKS) {
            data.remove(TAG_ALARM_POS);
            data.remove(TAG_ALARM_UNTIL);
            return null;
        }
        // The position was stored packed with BlockPos.asLong.
        return BlockPos.of(data.getLong(TAG_ALARM_POS));
    }

    public static void clearAlarm(LivingEntity worker) {
        worker.getPersistentData().remove(TAG_ALARM_POS);
        worker.getPersistentData().remove(TAG_ALARM_UNTIL);
    }

    /**
     * Living threat a patrol worker is defending against after a fellow worker was attacked, or {@code null}.
     */
    @Nullable
    public static LivingEntity defendTarget(ServerLevel level, LivingEntity worker) {
        CompoundTag data = worker.getPersistentData();
        if (!data.contains(TAG_DEFEND_UUID)) {
            return null;
        }
        long now = level.getGameTime();
        long until = data.getLong(TAG_DEFEND_UNTIL);
        // The target is looked up only in this level; if the key holds no UUID, the entity is null
        // and the entry is cleared below.
        Entity entity = data.hasUUID(TAG_DEFEND_UUID) ? level.getEntity(data.getUUID(TAG_DEFEND_UUID)) : null;
        // This mirrors activeAlarm but is bounded by DEFEND_TICKS, and it also clears the entry
        // when the target is gone, not living or dead.
        if (now > until || until - now > DEFEND_TICKS || !(entity instanceof LivingEntity living) || !living.isAlive()) {
            data.remove(TAG_DEFEND_UUID);
            data.remove(TAG_DEFEND_UNTIL);
            return null;
        }
        return living;
    }

    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only block-change events pass, and only if the block at that position is a bell.
        if (event.getVanillaEvent().value() != GameEvent.BLOCK_CHANGE.value()) {
            return;
        }
        BlockPos pos = BlockPos.containing(event.getEventPosition());
        if (!(level.getBlockState(pos).getBlock() instanceof BellBlock)) {
            return;
        }
        // territory is null when no nation holds the chunk; raiseAlarm then skips every non-patrol
        // worker.
        Nation territory = NationService.nationAt(level.getServer(), level.dimension(), new ChunkPos(pos));
        raiseAlarm(level, pos, territory);
    }

    /**
     * Summons every leader worker owned by a member of {@code nation} within {@code range} of {@code pos}: patrol
     * workers always, other workers only under conscription. Workers farther than {@code teleportBeyond} blocks are
     * teleported near {@code pos}; non-patrol workers are passed to {@code conscripted}.
     *
     * @return how many workers answered.
     */
    public static int summon(ServerLevel level, BlockPos pos, Nation nation, int ticks, double range,
            double teleportBeyond, Consumer<LivingEntity> conscripted) {
        // The duration is clamped to 20..12000 ticks; for example, 0 becomes 20 and 50000 becomes
        // 12000, which keeps it within what activeAlarm accepts.
        long until = level.getGameTime() + Math.max(20, Math.min(MAX_ALARM_TICKS, ticks));
        boolean conscription = nation.law(NationLaw.CONSCRIPTION);
        NationWorldData nations = NationService.data(level.getServer());
        Vec3 center = Vec3.atBottomCenterOf(pos);
        int answered = 0;
        for (UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof LivingEntity worker) || !worker.isAlive()) {
                continue;
            }
            LeaderJob job = LeaderJobAssignmentHelper.getAssignedJob(worker);
            UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(worker);
            // Nations are compared by identity against the one resolved from the owner's UUID.
            if (job == null || owner == null || nations.nationOf(owner) != nation) {
                continue;
            }
            boolean patrol = job == LeaderJob.PATROL;
            if (!patrol && !conscription) {
                continue;
            }
            // Unsquared distance, compared directly with range and teleportBeyond.
            double distance = worker.position().distanceTo(center);
            if (distance > range) {
                continue;
            }
            worker.getPersistentData().putLong(TAG_ALARM_POS, pos.asLong());
            worker.getPersistentData().putLong(TAG_ALARM_UNTIL, until);
            // A teleportBeyond of zero or less turns teleporting off, and passengers are never
            // moved.
            if (teleportBeyond > 0 && distance > teleportBeyond && !worker.isPassenger()) {
                // Up to eight random spots within four blocks of the centre horizontally and one
                // block up; if all fail, the worker stays put but keeps the alarm.
                for (int attempts = 0; attempts < 8; attempts++) {
                    double tx = center.x + (level.random.nextDouble() - 0.5) * 8.0;
                    double tz = center.z + (level.random.nextDouble() - 0.5) * 8.0;
                    if (worker.randomTeleport(tx, center.y + 1.0, tz, false)) {
                        break;
                    }
                }
            }
            if (!patrol) {
                conscripted.accept(worker);
            }
            // The count includes workers that answered without being teleported.
            answered++;
        }
        return answered;
    }

    /**
     * Patrol workers answer when the bell lies in the square around their origin, with
     * ALARM_MARGIN added to the patrol work radius, whatever their nation. Other workers answer
     * only if their owner's nation has conscription, is the territory's nation or allied with it,
     * and they stand within 64 blocks.
     */
    public static void raiseAlarm(ServerLevel level, BlockPos pos, @Nullable Nation territory) {
        Map<UUID, Integer> responders = new HashMap<>();
        long until = level.getGameTime() + ALARM_TICKS;
        NationWorldData nations = NationService.data(level.getServer());
        for (UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof LivingEntity worker)) {
                continue;
            }
            LeaderJob job = LeaderJobAssignmentHelper.getAssignedJob(worker);
            UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(worker);
            boolean responds;
            if (job == LeaderJob.PATROL) {
                BlockPos origin = LeaderJobAssignmentHelper.getOriginPosition(worker);
                ILeaderJob impl = LeaderJobFactory.getJob(LeaderJob.PATROL);
                // Only X and Z are compared; if the work radius were 32, a bell 40 blocks east of
                // the origin would still qualify at 48.
                responds = origin != null && impl != null
                        && withinSquare(origin, pos, impl.getWorkAreaRadius() + ALARM_MARGIN);
            } else {
                // Workers without an owner have no home nation and never answer as conscripts.
                Nation home = owner == null ? null : nations.nationOf(owner);
                responds = territory != null && home != null && home.law(NationLaw.CONSCRIPTION)
                        && (home == territory || NationDiplomacy.allied(home, territory))
                        && worker.blockPosition().closerThan(pos, CONSCRIPT_RANGE);
            }
            if (!responds) {
                continue;
            }
            worker.getPersistentData().putLong(TAG_ALARM_POS, pos.asLong());
            worker.getPersistentData().putLong(TAG_ALARM_UNTIL, until);
            if (owner != null) {
                // Responders are counted per owner, so each owner gets one message with a total.
                responders.merge(owner, 1, Integer::sum);
            }
        }
        responders.forEach((ownerId, count) -> {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
            if (owner != null) {
                // The true flag sends the message to the action bar; offline owners are skipped.
                owner.displayClientMessage(Component.translatable("trnightmare.skill.leader.alarm", count), true);
            }
        });
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Only damage to entities holding a stored job is handled.
        if (!(victim.level() instanceof ServerLevel level) || !LeaderJobAssignmentHelper.hasStoredJob(victim)) {
            return;
        }
        // Damage from players, from the victim itself, or with no living source entity calls no
        // guards.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim
                || attacker instanceof Player) {
            return;
        }
        UUID ownerId = LeaderJobAssignmentHelper.getOwnerUuid(victim);
        if (ownerId == null) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        // The owner must be online for the subordinate check; attacks by the owner's subordinates
        // are ignored.
        if (owner == null || OwnershipCompatHelper.isSubordinate(owner, attacker)) {
            return;
        }
        long until = level.getGameTime() + DEFEND_TICKS;
        double rangeSq = DEFEND_CALL_RANGE * DEFEND_CALL_RANGE;
        for (UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            Entity entity = level.getEntity(id);
            // Guards are patrol workers with the same owner, within 32 blocks of the victim and
            // not retreating; the victim itself qualifies when it is such a patrol.
            if (!(entity instanceof LivingEntity guard) || guard == attacker
                    || guard.distanceToSqr(victim) > rangeSq
                    || LeaderJobAssignmentHelper.getAssignedJob(guard) != LeaderJob.PATROL
                    || !ownerId.equals(LeaderJobAssignmentHelper.getOwnerUuid(guard))
                    || isRetreating(guard)) {
                continue;
            }
            // Any earlier target is overwritten, so the latest attacker is the one guards pursue.
            guard.getPersistentData().putUUID(TAG_DEFEND_UUID, attacker.getUUID());
            guard.getPersistentData().putLong(TAG_DEFEND_UNTIL, until);
        }
    }

    /**
     * Inclusive square test on X and Z; height is ignored.
     */
    private static boolean withinSquare(BlockPos origin, BlockPos pos, int radius) {
        return Math.abs(pos.getX() - origin.getX()) <= radius
                && Math.abs(pos.getZ() - origin.getZ()) <= radius;
    }
}
