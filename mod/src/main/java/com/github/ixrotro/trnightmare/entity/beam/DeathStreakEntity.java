/*
 * A charged beam that forms as a core at the owner's palm or dragon mouth, grows with charge, then
 * fires a straight ray along the owner's look. form() spawns the core, and while unreleased the
 * caller must call keepAlive at least every KEEP_ALIVE_TICKS ticks or tick discards it. release()
 * stores the beam parameters and the release tick. The core then holds at the palm for the
 * compress ticks, fire() fixes the ray end once, and radiate() strikes each living entity near the
 * segment at most once until the ray ticks run out. Timing and shape are synced for clients, but
 * damage settings stay in server-only fields.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.DeathStreakFate;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class DeathStreakEntity extends Entity {

    /**
     * An unreleased core is discarded once more than this many ticks pass after the last
     * keepAlive: with lastKeepAlive at 10, tick 16 survives and tick 17 (gap 7) discards.
     */
    private static final int KEEP_ALIVE_TICKS = 6;

    /**
     * Synced entity id, so clients can resolve the owner through getOwnerClient; -1 until form
     * sets it.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.INT);
    /** Current charge, at least 1. Drives the core's size. Server-driven. */
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.INT);
    /**
     * Set once by form and kept at least 1; this class only exposes it through getMaxCharge.
     */
    private static final EntityDataAccessor<Integer> MAX_CHARGE =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.INT);
    /** {@code tickCount} when released, or -1 while still forming at the palm. */
    private static final EntityDataAccessor<Integer> RELEASED_AT =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks after release that the core keeps following the palm before firing; release raises any
     * value below 1 to 1.
     */
    private static final EntityDataAccessor<Integer> COMPRESS_TICKS =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks the ray keeps radiating after the compress phase; release keeps it at least 1.
     */
    private static final EntityDataAccessor<Integer> RAY_TICKS =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.INT);
    /**
     * Set by fire, so the ray end is computed only on the first post-compress tick.
     */
    private static final EntityDataAccessor<Boolean> FIRED =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * World-space ray end, fixed at fire time and stored at float precision.
     */
    private static final EntityDataAccessor<Vector3f> RAY_END =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Full ray width; radiate uses half of it as the hit radius.
     */
    private static final EntityDataAccessor<Float> RAY_WIDTH =
            SynchedEntityData.defineId(DeathStreakEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Set only by form, so an instance built straight from the type constructor has no owner and
     * tick discards it while unreleased.
     */
    @Nullable
    private LivingEntity owner;
    /**
     * Evaluated once per strike; radiate does nothing while it is null, which holds until release
     * sets it.
     */
    @Nullable
    private Supplier<DamageSource> damageSource;
    private float damage;
    private boolean hitsAllies;
    private boolean bypassDeathPrevention;
    private double survivalChance;
    private double range;
    /**
     * Starts at 0, so a freshly formed core survives its first KEEP_ALIVE_TICKS ticks even without
     * a keepAlive call.
     */
    private int lastKeepAlive;
    /**
     * UUIDs already handled by this beam; it limits each entity to one hit, and untouchable
     * entities are added too.
     */
    private final Set<UUID> struck = new HashSet<>();
    @Nullable
    private BiConsumer<LivingEntity, Float> hitter;

    public DeathStreakEntity(EntityType<? extends DeathStreakEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /** Form a core at {@code owner}'s palm. */
    public static DeathStreakEntity form(Level level, LivingEntity owner, int maxCharge) {
        DeathStreakEntity core = new DeathStreakEntity(NightmareEntityTypes.DEATH_STREAK.get(), level);
        core.owner = owner;
        core.entityData.set(OWNER_ID, owner.getId());
        // A maxCharge of 0 or less is stored as 1.
        core.entityData.set(MAX_CHARGE, Math.max(1, maxCharge));
        Vec3 palm = palmPosition(owner, 1.0f);
        core.setPos(palm.x, palm.y, palm.z);
        // The position is set before the entity is added, so it enters the level already at the
        // palm.
        level.addFreshEntity(core);
        return core;
    }

    /**
     * Where the core forms: the dragon's mouth when {@link DragonFormCast#mouth} gives one, else in
     * front of and slightly below the eyes.
     */
    public static Vec3 palmPosition(LivingEntity owner, float partial) {
        Vec3 mouth = DragonFormCast.mouth(owner, partial);
        if (mouth != null) return mouth;
        Vec3 eye = owner.getEyePosition(partial);
        Vec3 look = owner.getViewVector(partial);
        // Fallback point 0.9 blocks along the view and 0.35 down: eyes at y 65.6 looking level
        // give y 65.25.
        return eye.add(look.scale(0.9)).add(0.0, -0.35, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(CHARGE, 1);
        builder.define(MAX_CHARGE, 8);
        // -1 marks a core still forming; isReleased tests for 0 or more.
        builder.define(RELEASED_AT, -1);
        builder.define(COMPRESS_TICKS, 8);
        builder.define(RAY_TICKS, 30);
        builder.define(FIRED, false);
        builder.define(RAY_END, new Vector3f());
        builder.define(RAY_WIDTH, 1.0F);
    }

    /** Called each charging tick: set the charge and refresh the keep-alive. */
    public void keepAlive(int charge) {
        this.lastKeepAlive = this.tickCount;
        // A charge below 1 is stored as 1, which keeps getCoreRadius at 0.39 or more.
        this.entityData.set(CHARGE, Math.max(1, charge));
    }

    /**
     * Overrides how the release beam lands: when set, the beam hits each entity as
     * {@code hitter.accept(entity, damage)} instead of {@link DeathStreakFate#strike}.
     * {@code null} restores the default strike.
     */
    public void hitWith(@Nullable BiConsumer<LivingEntity, Float> hitter) {
        this.hitter = hitter;
    }

    /** Start the compress-then-fire sequence of the beam. */
    public void release(int compressTicks, int rayTicks, double range, float width, float damage,
                        boolean hitsAllies, boolean bypassDeathPrevention, double survivalChance,
                        Supplier<DamageSource> damageSource) {
        // Range, damage, targeting and survival settings stay in server fields; only the timing,
        // width and release tick go to synced data.
        this.range = range;
        this.damage = damage;
        this.hitsAllies = hitsAllies;
        this.bypassDeathPrevention = bypassDeathPrevention;
        this.survivalChance = survivalChance;
        this.damageSource = damageSource;
        this.entityData.set(COMPRESS_TICKS, Math.max(1, compressTicks));
        this.entityData.set(RAY_TICKS, Math.max(1, rayTicks));
        this.entityData.set(RAY_WIDTH, width);
        // tick measures elapsed time from this value, so it must be the current tickCount.
        this.entityData.set(RELEASED_AT, this.tickCount);

        // A null player means every nearby listener hears it, the caster included.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2.0F, 0.4F);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 3.0F, 0.5F);
    }

    @Nullable
    public LivingEntity getOwnerClient() {
        // Null when the id is -1, the entity is not loaded, or it is not living.
        Entity e = this.level().getEntity(this.entityData.get(OWNER_ID));
        return e instanceof LivingEntity living ? living : null;
    }

    public int getCharge() {
        return this.entityData.get(CHARGE);
    }

    public int getMaxCharge() {
        return this.entityData.get(MAX_CHARGE);
    }

    public boolean isReleased() {
        return this.entityData.get(RELEASED_AT) >= 0;
    }

    public int getReleasedAt() {
        return this.entityData.get(RELEASED_AT);
    }

    public int getCompressTicks() {
        return this.entityData.get(COMPRESS_TICKS);
    }

    public int getRayTicks() {
        return this.entityData.get(RAY_TICKS);
    }

    public boolean hasFired() {
        return this.entityData.get(FIRED);
    }

    public Vec3 getRayEnd() {
        Vector3f v = this.entityData.get(RAY_END);
        return new Vec3(v.x, v.y, v.z);
    }

    public float getRayWidth() {
        return this.entityData.get(RAY_WIDTH);
    }

    /** Render radius of the pre-release core, derived from the synced charge. */
    public float getCoreRadius() {
        // Charge 1 gives 0.39 and charge 8 gives 1.37.
        return 0.25f + 0.14f * getCharge();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        if (!isReleased()) {
            // keepAlive applies only before release; after release the charge value is frozen and
            // no keepAlive is needed.
            if (this.owner == null || !this.owner.isAlive() || this.tickCount - this.lastKeepAlive > KEEP_ALIVE_TICKS) {
                this.discard();
                return;
            }
            followPalm();
            // A low hum every 10 ticks while charging.
            if (this.tickCount % 10 == 0) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.4F);
            }
            return;
        }

        // With release at tickCount 100, compress 8 and rayTicks 30, ticks 100–107 hold at the
        // palm, tick 108 fires, and radiating runs through tick 139, which also discards.
        int since = this.tickCount - getReleasedAt();
        int compress = getCompressTicks();

        if (since < compress) {
            if (this.owner == null || !this.owner.isAlive()) {
                this.discard();
                return;
            }
            // hold the sphere floating at the palm/mouth while it compresses
            followPalm();
            return;
        }

        // Firing happens once; later ticks only radiate along the stored end.
        if (!hasFired()) {
            fire(level);
        }

        radiate(level);

        // The check follows radiate, so the last tick still strikes before removal.
        if (since > compress + getRayTicks()) {
            this.discard();
        }
    }

    private void followPalm() {
        if (this.owner == null) {
            return;
        }
        Vec3 palm = palmPosition(this.owner, 1.0f);
        this.setPos(palm.x, palm.y, palm.z);
    }

    private void fire(ServerLevel level) {
        Vec3 start = this.position();
        // The direction is the owner's look at firing time, not at release, with +Z as the
        // fallback.
        Vec3 dir = this.owner != null ? this.owner.getLookAngle().normalize() : new Vec3(0, 0, 1);
        // For example, start (0, 64, 0), look +X and range 50 give an end of (50, 64, 0).
        Vec3 end = start.add(dir.scale(this.range));
        this.entityData.set(RAY_END, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        this.entityData.set(FIRED, true);

        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 4.0F, 0.5F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 3.0F, 0.4F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 3.0F, 0.5F);
    }

    private void radiate(ServerLevel level) {
        if (this.owner == null || this.damageSource == null) {
            return;
        }
        Vec3 start = this.position();
        Vec3 end = getRayEnd();
        Vec3 seg = end.subtract(start);
        // The floor stops a division by zero when range is 0 and start equals end.
        double lenSq = Math.max(1.0e-6, seg.lengthSqr());
        double half = getRayWidth() * 0.5;

        // Coarse box around the segment, widened by the hit radius plus one block, before the
        // exact distance test below.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(half + 1.0),
                e -> e != this.owner && e.isAlive()
                        && !struck.contains(e.getUUID())
                        && (this.hitsAllies || !e.isAlliedTo(this.owner)));

        for (LivingEntity entity : candidates) {
            Vec3 c = entity.getBoundingBox().getCenter();
            // k projects the entity centre onto the segment, clamped to 0..1 so entities beyond
            // either end measure to the nearest endpoint.
            double k = Mth.clamp(c.subtract(start).dot(seg) / lenSq, 0.0, 1.0);
            Vec3 closest = start.add(seg.scale(k));
            // The tolerance grows with target size: width 2 against a 0.6-wide, 1.95-tall body
            // gives 1 + 0.3 + 0.4875 = 1.7875.
            if (closest.distanceTo(c) > half + entity.getBbWidth() * 0.5 + entity.getBbHeight() * 0.25) {
                continue;
            }
            // Recorded before the untouchable check, so an untouchable entity is also skipped on
            // later ticks.
            struck.add(entity.getUUID());
            if (DeathStreakFate.isUntouchable(entity)) {
                continue; // the beam passes through untouchable targets
            }
            if (this.hitter != null) {
                this.hitter.accept(entity, this.damage); // caller-supplied hit
            } else {
                DeathStreakFate.strike(entity, this.damageSource.get(), this.damage,
                        this.bypassDeathPrevention, this.survivalChance);
            }
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered within 256 blocks, far beyond the default cull distance for a small entity.
        return distance < 256.0 * 256.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Never written to disk, since owner, damage source and hitter are not saved.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
