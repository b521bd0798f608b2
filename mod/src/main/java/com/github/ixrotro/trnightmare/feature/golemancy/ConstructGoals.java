/*
 * Target and movement goals shared by constructs, each gated on the construct's GolemMode. Three
 * target goals pick a foe for FOLLOW/GUARD, GUARD and ATTACK: canUse finds a candidate and start
 * hands it to setTarget. HoldPointGoal and FollowOwnerGoal move the construct back to its post or
 * after its owner, teleporting when too far, and both yield while the construct has a target.
 * PuppetGoal takes whichever goal flags it is given while the construct is a puppet, so goals
 * needing those flags cannot run.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Shared AI goals for every golemancy construct, driven by its {@link GolemMode}.
 */
public final class ConstructGoals {

    /**
     * Holder for the nested goals; never instantiated.
     */
    private ConstructGoals() {}

    /** Targets the owner's attacker or the owner's last victim (FOLLOW/GUARD). */
    public static final class DefendOwnerGoal extends TargetGoal {
        private final AbstractConstructEntity construct;
        private LivingEntity pending;
        private int hurtByStamp;
        /**
         * Last seen owner-attacked and owner-attacking timestamps, so each hurt event starts this
         * goal only once and a fresh hit with a new timestamp triggers it again.
         */
        private int hurtStamp;

        public DefendOwnerGoal(AbstractConstructEntity construct) {
            // The false here means the target need not be visible when chosen.
            super(construct, false);
            this.construct = construct;
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            GolemMode mode = construct.mode();
            if (mode != GolemMode.FOLLOW && mode != GolemMode.GUARD) return false;
            LivingEntity owner = construct.owner();
            if (owner == null) return false;

            LivingEntity by = owner.getLastHurtByMob();
            int byStamp = owner.getLastHurtByMobTimestamp();
            // The owner's attacker is checked before the owner's victim, so defending wins when
            // both are new.
            if (by != null && byStamp != hurtByStamp && accept(by)) {
                hurtByStamp = byStamp;
                pending = by;
                return true;
            }
            LivingEntity hit = owner.getLastHurtMob();
            int hitStamp = owner.getLastHurtMobTimestamp();
            if (hit != null && hitStamp != hurtStamp && accept(hit)) {
                hurtStamp = hitStamp;
                pending = hit;
                return true;
            }
            return false;
        }

        private boolean accept(LivingEntity target) {
            // Needs the construct's own filter and the vanilla default attack checks; in GUARD the
            // target must also be within the guard area.
            if (!construct.wantsToAttack(target) || !canAttack(target, TargetingConditions.DEFAULT)) return false;
            return construct.mode() != GolemMode.GUARD || construct.withinGuard(target);
        }

        @Override
        public void start() {
            // pending was set by the canUse call that just returned true.
            construct.setTarget(pending);
            super.start();
        }
    }

    /** GUARD: engages hostiles that wander into the post's radius. */
    public static final class GuardHostilesGoal extends TargetGoal {
        private final AbstractConstructEntity construct;
        private LivingEntity found;

        public GuardHostilesGoal(AbstractConstructEntity construct) {
            // Here the target must be visible, unlike the owner-defence goal.
            super(construct, true);
            this.construct = construct;
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (construct.mode() != GolemMode.GUARD || construct.getTarget() != null) return false;
            // Runs the search on about one call in ten.
            if (construct.getRandom().nextInt(10) != 0) return false; // cheap throttle
            BlockPos anchor = construct.guardPos();
            if (anchor == null) return false;
            double r = GolemancyConfig.get().guardRadius;
            // Searches a box around the post, r wide and 6 blocks up and down, for Enemy mobs the
            // construct will attack, then takes the one nearest the construct's eyes within 2r.
            found = construct.level().getNearestEntity(
                    construct.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(anchor).inflate(r, 6.0, r),
                            e -> e instanceof Enemy && construct.wantsToAttack(e)),
                    TargetingConditions.forCombat().range(r * 2.0),
                    construct, construct.getX(), construct.getEyeY(), construct.getZ());
            return found != null;
        }

        @Override
        public void start() {
            construct.setTarget(found);
            super.start();
        }
    }

    /** ATTACK: strike the owner's marked foe and nothing else. */
    public static final class CommandedTargetGoal extends TargetGoal {
        private final AbstractConstructEntity construct;

        public CommandedTargetGoal(AbstractConstructEntity construct) {
            super(construct, false, false); // no line of sight or reachability required
            this.construct = construct;
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (construct.mode() != GolemMode.ATTACK) return false;
            LivingEntity target = construct.commandedTarget();
            // Only fires when the commanded foe differs from the current target, so the goal does
            // not restart every tick.
            return target != null && target.isAlive() && target != construct.getTarget();
        }

        @Override
        public void start() {
            construct.setTarget(construct.commandedTarget());
            super.start();
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = construct.commandedTarget();
            return construct.mode() == GolemMode.ATTACK && target != null && target.isAlive();
        }
    }

    /** Holds the post: guard position, or home position (RETURN). */
    public static final class HoldPointGoal extends Goal {
        private final AbstractConstructEntity construct;
        private final double speed;
        private int repath;

        public HoldPointGoal(AbstractConstructEntity construct, double speed) {
            this.construct = construct;
            this.speed = speed;
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Nullable
        private BlockPos anchor() {
            // Only GUARD and RETURN have a post; every other mode disables this goal.
            return switch (construct.mode()) {
                case GUARD -> construct.guardPos();
                case RETURN -> construct.homePos();
                default -> null;
            };
        }

        @Override
        public boolean canUse() {
            BlockPos anchor = anchor();
            if (anchor == null) return false;
            // A guarding construct with a target fights instead of walking back.
            if (construct.mode() == GolemMode.GUARD && construct.getTarget() != null) return false;
            // Starts beyond a squared distance of 6 (about 2.4 blocks) but keeps going until
            // within 2 (about 1.4), so it does not flicker on and off at the edge.
            return construct.blockPosition().distSqr(anchor) > 6.0;
        }

        @Override
        public boolean canContinueToUse() {
            BlockPos anchor = anchor();
            if (anchor == null) return false;
            if (construct.mode() == GolemMode.GUARD && construct.getTarget() != null) return false;
            return construct.blockPosition().distSqr(anchor) > 2.0;
        }

        @Override
        public void start() {
            // Starting at 0 makes the first tick path at once.
            repath = 0;
        }

        @Override
        public void stop() {
            // Drops the path so the construct does not keep walking after the goal ends.
            construct.getNavigation().stop();
        }

        @Override
        public void tick() {
            // Paths or teleports at most once every 20 ticks.
            if (--repath > 0) return;
            repath = 20;
            BlockPos anchor = anchor();
            if (anchor == null) return;
            double tele = GolemancyConfig.get().teleportDistance * 2.0;
            // Only RETURN teleports, and only beyond twice teleportDistance: a setting of 16 means
            // beyond 32 blocks. GUARD always walks.
            if (construct.mode() == GolemMode.RETURN && construct.blockPosition().distSqr(anchor) > tele * tele) {
                construct.teleportNear(anchor);
            } else {
                // Aims at the centre of the post block.
                construct.getNavigation().moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5, speed);
            }
        }
    }

    /** The puppet string: while the construct is a puppet, its own movement and targeting stand down. */
    public static final class PuppetGoal extends Goal {
        private final AbstractConstructEntity construct;
        private final boolean targeting;

        public PuppetGoal(AbstractConstructEntity construct, EnumSet<Flag> flags) {
            this.construct = construct;
            // Only a puppet goal given the TARGET flag clears targets; a movement-only one just
            // stops navigation.
            this.targeting = flags.contains(Flag.TARGET);
            setFlags(flags);
        }

        @Override
        public boolean canUse() {
            return construct.isPuppet();
        }

        @Override
        public boolean canContinueToUse() {
            return construct.isPuppet();
        }

        @Override
        public void start() {
            construct.getNavigation().stop();
            if (targeting) construct.setTarget(null);
        }

        @Override
        public void tick() {
            // Cleared every tick, so a target set by other code while puppeted does not last.
            if (targeting && construct.getTarget() != null) construct.setTarget(null);
        }
    }

    /** FOLLOW: trot after the owner, teleport when left behind. */
    public static final class FollowOwnerGoal extends Goal {
        private final AbstractConstructEntity construct;
        private final double speed;
        private LivingEntity owner;
        private int repath;

        public FollowOwnerGoal(AbstractConstructEntity construct, double speed) {
            this.construct = construct;
            this.speed = speed;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Stands aside while the construct has a target, so combat wins over following.
            if (construct.mode() != GolemMode.FOLLOW || construct.getTarget() != null) return false;
            LivingEntity owner = construct.owner();
            if (owner == null || owner.isSpectator() || owner.level() != construct.level()) return false;
            double far = GolemancyConfig.get().followDistance;
            // Starts only beyond followDistance but continues until within 3 blocks: with
            // followDistance 8 it begins at 8 blocks and stops at 3.
            if (construct.distanceToSqr(owner) < far * far) return false;
            // The owner is cached for canContinueToUse and tick, and dropped again in stop.
            this.owner = owner;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (owner == null || !owner.isAlive() || construct.mode() != GolemMode.FOLLOW
                    || construct.getTarget() != null
                    || owner.level() != construct.level()) return false;
            return construct.distanceToSqr(owner) > 3.0 * 3.0;
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            owner = null;
            construct.getNavigation().stop();
        }

        @Override
        public void tick() {
            // Looks at the owner every tick, but paths only every 10 ticks.
            construct.getLookControl().setLookAt(owner, 10.0f, construct.getMaxHeadXRot());
            if (--repath > 0) return;
            repath = 10;
            double tele = GolemancyConfig.get().teleportDistance;
            // Beyond teleportDistance the construct jumps near the owner instead of walking.
            if (construct.distanceToSqr(owner) > tele * tele) {
                construct.teleportNear(owner.blockPosition());
            } else {
                construct.getNavigation().moveTo(owner, speed);
            }
        }
    }
}
