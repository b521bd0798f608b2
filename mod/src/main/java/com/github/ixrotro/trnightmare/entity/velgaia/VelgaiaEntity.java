/*
 * A tamable companion mob that follows its owner on foot or in flight. Each server tick,
 * customServerAiStep decides whether to fly, using distances from VelgaiaConfig with separate
 * takeoff and landing rules. When flying, flyToward sets the velocity directly; when grounded, the
 * inner FollowGoal paths toward the owner. The synced FLYING flag carries the decision to clients,
 * where tick eases flyAmount, sitAmount and flapTime for rendering. Both movement paths share
 * followTarget, which returns null whenever following should stop. Any right-click tames it, and
 * the owner's sneak-click toggles sitting.
 */
package com.github.ixrotro.trnightmare.entity.velgaia;

import com.github.ixrotro.trnightmare.config.mob.VelgaiaConfig;
import com.github.ixrotro.trnightmare.registry.entity.VelgaiaRegistration;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class VelgaiaEntity extends TamableAnimal {

    /**
     * Written only by setFlying on the server and read on both sides; clients use it in tick to
     * decide how far the wings are spread.
     */
    private static final EntityDataAccessor<Boolean> FLYING = SynchedEntityData.defineId(
            VelgaiaEntity.class, EntityDataSerializers.BOOLEAN);

    // Client-side interpolation so wings ease in/out instead of snapping.
    private float flyAmount, flyAmountO;
    /**
     * Each "O" field holds the previous tick's value, so the getters below can blend between ticks
     * with partialTick.
     */
    private float sitAmount, sitAmountO;
    /**
     * flapTime only ever grows while airborne and is never reset, so it works as a running phase
     * rather than a bounded value.
     */
    private float flapTime, flapTimeO;

    public VelgaiaEntity(EntityType<? extends VelgaiaEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.FLYING_SPEED, 0.5D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    /** Spawns a Velgaia at {@code pos}, tamed by {@code owner} if given, and keeps it from despawning. */
    @Nullable
    public static VelgaiaEntity hatch(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        // create can return null, in which case nothing spawns and the caller gets null.
        VelgaiaEntity baby = VelgaiaRegistration.VELGAIA.get().create(level);
        if (baby == null) return null;
        // The same random yaw in 0..360 goes to movement, body and head, so the model doesn't turn
        // on its first tick.
        float yRot = level.getRandom().nextFloat() * 360.0F;
        // Adding 0.5 centres it in the block column; Y stays at the block's bottom.
        baby.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
        baby.yBodyRot = yRot;
        baby.yHeadRot = yRot;
        // With a null owner it spawns wild and can be tamed later through mobInteract.
        if (owner != null) {
            baby.setTame(true, true);
            baby.setOwnerUUID(owner);
        }
        baby.setPersistenceRequired();
        level.addFreshEntity(baby);
        return baby;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to false, so a new entity starts grounded with gravity on.
        builder.define(FLYING, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win conflicts over shared flags: FollowGoal at 2 takes MOVE ahead of
        // strolling at 5.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(2, new FollowGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    // --- flight state ----------------------------------------------------

    public boolean isFlying() {
        return this.entityData.get(FLYING);
    }

    /**
     * The flag and no-gravity are kept in step, and each is written only when it changes; with
     * gravity off, flyToward's velocity alone controls vertical motion.
     */
    private void setFlying(boolean flying) {
        if (this.entityData.get(FLYING) != flying) {
            this.entityData.set(FLYING, flying);
        }
        if (this.isNoGravity() != flying) {
            this.setNoGravity(flying);
        }
    }

    /** 0 = grounded/perched, 1 = fully airborne. */
    public float flyAmount(float partialTick) {
        // For example, flyAmountO 0.3, flyAmount 0.45 and partialTick 0.5 give 0.375.
        return Mth.lerp(partialTick, this.flyAmountO, this.flyAmount);
    }

    public float sitAmount(float partialTick) {
        return Mth.lerp(partialTick, this.sitAmountO, this.sitAmount);
    }

    public float flapPhase(float partialTick) {
        return Mth.lerp(partialTick, this.flapTimeO, this.flapTime);
    }

    // --- follow ----------------------------------------------------------

    /** The owner while we should be following them, otherwise {@code null}. */
    @Nullable
    private LivingEntity followTarget() {
        // Following stops for an absent owner, an untamed mob, a sit order, or while riding
        // something.
        LivingEntity owner = this.getOwner();
        if (owner == null || !this.isTame() || this.isOrderedToSit() || this.isPassenger()) {
            return null;
        }
        // An owner in another level yields null, so the pet never tries to teleport across
        // dimensions.
        if (owner.isSpectator() || owner.level() != this.level() || !owner.isAlive()) {
            return null;
        }
        return owner;
    }

    @Override
    public void tick() {
        super.tick();

        // The rest is animation state only; the server returns right after the normal tick.
        if (!this.level().isClientSide()) return;

        // Save the previous values before updating so the lerp getters blend old to new.
        this.flyAmountO = this.flyAmount;
        this.sitAmountO = this.sitAmount;
        this.flapTimeO = this.flapTime;

        // Falling faster than 0.06 per tick also counts as airborne; since aiStep caps falls at
        // 0.18, a sustained drop always opens the wings.
        boolean airborne = this.isFlying() || (!this.onGround() && this.getDeltaMovement().y < -0.06D);
        // A step of 0.15 takes flyAmount from 0 to 1 in 7 ticks (0.15 × 7 = 1.05, capped at 1);
        // the 0.12 sit step needs 9 ticks.
        this.flyAmount = approach(this.flyAmount, airborne ? 1.0F : 0.0F, 0.15F);
        this.sitAmount = approach(this.sitAmount, this.isInSittingPose() ? 1.0F : 0.0F, 0.12F);

        if (airborne) {
            // Wings beat faster while gliding or falling (1.2 per tick) than in powered flight
            // (0.85).
            this.flapTime += this.isFlying() ? 0.85F : 1.2F;
        }
    }

    /**
     * Moves by at most step without passing the target: from 0.9 toward 1 with step 0.15 gives
     * 1.0, not 1.05.
     */
    private static float approach(float from, float to, float step) {
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    @Override
    public void aiStep() {
        super.aiStep();

        // Cap the falling speed while not flying.
        if (!this.isFlying() && !this.onGround()) {
            Vec3 vel = this.getDeltaMovement();
            // Any downward speed beyond 0.18 per tick is clamped while horizontal speed is kept,
            // giving a slow glide.
            if (vel.y < -0.18D) {
                this.setDeltaMovement(vel.x, -0.18D, vel.z);
            }
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        VelgaiaConfig cfg = VelgaiaConfig.get();
        LivingEntity owner = this.followTarget();

        boolean wantsFlight = false;
        if (owner != null) {
            double dist = this.distanceTo(owner);
            // Distance is measured again after the jump because teleportNear may have moved it; if
            // all its tries fail, dist is unchanged.
            if (dist > cfg.teleportDistance) {
                this.teleportNear(owner);
                dist = this.distanceTo(owner);
            }

            // Positive when the owner is above the pet.
            double heightDiff = owner.getY() - this.getY();
            // Counts a player in creative-style flight or any owner gliding with elytra.
            boolean ownerAirborne = (owner instanceof Player p && p.getAbilities().flying)
                    || owner.isFallFlying();

            // Takeoff and landing use different thresholds, so a pet near one boundary doesn't
            // switch state every tick.
            if (this.isFlying()) {
                // Hysteresis: only land once close to and level with a grounded owner.
                wantsFlight = dist > cfg.landDistance
                        || heightDiff > 1.0D
                        || ownerAirborne
                        || !owner.onGround();
            } else {
                // Takes off when far, when the owner is well above, or when an airborne owner is
                // beyond the ordinary follow-start range.
                wantsFlight = dist > cfg.flyDistance
                        || heightDiff > cfg.flyHeight
                        || (ownerAirborne && dist > cfg.followStartDistance);
            }
        }

        // With no follow target wantsFlight stays false, so sitting, a dead owner or a lost owner
        // always bring the pet down with gravity back on.
        this.setFlying(wantsFlight);

        if (wantsFlight) {
            // owner is non-null here, since wantsFlight is only set true inside the owner branch.
            this.flyToward(owner, cfg);
        }
        // When grounded, FollowGoal handles walking to the owner.
    }

    /** Glide toward a point just behind and beside the owner, with a gentle bob. */
    private void flyToward(LivingEntity owner, VelgaiaConfig cfg) {
        // Stopping navigation keeps path following from fighting the directly set velocity.
        this.getNavigation().stop();

        // Trail just behind and to the side, slightly above the owner's head.
        Vec3 look = Vec3.directionFromRotation(0.0F, owner.getYRot());
        // A horizontal vector perpendicular to the owner's facing; the target sits 0.9 behind, 0.8
        // to that side and 0.3 above the owner's head.
        Vec3 side = new Vec3(look.z, 0.0D, -look.x);
        Vec3 target = owner.position()
                .add(look.scale(-0.9D))
                .add(side.scale(0.8D))
                .add(0.0D, owner.getBbHeight() + 0.3D, 0.0D);

        Vec3 toTarget = target.subtract(this.position());
        double dist = toTarget.length();

        // Beyond 8 blocks the speed is 1.5× flySpeed.
        double speed = cfg.flySpeed * (dist > 8.0D ? 1.5D : 1.0D); // faster when far
        // Step length is min(speed, 0.3 × dist), which slows the approach: with flySpeed 0.5, dist
        // 1 gives 0.3 per tick and dist 10 gives 0.75; the small-distance check avoids dividing by
        // zero.
        Vec3 desired = dist < 1.0E-4D ? Vec3.ZERO : toTarget.scale(Math.min(speed, dist * 0.3D) / dist);

        // Small tick-based drift so the flight doesn't look rigid.
        double t = this.tickCount;
        // Three sine terms with different frequencies give a drift of at most 0.014 horizontally
        // and 0.020 vertically.
        Vec3 jitter = new Vec3(Math.sin(t * 0.31D) * 0.014D, Math.sin(t * 0.47D) * 0.020D, Math.cos(t * 0.27D) * 0.014D);
        // The velocity moves a quarter of the way toward desired each tick, which smooths turns
        // and stops.
        this.setDeltaMovement(this.getDeltaMovement().lerp(desired, 0.25D).add(jitter));

        // Align body with travel direction
        Vec3 vel = this.getDeltaMovement();
        // Below 0.04 horizontal speed the travel heading is unreliable, so it faces the owner
        // instead.
        double dx = vel.horizontalDistance() > 0.04D ? vel.x : owner.getX() - this.getX();
        double dz = vel.horizontalDistance() > 0.04D ? vel.z : owner.getZ() - this.getZ();
        // The constant converts radians to degrees, and subtracting 90 turns the atan2 angle into
        // Minecraft's yaw convention.
        float targetYaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
        // rotLerp eases yaw by a quarter each tick and takes the short way around the 360 wrap.
        this.setYRot(Mth.rotLerp(0.25F, this.getYRot(), targetYaw));
        this.yBodyRot = this.getYRot();

        this.getLookControl().setLookAt(owner, 20.0F, 20.0F);
    }

    private void teleportNear(LivingEntity owner) {
        // Up to 12 random spots are tried, within ±2 blocks horizontally and -1, 0 or +1
        // vertically around the owner; if none is free the pet stays where it is.
        for (int i = 0; i < 12; i++) {
            double dx = (this.random.nextDouble() - 0.5D) * 4.0D;
            double dz = (this.random.nextDouble() - 0.5D) * 4.0D;
            double dy = this.random.nextInt(3) - 1.0D;
            Vec3 candidate = owner.position().add(dx, dy, dz);
            // The current bounding box is shifted by the offset, so the test checks the pet's real
            // size at the candidate.
            if (this.level().noCollision(this, this.getBoundingBox().move(candidate.subtract(this.position())))) {
                this.moveTo(candidate.x, candidate.y, candidate.z, this.getYRot(), this.getXRot());
                this.getNavigation().stop();
                return;
            }
        }
    }

    // --- interaction -----------------------------------------------------

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Clients only predict the outcome: PASS for someone else's tamed pet lets other handlers
        // run, otherwise CONSUME.
        if (this.level().isClientSide()) {
            return this.isTame() && !this.isOwnedBy(player)
                    ? InteractionResult.PASS
                    : InteractionResult.CONSUME;
        }

        if (!this.isTame()) {
            // Any interaction tames it; no food is needed.
            this.tame(player);
            // Taming also makes it persistent, as hatch does for owned spawns.
            this.setPersistenceRequired();
            // Entity event 7 is the taming-success event, which clients show as hearts.
            this.level().broadcastEntityEvent(this, (byte) 7);
            return InteractionResult.SUCCESS;
        }

        if (this.isOwnedBy(player)) {
            // Sneak-click toggles sitting and clears jumping, path, target and flight so the pet
            // settles at once; the message goes to the action bar.
            if (player.isShiftKeyDown()) {
                boolean sit = !this.isOrderedToSit();
                this.setOrderedToSit(sit);
                this.setInSittingPose(sit);
                this.jumping = false;
                this.getNavigation().stop();
                this.setTarget(null);
                this.setFlying(false);
                player.displayClientMessage(
                        Component.translatable(sit ? "trnightmare.velgaia.sit" : "trnightmare.velgaia.follow"),
                        true);
                return InteractionResult.SUCCESS;
            }
            // A plain click by the owner only plays hearts and a chirp; no state changes.
            this.level().broadcastEntityEvent(this, (byte) 7);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.ALLAY_AMBIENT_WITH_ITEM, SoundSource.NEUTRAL, 0.8F, this.getVoicePitch());
            return InteractionResult.SUCCESS;
        }

        // Clicks from other players on a tamed pet fall through to the inherited handler.
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Damage caused by the owner is ignored; getEntity names the causing entity, so the
        // owner's projectiles are ignored too.
        if (attacker instanceof LivingEntity living && this.isOwnedBy(living)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        // It never takes fall damage, on top of the fall-speed cap in aiStep.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never causes a despawn, whether or not persistence was set.
        return false;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // No item counts as food, so the inherited feeding and breeding checks never accept an
        // item.
        return false;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // No breeding offspring is ever produced.
        return null;
    }

    // --- sounds ----------------------------------------------------------

    @Override
    public float getVoicePitch() {
        // The difference of two uniform values gives a pitch between 1.3 and 1.7, most often near
        // 1.5.
        return (this.random.nextFloat() - this.random.nextFloat()) * 0.2F + 1.5F;
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PARROT_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PARROT_DEATH;
    }

    /**
     * Walks toward the owner while grounded; flight is handled in customServerAiStep.
     */
    private final class FollowGoal extends Goal {
        /**
         * Countdown of goal ticks until the next path request.
         */
        private int repath;

        FollowGoal() {
            // Claiming MOVE and LOOK pauses lower-priority goals that use either flag while it
            // runs.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = followTarget();
            double startSq = VelgaiaConfig.get().followStartDistance;
            // Squared distances avoid a square root; with followStartDistance 6 the check is
            // distanceToSqr > 36. Starting and continuing use different distances, so it doesn't
            // stop and restart each tick.
            return owner != null && !isFlying() && distanceToSqr(owner) > startSq * startSq;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity owner = followTarget();
            double stopSq = VelgaiaConfig.get().followStopDistance;
            return owner != null && !isFlying() && distanceToSqr(owner) > stopSq * stopSq;
        }

        @Override
        public void start() {
            // Zero makes the first tick request a path at once.
            this.repath = 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity owner = followTarget();
            if (owner == null) return;

            getLookControl().setLookAt(owner, 10.0F, getMaxHeadXRot());
            if (--this.repath <= 0) {
                // adjustedTickDelay scales the 10-tick wait for goals that are not ticked every
                // game tick.
                this.repath = this.adjustedTickDelay(10);
                // 1.25 multiplies the base movement speed so the pet can catch up.
                getNavigation().moveTo(owner, 1.25D); // faster to catch up
            }
        }
    }
}
