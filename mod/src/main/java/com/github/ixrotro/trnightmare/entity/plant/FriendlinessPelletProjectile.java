/*
 * Runs a server-driven pellet that hovers in place, then launches toward a homing target, along a
 * set direction or along its owner's look angle. Each tick it steers and sweeps its next step for
 * a living entity, then either damages the closest one or moves forward. Chained setters configure
 * damage, damage source, hit effect, colour, size, homing, speed, delay, lifetime and defense
 * bypass. Colour and size are synced entity data, so the client can size the hitbox too. tick
 * calls launch, steer, findHit and hit in that order, and the pellet discards itself when its
 * owner is gone or dead, when its lifetime after launch runs out, or after a hit.
 */
package com.github.ixrotro.trnightmare.entity.plant;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.Comparator;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A magic pellet. It waits {@link #launchDelay} ticks, then flies
 * toward {@link #homingTarget} (or along {@link #launchVelocity}),
 * turning toward the target by {@link #homingStrength} each tick until
 * it hits a living entity or {@link #lifetime} runs out.
 *
 * <p>Movement and hit detection run on the server only
 * ({@code noPhysics = true}); the impact damage source comes from a
 * caller-provided {@link SourceFactory}, defaulting to indirect magic.
 */
public class FriendlinessPelletProjectile extends Projectile {

    /**
     * Default synced colour; color() masks any input to the same 24-bit RGB range.
     */
    public static final int WHITE = 0xFFFFFF;

    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(FriendlinessPelletProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(FriendlinessPelletProjectile.class, EntityDataSerializers.FLOAT);

    /**
     * Floor applied by applyBypasses to a Tensura source's barrier bypass level; a higher existing
     * level is kept.
     */
    private static final float BYPASS_LEVEL = 10f;
    /**
     * Margin in blocks added both to the broad-phase sweep box and to each candidate's box in
     * findHit, so near-misses this close still count as hits.
     */
    private static final double HIT_INFLATE = 0.15;

    private float damage = 10f;
    @Nullable
    private SourceFactory sourceFactory;
    @Nullable
    private HitEffect hitEffect;

    @Nullable
    private LivingEntity homingTarget;
    /**
     * Blend factor used by steer: 0 or less disables turning, 1 points the motion straight at the
     * target every tick.
     */
    private float homingStrength = 0.2f;
    /**
     * Length in blocks of the per-tick motion set by both launch and steer.
     */
    private float speed = 1.1f;
    /** Ticks the pellet waits in place before launching. */
    private int launchDelay;
    /**
     * Counted from the launch tick, not from spawn: with delay 10 and lifetime 100 the pellet is
     * discarded on the first tick where tickCount exceeds 110.
     */
    private int lifetime = 100;
    private boolean bypassDefenses = true;
    /** Launch direction used without a live homing target; zero until {@link #direction(Vec3)} sets it. */
    private Vec3 launchVelocity = Vec3.ZERO;
    /**
     * Ensures launch runs once; after it, tick skips the delay check.
     */
    private boolean launched;

    public FriendlinessPelletProjectile(EntityType<? extends FriendlinessPelletProjectile> type, Level level) {
        super(type, level);
        // tick moves the pellet with setPos directly, so it passes through blocks and never goes
        // through normal movement.
        this.noPhysics = true;
    }

    /**
     * The owner must be a living, alive entity for the whole flight, or tick discards the pellet.
     */
    public FriendlinessPelletProjectile(Level level, LivingEntity owner) {
        this(NightmareEntityTypes.FRIENDLINESS_PELLET.get(), level);
        this.setOwner(owner);
    }

    public FriendlinessPelletProjectile damage(float damage) { this.damage = damage; return this; }
    public FriendlinessPelletProjectile sourceFactory(SourceFactory factory) { this.sourceFactory = factory; return this; }
    public FriendlinessPelletProjectile hitEffect(@Nullable HitEffect hitEffect) { this.hitEffect = hitEffect; return this; }
    public FriendlinessPelletProjectile color(int color) { this.entityData.set(COLOR, color & 0xFFFFFF); return this; }
    /**
     * Refreshes the server hitbox at once; clients refresh in onSyncedDataUpdated when SIZE
     * arrives.
     */
    public FriendlinessPelletProjectile size(float size) { this.entityData.set(SIZE, size); this.refreshDimensions(); return this; }
    public FriendlinessPelletProjectile homing(@Nullable LivingEntity target, float strength) {
        this.homingTarget = target;
        this.homingStrength = strength;
        return this;
    }
    public FriendlinessPelletProjectile speed(float speed) { this.speed = speed; return this; }
    /** Ticks to wait before launching; negative values count as zero. */
    public FriendlinessPelletProjectile launchDelay(int ticks) { this.launchDelay = Math.max(0, ticks); return this; }
    public FriendlinessPelletProjectile lifetime(int ticks) { this.lifetime = ticks; return this; }
    public FriendlinessPelletProjectile direction(Vec3 direction) {
        // Vectors with squared length under 1e-8 become zero, which makes launch fall back to the
        // owner's look angle; others are normalized so speed alone sets magnitude.
        this.launchVelocity = direction.lengthSqr() < 1.0e-8 ? Vec3.ZERO : direction.normalize();
        return this;
    }
    /** Default true — hits apply {@link #applyBypasses(DamageSource)} and clear the target's invulnerability frames. */
    public FriendlinessPelletProjectile bypassDefenses(boolean bypassDefenses) { this.bypassDefenses = bypassDefenses; return this; }

    public int getColor() { return this.entityData.get(COLOR); }
    public float getSize() { return this.entityData.get(SIZE); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(COLOR, WHITE);
        builder.define(SIZE, 0.4f);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SIZE.equals(key)) this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // A cube whose side is the synced size, 0.4 by default.
        return EntityDimensions.fixed(this.getSize(), this.getSize());
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    /**
     * Owner, target and flight state are not persisted, so the pellet is dropped instead of saved.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public void tick() {
        super.tick();
        // Clients only run the base tick; all steering, hit tests and damage are server-side.
        if (this.level().isClientSide()) return;
        // Checked every tick, including while hovering, so a pellet never outlives its owner.
        if (!(this.getOwner() instanceof LivingEntity owner) || !owner.isAlive()) {
            this.discard();
            return;
        }
        if (!this.launched) {
            // With delay 5 the pellet stays still until tickCount reaches 5, then launches and
            // moves on that same tick.
            if (this.tickCount < this.launchDelay) return; // hovering until launch
            launch();
        }
        if (this.tickCount - this.launchDelay > this.lifetime) {
            this.discard();
            return;
        }
        // Steering first means the hit sweep below uses this tick's corrected motion.
        steer();
        Vec3 from = this.position();
        Vec3 motion = this.getDeltaMovement();
        // The whole step is tested before moving, so a fast pellet cannot pass through a thin
        // target between ticks.
        LivingEntity hit = findHit(owner, from, motion);
        if (hit != null) {
            hit(owner, hit);
            this.discard();
            return;
        }
        // Reached only when nothing was hit.
        this.setPos(from.add(motion));
    }

    /** First movement after the launch delay — aim at the target if any. */
    private void launch() {
        this.launched = true;
        // Aims at the centre of the target's box; a dead or missing target falls back to the set
        // direction.
        Vec3 dir = this.homingTarget != null && this.homingTarget.isAlive()
                ? this.homingTarget.getBoundingBox().getCenter().subtract(this.position()).normalize()
                : this.launchVelocity;
        // If both are zero the owner's look angle is used; with no owner the motion stays zero.
        if (dir.lengthSqr() < 1.0e-8 && this.getOwner() != null) dir = this.getOwner().getLookAngle();
        this.setDeltaMovement(dir.scale(this.speed));
    }

    private void steer() {
        // Returns without changing motion when the target is absent or dead or strength is zero or
        // negative.
        if (this.homingTarget == null || !this.homingTarget.isAlive() || this.homingStrength <= 0f) return;
        Vec3 toTarget = this.homingTarget.getBoundingBox().getCenter().subtract(this.position()).normalize();
        Vec3 current = this.getDeltaMovement().normalize();
        // Linear blend of unit vectors: current (1,0,0), toward target (0,0,1), strength 0.2 gives
        // (0.8,0,0.2), normalized to about (0.970,0,0.243), a turn of about 14 degrees this tick.
        Vec3 blended = current.add(toTarget.subtract(current).scale(this.homingStrength)).normalize();
        this.setDeltaMovement(blended.scale(this.speed));
    }

    private @Nullable LivingEntity findHit(LivingEntity owner, Vec3 from, Vec3 motion) {
        Vec3 to = from.add(motion);
        // Half the pellet's width plus the margin; default size 0.4 gives 0.35. Inflating each
        // target box by this lets one line segment stand in for sweeping the pellet's box.
        double half = this.getSize() * 0.5 + HIT_INFLATE;
        // Broad phase: the pellet's box stretched along this tick's motion, plus the margin.
        AABB sweep = this.getBoundingBox().expandTowards(motion).inflate(HIT_INFLATE);
        // Keeps candidates whose inflated box the segment crosses or already contains the start,
        // then picks the one nearest the start point.
        return this.level().getEntitiesOfClass(LivingEntity.class, sweep, t -> this.canHit(owner, t)).stream()
                .filter(t -> t.getBoundingBox().inflate(half).clip(from, to).isPresent()
                        || t.getBoundingBox().inflate(half).contains(from))
                .min(Comparator.comparingDouble(t -> t.distanceToSqr(from)))
                .orElse(null);
    }

    private boolean canHit(LivingEntity owner, LivingEntity target) {
        // Excludes the owner, dead entities, spectators, armor stands, the owner's allies and
        // anyone riding the same vehicle as the owner.
        return target != owner
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !target.isAlliedTo(owner)
                && !owner.isPassengerOfSameVehicle(target);
    }

    private void hit(LivingEntity owner, LivingEntity target) {
        // The pellet is the direct entity and the owner the cause in the default source.
        DamageSource source = this.sourceFactory != null
                ? this.sourceFactory.create(owner, this)
                : this.damageSources().indirectMagic(this, owner);
        if (this.bypassDefenses) {
            applyBypasses(source);
            // Ignore the target's invulnerability frames.
            target.invulnerableTime = 0;
        }
        // The hit effect runs only when hurt reports the damage was applied.
        if (target.hurt(source, this.damage) && this.hitEffect != null) {
            this.hitEffect.apply(owner, target, this);
        }
    }

    /**
     * Marks a damage source to bypass Tensura dodge, raises its barrier
     * bypass level to at least {@link #BYPASS_LEVEL}, and for Nightmare
     * sources sets it mystic via
     * {@link NightmareDamageSource#nightmare$setMystic()}.
     */
    public static DamageSource applyBypasses(DamageSource source) {
        // The two checks are independent, so a source implementing both types gets both changes;
        // the same instance is returned.
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setDodgeBypass();
            tensuraSource.tensura$setBarrierBypassLevel(
                    Math.max(tensuraSource.tensura$getBarrierBypassLevel(), BYPASS_LEVEL));
        }
        if (source instanceof NightmareDamageSource nightmareSource) {
            nightmareSource.nightmare$setMystic();
        }
        return source;
    }

    /** Builds the impact {@link DamageSource}; default = indirect magic. */
    @FunctionalInterface
    public interface SourceFactory {
        /**
         * Called once per hit, just before damage is applied.
         */
        DamageSource create(LivingEntity owner, FriendlinessPelletProjectile projectile);
    }

    /** Runs after a successful hit. */
    @FunctionalInterface
    public interface HitEffect {
        /**
         * Called before the pellet is discarded, so it still holds its final position.
         */
        void apply(LivingEntity owner, LivingEntity target, FriendlinessPelletProjectile projectile);
    }
}
