package com.github.ixrotro.trnightmare.entity.hellhound;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A summoned hound that rises, rears up and howls, then charges in a straight line, mauling
 * anything in its path, before it dissolves. It carries no AI, cannot be picked, and discards
 * itself once the charge and dissolve are over.
 *
 * <p>Direction and lifetime are fixed at spawn and synced ({@link #dir}, {@link #chargeTicks})
 * so the client can animate it. All motion and damage run server-side; the client only reads the
 * synced data plus the current {@link #age} to drive the model.
 */
public class HellHoundEntity extends Entity {

    /** Rise (summon) phase length in ticks. ~1.5s. */
    public static final int RISE_TICKS = 30;
    /** The rear-up / howl beat after the rise. ~1.1s. */
    public static final int HOWL_TICKS = 22;
    /** Duration of the drop from the rear to all fours. ~0.5s. */
    public static final int DROP_TICKS = 10;
    /** Duration of the dissolve fade at the end of the charge. ~1.2s. */
    public static final int DISSOLVE_TICKS = 24;
    /** Age at which the charge begins (after rise, howl and drop). */
    public static final int CHARGE_START = 62;

    /** Ticks before the same mob may be hit again by this one charge. */
    private static final int HIT_COOLDOWN = 10;

    private static final float DEFAULT_SIZE = 6f;
    private static final float DEFAULT_DAMAGE = 40f;
    private static final int DEFAULT_CHARGE = 70;
    private static final double DEFAULT_SPEED = 1.1;
    /** Player search radius when the hound has no explicit owner. */
    private static final double OWNER_RADIUS = 16.0;

    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(HellHoundEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(HellHoundEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(HellHoundEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(HellHoundEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> DIR = SynchedEntityData.defineId(HellHoundEntity.class, EntityDataSerializers.VECTOR3);

    @Nullable
    private LivingEntity owner;
    private float damage = DEFAULT_DAMAGE;
    private double speed = DEFAULT_SPEED;
    private boolean speedSet;
    /** Restored from a save: discarded on the next tick. */
    private boolean orphaned;
    /** Last hit age per struck UUID, for the cooldown on repeat contact. */
    private final Map<UUID, Integer> hits = new HashMap<>();

    public HellHoundEntity(EntityType<? extends HellHoundEntity> type, Level level) {
        super(type, level);
        // Motion comes only from setPos in tick(), so physics and gravity are turned off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a hound in front of {@code owner}, facing their look direction, and starts the charge. */
    public static HellHoundEntity summon(LivingEntity owner, float size, float damage, int chargeTicks, double speed) {
        Level level = owner.level();
        HellHoundEntity hound = new HellHoundEntity(NightmareEntityTypes.HELL_HOUND.get(), level);

        // Horizontal aim from the caster's look, flattened so the hound stays level.
        Vec3 look = owner.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves almost no horizontal component, so the hound falls
        // back to +Z.
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : dir.normalize();

        // Rise a little ahead of the caster so it doesn't clip into them.
        Vec3 at = owner.position().add(dir.scale(size * 0.9));

        hound.owner = owner;
        hound.damage = damage;
        hound.speed = speed;
        hound.speedSet = true;
        hound.entityData.set(OWNER_ID, owner.getId());
        hound.entityData.set(BORN, (int) level.getGameTime());
        // Keeps at least 10 charge ticks and a size of at least 1, matching the floors in
        // readAdditionalSaveData.
        hound.entityData.set(CHARGE, Math.max(10, chargeTicks));
        hound.entityData.set(SIZE, Math.max(1f, size));
        hound.entityData.set(DIR, new Vector3f((float) dir.x, 0f, (float) dir.z));
        // Settled on the ground.
        hound.setPos(at.x, hound.groundAt(at, size), at.z);

        level.addFreshEntity(hound);
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.4f, 0.6f);
        return hound;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // -1 means no owner and no birth tick yet.
        builder.define(OWNER_ID, -1);
        builder.define(BORN, -1);
        builder.define(CHARGE, DEFAULT_CHARGE);
        builder.define(SIZE, DEFAULT_SIZE);
        builder.define(DIR, new Vector3f(0f, 0f, 1f));
    }

    public float size() {
        return this.entityData.get(SIZE);
    }

    public int chargeTicks() {
        return this.entityData.get(CHARGE);
    }

    public Vec3 dir() {
        Vector3f v = this.entityData.get(DIR);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Float age in ticks — the synced spawn time plus the renderer's {@code ageInTicks} partial,
     * so the pose interpolates smoothly between server ticks.
     */
    public float age(float partial) {
        int born = this.entityData.get(BORN);
        // With no birth tick the age is just the partial, so the pose holds at its start. The game
        // time is cast to int both here and where BORN is stamped.
        return born < 0 ? partial : (this.level().getGameTime() - born + partial);
    }

    /**
     * The lifecycle as {@code [0,1]} drives for the model: it rises, rears up and howls, drops to
     * all fours and runs, then dissolves.
     *
     * @param age   elapsed ticks (float, partial-interpolated)
     * @param charge the {@link #CHARGE} duration, to time the dissolve
     */
    public static Pose pose(float age, int charge) {
        // Rise surges up fast and settles — eased so it lands quick, not linear.
        float rise = easeOut(Mth.clamp(age / RISE_TICKS, 0f, 1f));
        // Stay on the hind legs through the howl, then drop to all fours to charge.
        float dropStart = RISE_TICKS + HOWL_TICKS;
        // Stays fully reared until age 52, then drops linearly to all fours by 62, which is
        // CHARGE_START.
        float rear = age < dropStart ? 1f : 1f - Mth.clamp((age - dropStart) / DROP_TICKS, 0f, 1f);
        // With the default charge of 70, the charge runs from age 62 to 132 and the dissolve from
        // 132 to 156, the age at which tick() discards the hound.
        float chargeEnd = CHARGE_START + charge;
        float dissolve = Mth.clamp((age - chargeEnd) / (float) DISSOLVE_TICKS, 0f, 1f);
        // Run ramps in just before the charge starts, then gives way partly to the dissolve.
        float run = Mth.clamp((age - CHARGE_START + 4f) / 8f, 0f, 1f) * (1f - 0.6f * dissolve);
        float jaw;
        if (age < RISE_TICKS) {
            jaw = 0.3f * rise;
        } else if (age < dropStart) {
            jaw = 0.85f + 0.1f * Mth.sin(age * 0.6f);
        } else {
            jaw = 0.35f + 0.45f * Math.max(0f, Mth.sin(age * 0.35f));
        }
        // Fades in over the first 8 ticks.
        float alpha = Mth.clamp(age / 8f, 0f, 1f);
        // Fully "summoned" through the rise, fading out by the end of the howl.
        float summon = age < RISE_TICKS ? 1f : 1f - Mth.clamp((age - RISE_TICKS) / (float) HOWL_TICKS, 0f, 1f);
        return new Pose(rise, rear, run, jaw, alpha, dissolve, summon);
    }

    private static float easeOut(float t) {
        // Cubic ease-out: t = 0.5 gives 0.875.
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Drives for the model: how far through each beat the hound is. */
    public record Pose(float rise, float rear, float run, float jaw, float alpha, float dissolve, float summon) {
    }

    @Override
    public void tick() {
        super.tick();

        if (!(level() instanceof ServerLevel level)) {
            return; // client: movement is synced and model time comes from ageInTicks
        }
        // Checked before awaken so a reloaded hound never restarts, howls or plays the spawn
        // sound.
        if (orphaned) {
            discard(); // restored from a save
            return;
        }
        // Hounds made by summon() know their birth tick; one placed any other way starts here.
        if (this.entityData.get(BORN) < 0) {
            awaken(level);
        }

        float age = age(0f);
        int charge = chargeTicks();
        float size = size();
        int end = CHARGE_START + charge + DISSOLVE_TICKS;
        if (age >= end) {
            discard();
            return;
        }

        // Staged sounds: a howl and growl at the end of the rise, and a roar as the charge starts —
        // each keyed once by integer tick.
        int whole = (int) age;
        // On the server age(0f) is a whole number that rises by one each tick, so each sound fires
        // exactly once.
        if (whole == RISE_TICKS) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOLF_HOWL,
                    SoundSource.HOSTILE, 4f, 0.45f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 2f, 0.6f);
        }
        if (whole == CHARGE_START) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 3f, 0.5f);
        }

        if (age < CHARGE_START) {
            return; // rising and howling in place
        }

        // Uses the same formula as pose(), so the damage stops on the same tick the visual
        // dissolve starts.
        float dissolve = Mth.clamp((age - CHARGE_START - charge) / (float) DISSOLVE_TICKS, 0f, 1f);
        Vec3 dir = dir();
        // It decelerates as it breaks apart.
        double step = speed * (1.0 - dissolve);
        Vec3 next = position().add(dir.scale(step));
        double ground = groundAt(next, size);
        // Closes 35% of the gap to the ground each tick, so steps and drops are eased rather than
        // snapped to.
        setPos(next.x, Mth.lerp(0.35, getY(), ground), next.z);

        // Heavy footfalls through the charge.
        if (whole % 7 == 0) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_STEP,
                    SoundSource.HOSTILE, 2.5f, 0.55f);
        }

        // Maul only until the dissolve begins.
        if (dissolve <= 0f) {
            maul(level, dir, size, whole);
        }
    }

    /**
     * Starts a hound placed without {@link #summon}: resolves an owner from nearby players, derives
     * the charge direction from the owner's facing (or its own yaw), and stamps {@link #BORN} now.
     */
    private void awaken(ServerLevel level) {
        float size = size();

        if (owner == null) {
            owner = level.getNearestPlayer(this, OWNER_RADIUS);
        }
        Vec3 dir;
        if (owner != null) {
            Vec3 look = owner.getLookAngle();
            dir = new Vec3(look.x, 0.0, look.z);
            this.entityData.set(OWNER_ID, owner.getId());
        } else {
            dir = Vec3.directionFromRotation(0, getYRot());
            dir = new Vec3(dir.x, 0.0, dir.z);
        }
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : dir.normalize();

        if (!speedSet) {
            // Scales with body size but never drops below 0.6 of the default: size 12 gives 2.2,
            // and size 3 gives 0.66, not 0.55.
            speed = DEFAULT_SPEED * Math.max(0.6, size / DEFAULT_SIZE);
            speedSet = true;
        }
        this.entityData.set(DIR, new Vector3f((float) dir.x, 0f, (float) dir.z));
        this.entityData.set(BORN, (int) level.getGameTime());
        setPos(getX(), groundAt(position(), size), getZ());
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 1.4f, 0.6f);
    }

    /**
     * Deals {@link #damage} to anything caught in the box over and ahead of the body, and throws
     * each hit clear with a forward, sideways and upward shove. Each mob is hit at most once per
     * {@link #HIT_COOLDOWN} ticks of this charge.
     */
    private void maul(ServerLevel level, Vec3 dir, float size, int age) {
        // The hit box sits over the body, pushed forward along the charge so it reaches ahead.
        Vec3 center = position().add(dir.scale(size * 0.6)).add(0.0, size * 0.7, 0.0);
        // With size 6 the box centre sits 3.6 ahead and 4.2 up, and the box spans 11.4 by 9.6 by
        // 11.4.
        AABB box = new AABB(center, center).inflate(size * 0.95, size * 0.8, size * 0.95);

        Vec3 side = new Vec3(-dir.z, 0.0, dir.x); // horizontal, perpendicular to the charge
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isSpectator() && targetable(e));
        for (LivingEntity target : hit) {
            // Keyed by UUID with integer ages. With a 10-tick cooldown, a mob first hit at age 70
            // can be hit again from age 80.
            Integer last = hits.get(target.getUUID());
            if (last != null && age - last < HIT_COOLDOWN) {
                continue;
            }
            hits.put(target.getUUID(), age);

            // Clearing the timer lets the per-hound cooldown below, rather than the target's own
            // invulnerability frames, limit repeat hits.
            target.invulnerableTime = 0; // let repeated raking land even in iframes
            target.hurt(source(), damage);

            // Brush them clear: forward with the charge, out the side they were standing on, and up.
            Vec3 away = target.position().subtract(position());
            // Zero when the target stands exactly on the charge line, so it gets no sideways push.
            double lateral = Math.signum(away.dot(side));
            Vec3 push = dir.scale(1.4).add(side.scale(lateral * 0.8)).add(0.0, 0.7, 0.0);
            target.setDeltaMovement(target.getDeltaMovement().add(push));
            // Marks the velocity change so it reaches the client.
            target.hurtMarked = true;
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1.2f, 0.6f);
        }
    }

    /** Never ram the caster or anyone allied with them; with no caster, everything is a target. */
    private boolean targetable(LivingEntity target) {
        LivingEntity master = owner;
        if (master == null) {
            return true;
        }
        // Alliance is checked in both directions, so either side declaring it is enough to spare
        // the target.
        return target != master && !target.isAlliedTo(master) && !master.isAlliedTo(target);
    }

    /** Attributes the hits to the caster when there is one. */
    private DamageSource source() {
        // indirectMagic credits the caster for the hit, with the hound as the direct cause.
        return owner != null
                ? damageSources().indirectMagic(this, owner)
                : damageSources().magic();
    }

    /**
     * The ground height under {@code at}, from a raycast against colliders running from
     * {@code size} above to twice {@code size} below. Falls back to {@code at.y} on a miss.
     */
    private double groundAt(Vec3 at, float size) {
        Vec3 from = new Vec3(at.x, at.y + size, at.z);
        // For size 6 the ray runs from 6 above to 12 below the point.
        Vec3 to = new Vec3(at.x, at.y - size * 2.0, at.z);
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? at.y : hit.getLocation().y;
    }

    /** Client helper: the synced owner entity, if it is loaded. */
    @Nullable
    public LivingEntity ownerClient() {
        return level().getEntity(this.entityData.get(OWNER_ID)) instanceof LivingEntity e ? e : null;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is already squared. For size 6 the hound renders out to 288 blocks.
        double reach = size() * 48.0;
        return distance < reach * reach;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Every saved hound carries "Live", so it is always dropped on reload; only tags without
        // it, such as spawn NBT, configure a fresh hound below.
        if (tag.getBoolean("Live")) {
            orphaned = true; // saved hound: discard on first tick, nothing more to parse
            return;
        }
        if (tag.contains("Size")) {
            this.entityData.set(SIZE, Mth.clamp(tag.getFloat("Size"), 1f, 30f));
        }
        if (tag.contains("Damage")) {
            damage = Math.max(0f, tag.getFloat("Damage"));
        }
        if (tag.contains("Charge")) {
            this.entityData.set(CHARGE, Mth.clamp(tag.getInt("Charge"), 10, 400));
        }
        if (tag.contains("Speed")) {
            speed = Math.max(0.0, tag.getDouble("Speed"));
            speedSet = true;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Marks the save so a reloaded hound is discarded on its first tick.
        tag.putBoolean("Live", true);
    }
}
