/*
 * Lets a boss switch between ground walking and free flight each server tick. tickFlightState
 * decides whether to fly from the target, or from the strongest effective owner when there is no
 * target. setFlightMode swaps the navigation, the move control and gravity together. The steering
 * helpers then feed waypoints through a throttled repath call. A flight with no airborne anchor
 * that lasts too long forces a grounded cooldown. After leaving flight in mid-air, the boss is
 * guided down to a landing spot until it touches ground or water.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.util.NavigationSwap;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.function.DoubleBinaryOperator;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTrFlyingSentientBossEntity extends AbstractTrNightmareSentientBossEntity {
    /**
     * Counts consecutive ticks of flight in which the followed entity is not an airborne anchor;
     * past this count the boss is forced down.
     */
    private static final int MAX_UNANCHORED_FLIGHT_TICKS = 400;
    /**
     * Once the unanchored limit trips, shouldFly stays false for this many ticks.
     */
    private static final int GROUNDED_AFTER_TIMEOUT_TICKS = 100;
    public static final double REST_DEPTH = 3.0;
    private final MoveControl groundMoveControl = new MoveControl(this);
    private final MoveControl flyingMoveControl = new FlyingMoveControl(this, 10, false);
    private PathNavigation groundNavigation;
    private PathNavigation flyingNavigation;
    private boolean flightMode;
    private int unanchoredFlightTicks;
    private int groundedTicks;
    /**
     * Set when flight ends while the boss is off the ground; it stays set until the boss lands or
     * enters water, and while set each tick steers toward a landing.
     */
    private boolean descending;
    /**
     * Counts calls to repath, not ticks, though steering calls it at most once per tick.
     */
    private int repathCooldown;

    protected AbstractTrFlyingSentientBossEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
        // The boss starts in ground mode; the flying control is only installed by setFlightMode.
        this.moveControl = this.groundMoveControl;
    }
    protected boolean useGroundDoorNavigation() { return false; }

    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation groundPathNavigation = new GroundPathNavigation(this, level);
        groundPathNavigation.setCanFloat(true);
        return groundPathNavigation;
    }

    protected boolean shouldUseOwnerFollowGoal() {
        return true;
    }

    public boolean isFlightMode() {
        return this.flightMode;
    }

    protected void setFlightMode(boolean fly) {
        // Returns early only when both the mode and gravity already match, so a call with an
        // unchanged mode can still correct a no-gravity flag changed elsewhere.
        if (fly == this.flightMode && this.isNoGravity() == fly) {
            return;
        }
        // Captures the navigation made by createNavigation the first time, so switching back to
        // ground restores that same instance.
        if (this.groundNavigation == null) {
            this.groundNavigation = this.navigation;
        }
        if (fly != this.flightMode) {
            // Stops the outgoing navigation so its path is not left active after the swap.
            this.navigation.stop();
            if (fly) {
                if (this.flyingNavigation == null) {
                    FlyingPathNavigation flyingPathNavigation = new FlyingPathNavigation(this, this.level());
                    flyingPathNavigation.setCanFloat(true);
                    this.flyingNavigation = flyingPathNavigation;
                }
                this.navigation = this.flyingNavigation;
                this.moveControl = this.flyingMoveControl;
            } else {
                this.navigation = this.groundNavigation;
                this.moveControl = this.groundMoveControl;
                // Leaving flight while airborne starts the guided descent in tickFlightState.
                this.descending = !this.onGround();
            }
            this.flightMode = fly;
            NavigationSwap.swapped(this, null);
        }
        this.setNoGravity(fly);
        if (fly) {
            // Clears accumulated fall distance each time flight is set, so a later landing does
            // not count the height gained while flying.
            this.fallDistance = 0.0f;
        }
    }

    protected void registerGoals() {
        super.registerGoals();
        if (this.shouldUseOwnerFollowGoal()) {
            this.goalSelector.addGoal(2, new SentientBossFollowOwnerGoal(this, 1.0, 2.5f, 24.0f));
        }
    }

    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }
        this.tickFlightState();
    }

    protected void afterSkillBootstrap() {
        this.setFlightMode(this.keepAirborneByDefault());
    }

    protected boolean keepAirborneByDefault() {
        return false;
    }

    public boolean dragonForm() {
        return false;
    }

    public double groundY(double x, double z) {
        // Uses the motion-blocking heightmap that ignores leaves, with x and z floored to the
        // block column.
        return this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    /**
     * Lifts a point to r above the ground only if it is below that level but no deeper than
     * REST_DEPTH*s+r under the ground. With h=64, r=0.5 and s=1, y=62 becomes 64.5 because 64 <=
     * 65.5, while y=60 is returned unchanged because 64 > 63.5.
     */
    public static Vec3 rest(Vec3 at, double r, @Nullable DoubleBinaryOperator ground, double s) {
        if (ground == null) {
            return at;
        }
        double h = ground.applyAsDouble(at.x, at.z);
        double min = h + r;
        return at.y < min && h <= at.y + REST_DEPTH * s + r
                ? new Vec3(at.x, min, at.z)
                : at;
    }

    protected boolean shouldUseFlightForTarget(@Nullable LivingEntity target) {
        if (!this.shouldTargetLiving(target)) {
            return false;
        }
        SentientAiBehaviorHelper.AiProfile profile = SentientAiBehaviorHelper.profileFor(this, this.getAiLevel());
        // Profiles at level 2 or lower never fly toward a target.
        if (profile.level().asInt() <= 2) {
            return false;
        }
        double dy = target.getEyeY() - this.getEyeY();
        boolean targetAirborne = SentientFlightAssist.isAirborneAnchor(this, target);
        if (dy > 2.35) {
            return true;
        }
        if (targetAirborne && dy > 0.75) {
            return true;
        }
        // Once already flying and off the ground, a lower rise of 0.35, or any airborne target,
        // keeps flight on, so the boss does not toggle around the 0.75 and 2.35 thresholds.
        if (this.flightMode && !this.onGround() && (dy > 0.35 || targetAirborne)) {
            return true;
        }
        // 144 is the squared distance for 12 blocks: a far target that cannot be reached on foot,
        // or cannot be seen, also triggers flight.
        if (this.distanceToSqr(target) > 144.0 && (this.getNavigation().isStuck() || this.horizontalCollision || !this.hasLineOfSight(target))) {
            return true;
        }
        return profile.level().atLeast(5) && !this.hasLineOfSight(target) && dy > 1.4;
    }

    protected boolean shouldUseFlightForOwner() {
        return this.shouldUseFlightForOwner(OwnershipCompatHelper.resolveStrongestEffectiveOwner(this));
    }

    private boolean shouldUseFlightForOwner(@Nullable LivingEntity owner) {
        if (owner == null || owner == this || !owner.isAlive() || owner.isSpectator()) {
            return false;
        }
        SentientAiBehaviorHelper.AiProfile profile = SentientAiBehaviorHelper.profileFor(this, this.getAiLevel());
        if (profile.level().asInt() <= 2) {
            return false;
        }
        double dy = owner.getEyeY() - this.getEyeY();
        boolean ownerAirborne = SentientFlightAssist.isAirborneAnchor(this, owner);
        if (dy > 2.35) {
            return true;
        }
        if (ownerAirborne && dy > 0.75) {
            return true;
        }
        // Unlike the target checks, staying airborne for the owner needs both an airborne owner
        // and a rise above 0.35.
        return this.flightMode && !this.onGround() && ownerAirborne && dy > 0.35;
    }

    private void repath(double x, double y, double z, double speed) {
        if (this.repathCooldown > 0) {
            this.repathCooldown--;
            return;
        }
        boolean found = this.getNavigation().moveTo(x, y, z, speed);
        // Waits 10 to 13 calls after a path is found and 40 to 47 after a failure; the id bits
        // spread these waits across entities. For id 13 the waits are 11 and 45.
        this.repathCooldown = found ? 10 + (this.getId() & 3) : 40 + (this.getId() & 7);
    }

    private void steerFlightToward(LivingEntity target, double speed) {
        if (target == null || !target.isAlive()) {
            return;
        }
        double desiredY = SentientFlightAssist.resolveFlightY(this, target);
        // Sets the wanted position directly as well, so the flying move control has a goal even
        // while repath is still on cooldown.
        this.moveControl.setWantedPosition(target.getX(), desiredY, target.getZ(), speed);
        this.repath(target.getX(), desiredY, target.getZ(), speed);
        this.getLookControl().setLookAt(target, 30.0f, 30.0f);
    }

    private void steerTowardLanding(@Nullable LivingEntity anchor, double speed) {
        Vec3 landingPosition = SentientFlightAssist.resolveLandingPosition(this, anchor);
        this.repath(landingPosition.x, landingPosition.y, landingPosition.z, speed);
        Vec3 velocity = this.getDeltaMovement();
        // Damps horizontal speed by 8% and adds 0.08 downward each tick, capped at -0.6. For
        // example, a vertical speed of -0.55 becomes -0.6, not -0.63.
        this.setDeltaMovement(velocity.x * 0.92, Math.max(velocity.y - 0.08, -0.6), velocity.z * 0.92);
        this.fallDistance = 0.0f;
    }

    private void tickFlightState() {
        if (this.keepAirborneByDefault()) {
            this.setFlightMode(true);
            return;
        }
        LivingEntity target = this.getTarget();
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(this);
        boolean hasTarget = this.shouldTargetLiving(target);
        // Reads groundedTicks before it is decremented, so the cooldown still blocks flight on the
        // tick it reaches zero.
        boolean shouldFly = this.groundedTicks <= 0 && (hasTarget
                ? this.shouldUseFlightForTarget(target)
                : this.shouldUseFlightForOwner(owner));
        if (this.groundedTicks > 0) {
            this.groundedTicks--;
        }
        if (shouldFly) {
            boolean anchored = hasTarget
                    ? SentientFlightAssist.isAirborneAnchor(this, target)
                    : owner != null && SentientFlightAssist.isAirborneAnchor(this, owner);
            // Any anchored tick resets the count; only an unbroken run of unanchored flight
            // reaches the limit.
            this.unanchoredFlightTicks = anchored ? 0 : this.unanchoredFlightTicks + 1;
            if (this.unanchoredFlightTicks > MAX_UNANCHORED_FLIGHT_TICKS) {
                this.unanchoredFlightTicks = 0;
                this.groundedTicks = GROUNDED_AFTER_TIMEOUT_TICKS;
                shouldFly = false;
            }
        } else {
            this.unanchoredFlightTicks = 0;
        }
        if (shouldFly) {
            this.setFlightMode(true);
            if (hasTarget) {
                this.steerFlightToward(target, 1.1);
            } else if (owner != null && owner != this && owner.isAlive() && !owner.isSpectator()) {
                this.steerFlightToward(owner, 0.95);
            }
            return;
        }
        // Runs every tick without flight; setFlightMode returns early when nothing changed.
        this.setFlightMode(false);
        if (this.onGround() || this.isInWater()) {
            this.descending = false;
        } else if (this.descending) {
            this.steerTowardLanding(hasTarget ? target : owner, 0.95);
        }
    }
}
