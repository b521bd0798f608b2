/*
 * Base class for bosses that fly only when needed. A flying move control and a floating flying
 * navigation replace ground movement. Each server tick, tickFlightState chooses between flight and
 * landing, unless keepAirborneByDefault pins the boss to no-gravity. The target is checked first,
 * then the strongest effective owner. In flight the boss steers toward the target at speed 1.1, or
 * toward the owner at 0.95. Otherwise gravity comes back and the boss eases down toward a landing
 * spot near the target or owner. Both flight checks always refuse at AI level 2 or below.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientAiBehaviorHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientFlightAssist;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTrFlyingSentientBossEntity extends AbstractTrNightmareSentientBossEntity {
    protected AbstractTrFlyingSentientBossEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        // Max turn is 10 degrees. With hover off, vanilla FlyingMoveControl turns gravity back on
        // whenever it has no move to make.
        this.moveControl = new FlyingMoveControl(this, 10, false);
    }

    @Override
    protected boolean useGroundDoorNavigation() {
        return false;
    }

    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        // Lets paths run through water instead of failing there.
        nav.setCanFloat(true);
        return nav;
    }

    /**
     * Whether the owner-follow goal is registered.
     */
    protected boolean shouldUseOwnerFollowGoal() {
        return true;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        if (this.shouldUseOwnerFollowGoal()) {
            this.goalSelector.addGoal(2, new SentientBossFollowOwnerGoal(this, 1.0, 2.5F, 24.0F));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }
        this.tickFlightState();
    }

    @Override
    protected void afterSkillBootstrap() {
        // Starts with gravity on unless the subclass keeps it airborne by default.
        this.setNoGravity(this.keepAirborneByDefault());
    }

    protected boolean keepAirborneByDefault() {
        return false;
    }

    protected boolean shouldUseFlightForTarget(@Nullable LivingEntity target) {
        // An invalid or null target never triggers flight.
        if (!this.shouldTargetLiving(target)) {
            return false;
        } else {
            SentientAiBehaviorHelper.AiProfile profile = SentientAiBehaviorHelper.profileFor(this, this.getAiLevel());
            if (profile.level().asInt() <= 2) {
                return false;
            } else {
                double distanceSq = this.distanceToSqr(target);
                double dy = target.getEyeY() - this.getEyeY();
                boolean targetAirborne = SentientFlightAssist.isAirborneAnchor(this, target);
                // 144 is 12 blocks squared. For example, a target 13 blocks away on flat ground
                // (169) triggers flight whatever the height difference.
                if (distanceSq > 144.0) {
                    return true;
                } else if (dy > 2.35) {
                    return true;
                } else if (targetAirborne && dy > 0.75) {
                    return true;
                } else if (this.isNoGravity() && !this.onGround()) {
                    // Once already airborne, a lower threshold of 0.35 keeps the boss flying. This
                    // stops it from flickering between landing and taking off.
                    return dy > 0.35 || targetAirborne;
                } else {
                    // From AI level 5 up, the boss also flies when its line of sight is blocked
                    // and the target is more than 1.4 blocks higher.
                    return profile.level().atLeast(5) && !this.hasLineOfSight(target) && dy > 1.4;
                }
            }
        }
    }

    protected boolean shouldUseFlightForOwner() {
        return this.shouldUseFlightForOwner(OwnershipCompatHelper.resolveStrongestEffectiveOwner(this));
    }

    private boolean shouldUseFlightForOwner(@Nullable LivingEntity owner) {
        // Unlike the target check, the owner check has no distance rule. Only height and airborne
        // state count.
        if (owner != null && owner != this && owner.isAlive() && !owner.isSpectator()) {
            SentientAiBehaviorHelper.AiProfile profile = SentientAiBehaviorHelper.profileFor(this, this.getAiLevel());
            if (profile.level().asInt() <= 2) {
                return false;
            } else {
                double dy = owner.getEyeY() - this.getEyeY();
                boolean ownerAirborne = SentientFlightAssist.isAirborneAnchor(this, owner);
                if (dy > 2.35) {
                    return true;
                } else if (ownerAirborne && dy > 0.75) {
                    return true;
                } else {
                    return this.isNoGravity() && !this.onGround() && dy > 0.35;
                }
            }
        } else {
            return false;
        }
    }

    private void steerFlightToward(LivingEntity target, double speed) {
        if (target != null && target.isAlive()) {
            double desiredY = SentientFlightAssist.resolveFlightY(this, target);
            this.moveControl.setWantedPosition(target.getX(), desiredY, target.getZ(), speed);
            // Move control and navigation get the same point, so both drive toward it. The look
            // control turns up to 30 degrees per tick toward the target.
            this.getNavigation().moveTo(target.getX(), desiredY, target.getZ(), speed);
            this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }

    private void steerTowardLanding(@Nullable LivingEntity anchor, double speed) {
        Vec3 landingPosition = SentientFlightAssist.resolveLandingPosition(this, anchor);
        this.moveControl.setWantedPosition(landingPosition.x, landingPosition.y, landingPosition.z, speed);
        this.getNavigation().moveTo(landingPosition.x, landingPosition.y, landingPosition.z, speed);
        if (!SentientFlightAssist.isCloseEnoughToLand(this, landingPosition)) {
            Vec3 velocity = this.getDeltaMovement();
            // Until the boss is close enough to land, horizontal speed shrinks 8% per tick and
            // vertical speed drops by 0.08 per tick, floored at -0.35. For example, a y velocity
            // of 0 becomes -0.08, then -0.16, and so on down to -0.35.
            this.setDeltaMovement(velocity.x * 0.92, Math.max(velocity.y - 0.08, -0.35), velocity.z * 0.92);
        }

        // Resetting fallDistance every tick of the controlled descent keeps it from causing
        // vanilla fall damage.
        this.fallDistance = 0.0F;
    }

    private void tickFlightState() {
        if (this.keepAirborneByDefault()) {
            if (!this.isNoGravity()) {
                this.setNoGravity(true);
            }

        } else {
            LivingEntity target = this.getTarget();
            LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(this);
            boolean shouldFly = this.shouldUseFlightForTarget(target) || this.shouldUseFlightForOwner(owner);
            if (shouldFly) {
                if (!this.isNoGravity()) {
                    this.setNoGravity(true);
                }

                // Cleared on each flying tick so that switching back to gravity starts from zero
                // fall distance.
                this.fallDistance = 0.0F;
                // A valid target takes priority over the owner when choosing where to fly.
                if (this.shouldTargetLiving(target)) {
                    this.steerFlightToward(target, 1.1);
                } else if (owner != null && owner != this && owner.isAlive() && !owner.isSpectator()) {
                    this.steerFlightToward(owner, 0.95);
                }

            } else {
                // Lands near the target if it is valid, otherwise near the owner. The owner may be
                // null, and resolveLandingPosition receives it as-is.
                LivingEntity landingAnchor = this.shouldTargetLiving(target) ? target : owner;
                if (!this.onGround()) {
                    if (this.isNoGravity()) {
                        this.setNoGravity(false);
                    }

                    this.steerTowardLanding(landingAnchor, 0.95);
                } else {
                    // Already on the ground, so only gravity is restored and no steering is
                    // needed.
                    if (this.isNoGravity()) {
                        this.setNoGravity(false);
                    }

                }
            }
        }
    }
}
