/*
 * Shared AI for angel mobs: ownership lookups, friend and enemy checks, a per-tick upkeep routine,
 * and goal classes that build on them. owners() keeps one effective-owner set per mob per game
 * tick in a weak map, so the many hasOwner and isFriendly calls made by goals in the same tick
 * reuse a single ownership walk. tick() drops targets that are invalid or that the stay command or
 * behaviour 1 forbid. It also writes a regroup deadline into persistent data when health is low.
 * isRegrouping reads that deadline, and the targeting, spacing and regroup goals gate on it.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientAiBehaviorHelper;

import dev.shadowako.nightmareutils.service.ownership.OwnershipTreeService;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class AngelAi {
    /**
     * Weak keys let an entry be dropped once its mob is otherwise unreachable, so despawned angels
     * do not pin memory.
     */
    private static final Map<Mob, CachedOwners> OWNER_CACHE = new WeakHashMap<>();
    /**
     * tick is the game time the set was computed at; the entry is stale as soon as game time moves
     * on.
     */
    private record CachedOwners(long tick, Set<UUID> owners) {}

    /**
     * Measured in ticks; tick() stores a window of three times this value.
     */
    private static final int REGROUP_TICKS = 60;
    private static final String TAG_REGROUP_UNTIL = "trnightmare_angel_regroup_until";

    private AngelAi() {
    }

    public static Set<UUID> owners(Mob angel) {
        // On the client no lookup runs and the cache is never filled, so every client-side
        // ownership check sees no owners.
        if (angel.level().isClientSide()) return Set.of();
        long now = angel.level().getGameTime();
        CachedOwners cached = OWNER_CACHE.get(angel);
        // A changed ownership shows up on the next game tick, not within the current one.
        if (cached == null || cached.tick() != now) {
            cached = new CachedOwners(now, OwnershipTreeService.collectEffectiveOwners(angel));
            OWNER_CACHE.put(angel, cached);
        }
        return cached.owners();
    }

    public static boolean hasOwner(Mob angel) {
        return !owners(angel).isEmpty();
    }

    @Nullable
    public static LivingEntity owner(Mob angel) {
        // The cached set is checked first so the costlier strongest-owner lookup runs only for
        // owned angels.
        if (!hasOwner(angel)) return null;
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(angel);
        // Self-ownership and dead or spectating owners count as no owner, so no goal follows or
        // defends them.
        if (owner == null || owner == angel || !owner.isAlive() || owner.isSpectator()) return null;
        return owner;
    }

    public static boolean isFriendly(Mob angel, @Nullable LivingEntity other) {
        // Null is never friendly; the angel itself always is.
        if (other == null || other == angel) return other == angel;
        if (angel.level().isClientSide()) return false;
        Set<UUID> owners = owners(angel);
        // With owners present, the other entity is friendly if it is one of the owners or if its
        // vanilla or Tensura owner is.
        if (!owners.isEmpty()) {
            if (owners.contains(other.getUUID())) return true;
            if (other instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null
                    && owners.contains(ownable.getOwnerUUID())) return true;
            UUID tensuraOwner = SubordinateHelper.getSubordinateOwnerUUID(other);
            if (tensuraOwner != null && owners.contains(tensuraOwner)) return true;
        }
        // Runs even for ownerless angels: anything owned by the angel, or sharing an owner with
        // it, is friendly. This lookup for the other entity is not cached.
        for (UUID id : OwnershipTreeService.collectEffectiveOwners(other))
            if (id.equals(angel.getUUID()) || owners.contains(id)) return true;
        return false;
    }

    public static boolean isStaying(Mob angel) {
        return SentientAiBehaviorHelper.isCommandedToStay(angel);
    }

    public static boolean isWandering(Mob angel) {
        return SentientAiBehaviorHelper.assignedCommand(angel) == 3;
    }

    /**
     * Values read in this file: 1 makes tick() drop targets of owned angels, 2 enables both
     * DefendOwnerGoal and AssistOwnerGoal, 3 enables only DefendOwnerGoal.
     */
    public static int behaviour(Mob angel) {
        return SentientAiBehaviorHelper.behaviourOf(angel);
    }

    /**
     * Creative and spectating players are never enemies. The friendliness check comes last, after
     * the cheap checks have passed.
     */
    public static boolean isValidEnemy(Mob angel, @Nullable LivingEntity target) {
        return target != null && target != angel && target.isAlive() && !target.isSpectator()
                && (!(target instanceof Player player) || (!player.isCreative() && !player.isSpectator()))
                && !isFriendly(angel, target);
    }

    public static void applySummonDefaults(Mob angel) {
        SubordinateHelper.setProtect(angel);
        SubordinateHelper.setFollow(angel);
    }

    public static void tick(Mob angel) {
        if (angel.level().isClientSide() || !angel.isAlive()) return;
        LivingEntity target = angel.getTarget();
        // Staying overrides everything: navigation halts, the target is cleared, and the regroup
        // check below is skipped.
        if (isStaying(angel)) {
            angel.getNavigation().stop();
            if (target != null) angel.setTarget(null);
            return;
        }
        if (target != null && !isValidEnemy(angel, target)) angel.setTarget(null);
        // Behaviour 1 only clears targets when the angel is owned; ownerless angels keep theirs.
        if (hasOwner(angel) && behaviour(angel) == 1 && target != null) angel.setTarget(null);
        // Arms only after any earlier window has fully expired, so a wounded angel does not push
        // its deadline forward every tick. At 20 max health this triggers at 5 health or less.
        if (hasOwner(angel) && angel.getHealth() <= angel.getMaxHealth() * 0.25F
                && angel.getPersistentData().getLong(TAG_REGROUP_UNTIL) < angel.level().getGameTime()) {
            angel.getPersistentData().putLong(TAG_REGROUP_UNTIL, angel.level().getGameTime() + REGROUP_TICKS * 3L);
        }
    }

    // Regrouping covers the first REGROUP_TICKS of the stored window; the rest acts as a cooldown.
    public static boolean isRegrouping(Mob angel) {
        long until = angel.getPersistentData().getLong(TAG_REGROUP_UNTIL);
        long now = angel.level().getGameTime();
        // Worked example: armed at time 1000, the stored value is 1180. This returns true while
        // 1180 - now > 120, that is until time 1060. tick() cannot re-arm before time 1181.
        return until > now && until - now > REGROUP_TICKS * 2L;
    }

    /**
     * Target goal that picks a fight for the owner. It tries the owner's newest attacker first,
     * then an owning mob's own target, then the nearest mob near the owner that is targeting the
     * owner.
     */
    public static class DefendOwnerGoal extends TargetGoal {
        private final Mob angel;
        @Nullable private LivingEntity pick;
        /**
         * The owner's last-hurt-by timestamp seen at start; the same hit cannot retrigger the
         * goal.
         */
        private int lastHurtTimestamp;

        public DefendOwnerGoal(Mob angel) {
            super(angel, false);
            this.angel = angel;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (AngelAi.isStaying(angel) || AngelAi.isRegrouping(angel)) return false;
            int behaviour = AngelAi.behaviour(angel);
            if (behaviour != 3 && behaviour != 2) return false;
            LivingEntity owner = AngelAi.owner(angel);
            if (owner == null) return false;
            LivingEntity attacker = owner.getLastHurtByMob();
            if (attacker != null && owner.getLastHurtByMobTimestamp() != lastHurtTimestamp
                    && AngelAi.isValidEnemy(angel, attacker) && this.canAttack(attacker, TargetingConditions.DEFAULT)) {
                this.pick = attacker;
                return true;
            }
            if (owner instanceof Mob mobOwner && AngelAi.isValidEnemy(angel, mobOwner.getTarget())) {
                this.pick = mobOwner.getTarget();
                // Succeeds only when the angel is not already on that target, so the goal does not
                // restart every tick.
                return angel.getTarget() != this.pick;
            }
            LivingEntity current = angel.getTarget();
            // A live, valid current target is kept rather than switched for another attacker of
            // the owner.
            if (current != null && current.isAlive() && AngelAi.isValidEnemy(angel, current)) return false;
            // Searches around the owner, not the angel. For example, a follow range of 32 gives a
            // 19.2-block inflation of the owner's box.
            double range = angel.getAttributeValue(Attributes.FOLLOW_RANGE) * 0.6D;
            this.pick = angel.level().getEntitiesOfClass(Mob.class,
                            owner.getBoundingBox().inflate(range),
                            m -> m.getTarget() == owner && AngelAi.isValidEnemy(angel, m))
                    .stream().min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
            return this.pick != null;
        }

        @Override
        public void start() {
            LivingEntity owner = AngelAi.owner(angel);
            // The timestamp is recorded at start, so canUse reacts only to a newer hit.
            if (owner != null) this.lastHurtTimestamp = owner.getLastHurtByMobTimestamp();
            angel.setTarget(this.pick);
            super.start();
        }
    }

    /**
     * Behaviour-2 target goal. It attacks whatever the owner last struck. When idle, it instead
     * takes the nearest hostile mob the angel can see within 60% of follow range around the angel
     * itself.
     */
    public static class AssistOwnerGoal extends TargetGoal {
        private final Mob angel;
        @Nullable private LivingEntity pick;
        private int lastHurtTimestamp;

        public AssistOwnerGoal(Mob angel) {
            super(angel, false);
            this.angel = angel;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (AngelAi.isStaying(angel) || AngelAi.isRegrouping(angel)) return false;
            if (AngelAi.behaviour(angel) != 2) return false;
            LivingEntity owner = AngelAi.owner(angel);
            if (owner == null) return false;
            LivingEntity struck = owner.getLastHurtMob();
            if (struck != null && owner.getLastHurtMobTimestamp() != lastHurtTimestamp
                    && AngelAi.isValidEnemy(angel, struck) && this.canAttack(struck, TargetingConditions.DEFAULT)) {
                this.pick = struck;
                return true;
            }
            // Scanning for nearby hostiles only happens when the angel has no target at all.
            if (angel.getTarget() != null) return false;
            double range = angel.getAttributeValue(Attributes.FOLLOW_RANGE) * 0.6D;
            this.pick = angel.level().getEntitiesOfClass(Mob.class,
                            angel.getBoundingBox().inflate(range),
                            m -> m instanceof Enemy && AngelAi.isValidEnemy(angel, m) && angel.hasLineOfSight(m))
                    .stream().min(Comparator.comparingDouble(angel::distanceToSqr)).orElse(null);
            return this.pick != null;
        }

        @Override
        public void start() {
            LivingEntity owner = AngelAi.owner(angel);
            // The owner's last-hit timestamp is stored so the same strike is not picked again.
            if (owner != null) this.lastHurtTimestamp = owner.getLastHurtMobTimestamp();
            angel.setTarget(this.pick);
            super.start();
        }
    }

    /**
     * Pulls a wounded angel back to its owner during the regroup window.
     */
    public static class RegroupGoal extends Goal {
        private final Mob angel;
        @Nullable private LivingEntity owner;

        public RegroupGoal(Mob angel) {
            this.angel = angel;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (!AngelAi.isRegrouping(angel) || AngelAi.isStaying(angel)) return false;
            this.owner = AngelAi.owner(angel);
            // Starts beyond 3 blocks but, through canContinueToUse, runs until within 2. The gap
            // keeps the goal from flickering on and off at the edge.
            return owner != null && angel.distanceToSqr(owner) > 3.0 * 3.0;
        }

        @Override
        public boolean canContinueToUse() {
            return owner != null && owner.isAlive() && AngelAi.isRegrouping(angel)
                    && angel.distanceToSqr(owner) > 2.0 * 2.0;
        }

        @Override
        public void start() {
            // The target is dropped so the angel disengages while it retreats.
            angel.setTarget(null);
        }

        @Override
        public void tick() {
            if (owner != null) {
                angel.getNavigation().moveTo(owner, 1.25D);
                angel.getLookControl().setLookAt(owner);
            }
        }

        @Override
        public void stop() {
            owner = null;
            angel.getNavigation().stop();
        }
    }

    /**
     * Keeps a ranged angel between minDistance and maxDistance of its target. It backs off when
     * too close, closes in when too far or out of sight, and otherwise strafes sideways.
     */
    public static class CasterSpacingGoal extends Goal {
        private final PathfinderMob angel;
        private final double minDistance;
        private final double maxDistance;
        /**
         * Countdown between movement decisions; looking still happens every tick.
         */
        private int repath;
        private boolean strafeClockwise;

        public CasterSpacingGoal(PathfinderMob angel, double minDistance, double maxDistance) {
            this.angel = angel;
            this.minDistance = minDistance;
            this.maxDistance = maxDistance;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = angel.getTarget();
            return target != null && target.isAlive() && !AngelAi.isStaying(angel) && !AngelAi.isRegrouping(angel);
        }

        @Override
        public void start() {
            repath = 0;
            strafeClockwise = angel.getRandom().nextBoolean();
        }

        @Override
        public void tick() {
            LivingEntity target = angel.getTarget();
            if (target == null) return;
            angel.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Because start() zeroes repath, the first tick decides a move at once; after that,
            // every 10 ticks.
            if (--repath > 0) return;
            repath = 10;
            double dist = angel.distanceTo(target);
            if (dist < minDistance) {
                // Flee radius is the gap to maxDistance. For example, max 12 and distance 5 give a
                // 7-block horizontal, 4-block vertical search away from the target.
                Vec3 away = DefaultRandomPos.getPosAway(angel, (int) Math.ceil(maxDistance - dist), 4,
                        target.position());
                if (away != null) angel.getNavigation().moveTo(away.x, away.y, away.z, 1.2D);
            } else if (dist > maxDistance || !angel.hasLineOfSight(target)) {
                angel.getNavigation().moveTo(target, 1.1D);
            } else {
                // One-in-four chance per decision to flip the strafe direction.
                if (angel.getRandom().nextInt(4) == 0) strafeClockwise = !strafeClockwise;
                Vec3 toTarget = target.position().subtract(angel.position()).normalize();
                // Swapping x and z with a sign change turns the direction 90 degrees about the
                // vertical axis. Scaled by 3, this gives a point up to 3 blocks to the side; it is
                // shorter when the target is higher or lower.
                Vec3 side = new Vec3(-toTarget.z, 0.0D, toTarget.x).scale(strafeClockwise ? 3.0D : -3.0D);
                Vec3 spot = angel.position().add(side);
                angel.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.0D);
            }
        }

        @Override
        public void stop() {
            angel.getNavigation().stop();
        }
    }

    /**
     * Random strolling for ownerless angels and for wander-mode ones. A wandering subordinate
     * outside its leash radius is walked back to its anchor instead.
     */
    public static class LeashedStrollGoal extends WaterAvoidingRandomStrollGoal {
        private final PathfinderMob angel;
        private final double leash;

        public LeashedStrollGoal(PathfinderMob angel, double speed, double leash) {
            super(angel, speed);
            this.angel = angel;
            this.leash = leash;
        }

        @Override
        public boolean canUse() {
            if (AngelAi.isStaying(angel) || angel.getTarget() != null) return false;
            // Owned angels stroll only when commanded to wander.
            if (AngelAi.hasOwner(angel) && !AngelAi.isWandering(angel)) return false;
            if (AngelAi.isWandering(angel) && angel instanceof ISubordinate sub) {
                BlockPos anchor = sub.getWanderPos();
                // A null or zero position means no anchor is set, and the stroll goes
                // unrestricted.
                if (anchor != null && !BlockPos.ZERO.equals(anchor)
                        && angel.distanceToSqr(Vec3.atCenterOf(anchor)) > leash * leash) {
                    // The goal returns false after issuing this move, so a random stroll does not
                    // overwrite the walk home.
                    angel.getNavigation().moveTo(anchor.getX() + 0.5D, anchor.getY(), anchor.getZ() + 0.5D, 1.0D);
                    return false;
                }
            }
            return super.canUse();
        }
    }
}
