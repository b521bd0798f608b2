/*
 * Server-side state machine for a charged gravity projectile whose phase is derived from synced
 * tick stamps rather than a stored enum. form spawns the core at the owner's palm, and the owner
 * must keep calling keepAlive or the held core is discarded. launch stores the flight parameters
 * and stamps LAUNCHED_AT, after which tick calls fly until a block, an entity or the range ends
 * the flight and stamps IMPACT_AT. From that stamp, tick counts elapsed ticks to run crush, then
 * pull, then supernova once, then discard. Charge, direction, radius and phase lengths are synced
 * for clients; damage, speed, forces and the owner reference are plain fields, and nothing is
 * saved.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A gravity singularity with several phases:
 *
 * <ol>
 *   <li><b>Held</b> — hovers in the owner's palm while charging, as long as the
 *       owner keeps it alive.</li>
 *   <li><b>Flight</b> — once launched it flies in a straight line until it hits
 *       a block or an entity, or reaches its range.</li>
 *   <li><b>Crush</b> — where it stops, everything within the radius is pressed
 *       down and slowed.</li>
 *   <li><b>Collapse + supernova</b> — everything nearby is pulled into orbit
 *       around the core, then a single blast damages everything in the radius.</li>
 * </ol>
 */
public class GravityCollapseEntity extends Entity {

    /** Ticks the entity lingers after the supernova before it is discarded. */
    public static final int NOVA_TICKS = 80;
    /** Hover-mode keep-alive grace in ticks. */
    private static final int KEEP_ALIVE_TICKS = 6;

    /**
     * Entity id of the owner, or -1 by default; clients resolve it through getOwnerClient because
     * the owner field itself is not synced.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /**
     * Current charge, floored at 1 by keepAlive; getCoreRadius scales with it.
     */
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MAX_CHARGE =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /** Launch tick (−1 while still held). */
    private static final EntityDataAccessor<Integer> LAUNCHED_AT =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /** Tick the flight impacted / ended (−1 in flight). */
    private static final EntityDataAccessor<Integer> IMPACT_AT =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /**
     * Unit flight direction written by launch; until then it points along +Z.
     */
    private static final EntityDataAccessor<Vector3f> DIR =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Crush and blast radius; the pull phase reaches 1.2 times this value.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Length of the crush phase in ticks, counted from the impact tick.
     */
    private static final EntityDataAccessor<Integer> FIELD_TICKS =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /**
     * Length of the pull phase in ticks, counted from the end of the crush phase.
     */
    private static final EntityDataAccessor<Integer> COLLAPSE_TICKS =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by form; a core built through the plain constructor has no owner and is discarded
     * on its first held server tick.
     */
    @Nullable private LivingEntity owner;
    /**
     * When null, the supernova still plays its sounds but damages nothing.
     */
    @Nullable private Supplier<DamageSource> damageSource;
    private float damage;
    private boolean hitsAllies;
    private double speed;
    private double range;
    private double crushForce;
    private double collapsePull;
    /**
     * Start of the flight; fly measures the range against this point, not against the distance
     * travelled.
     */
    private Vec3 launchPos = Vec3.ZERO;
    /** Last tick the caster refreshed the hover. */
    private int lastKeepAlive;

    /**
     * With physics and gravity off, the entity moves only through the setPos calls in tick and
     * fly.
     */
    public GravityCollapseEntity(EntityType<? extends GravityCollapseEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /**
     * Spawns the core at the owner's palm; lastKeepAlive starts at 0, so the caster has about
     * KEEP_ALIVE_TICKS ticks before the first keepAlive is due.
     */
    public static GravityCollapseEntity form(Level level, LivingEntity owner, int maxCharge) {
        GravityCollapseEntity core = new GravityCollapseEntity(NeoNightmareEntityTypes.GRAVITY_COLLAPSE.get(), level);
        core.owner = owner;
        core.entityData.set(OWNER_ID, owner.getId());
        core.entityData.set(MAX_CHARGE, Math.max(1, maxCharge));
        Vec3 palm = DeathStreakEntity.palmPosition(owner, 1.0F);
        core.setPos(palm.x, palm.y, palm.z);
        level.addFreshEntity(core);
        return core;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(CHARGE, 1);
        builder.define(MAX_CHARGE, 8);
        builder.define(LAUNCHED_AT, -1);
        builder.define(IMPACT_AT, -1);
        builder.define(DIR, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.define(RADIUS, 12.0F);
        builder.define(FIELD_TICKS, 40);
        builder.define(COLLAPSE_TICKS, 20);
    }

    /** Owner-side keep-alive while holding; also updates the charge. */
    public void keepAlive(int charge) {
        // Held mode discards the core once tickCount runs more than KEEP_ALIVE_TICKS past this
        // stamp.
        this.lastKeepAlive = this.tickCount;
        this.entityData.set(CHARGE, Math.max(1, charge));
    }

    /**
     * Launch: the core becomes the straight flyer.
     *
     * @param range        flight ends after this distance
     * @param speed        blocks/tick
     * @param radius       blast + crush radius
     * @param fieldTicks   crush-field duration before the collapse
     * @param collapseTicks collapse duration before the supernova
     * @param crushForce   downward smash velocity applied to affected entities
     * @param collapsePull inward pull velocity (during collapse)
     */
    public void launch(Vec3 direction, double speed, double range, float damage, float radius,
                       int fieldTicks, int collapseTicks, double crushForce, double collapsePull,
                       boolean hitsAllies, Supplier<DamageSource> damageSource) {
        // Normalized so speed alone sets the distance moved per tick.
        Vec3 dir = direction.normalize();
        this.speed = speed;
        this.range = range;
        this.damage = damage;
        this.crushForce = crushForce;
        this.collapsePull = collapsePull;
        this.hitsAllies = hitsAllies;
        this.damageSource = damageSource;
        // The palm position from the last held tick becomes the origin of the range check.
        this.launchPos = this.position();
        this.entityData.set(DIR, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        this.entityData.set(RADIUS, radius);
        this.entityData.set(FIELD_TICKS, Math.max(1, fieldTicks));
        this.entityData.set(COLLAPSE_TICKS, Math.max(1, collapseTicks));
        // A non-negative stamp moves tick into flight mode; from then on keepAlive is no longer
        // checked.
        this.entityData.set(LAUNCHED_AT, this.tickCount);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.5F, 0.3F);
    }

    @Nullable
    public LivingEntity getOwnerClient() {
        // Returns null when the id is -1, the entity is not loaded, or it is not living.
        Entity e = this.level().getEntity(this.entityData.get(OWNER_ID));
        return e instanceof LivingEntity living ? living : null;
    }

    public int getCharge() {
        return this.entityData.get(CHARGE);
    }

    public int getMaxCharge() {
        return this.entityData.get(MAX_CHARGE);
    }

    public boolean isLaunched() {
        return this.entityData.get(LAUNCHED_AT) >= 0;
    }

    public int getLaunchedAt() {
        return this.entityData.get(LAUNCHED_AT);
    }

    public boolean hasImpacted() {
        return this.entityData.get(IMPACT_AT) >= 0;
    }

    public int getImpactAt() {
        return this.entityData.get(IMPACT_AT);
    }

    public Vec3 getDir() {
        Vector3f v = this.entityData.get(DIR);
        return new Vec3(v.x, v.y, v.z);
    }

    public float getRadius() {
        return this.entityData.get(RADIUS);
    }

    public int getFieldTicks() {
        return this.entityData.get(FIELD_TICKS);
    }

    public int getCollapseTicks() {
        return this.entityData.get(COLLAPSE_TICKS);
    }

    /** The core radius — grows with the charge. */
    public float getCoreRadius() {
        // For example, charge 1 gives 0.24 and charge 8 gives 0.66; fly uses this radius for
        // entity contact.
        return 0.18F + 0.06F * this.getCharge();
    }

    @Override
    public void tick() {
        super.tick();
        // All phase logic runs on the server only; clients see the phases solely through the
        // synced data.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Held mode lasts until LAUNCHED_AT is stamped, and the owner must be alive and refreshing
        // the keep-alive.
        if (!this.isLaunched()) {
            // Held mode: hover in the palm, keep-alive driven
            if (this.owner == null || !this.owner.isAlive()
                    || this.tickCount - this.lastKeepAlive > KEEP_ALIVE_TICKS) {
                this.discard();
                return;
            }
            Vec3 palm = DeathStreakEntity.palmPosition(this.owner, 1.0F);
            this.setPos(palm.x, palm.y, palm.z);
            if (this.tickCount % 10 == 0) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.RESPAWN_ANCHOR_AMBIENT, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            return;
        }
        if (!this.hasImpacted()) {
            this.fly(level);
            return;
        }
        // With field 40 and collapse 20: crush while since is below 40, pull for 40 to 59,
        // supernova exactly at 60, idle afterwards, and discard once since exceeds 140.
        int since = this.tickCount - this.getImpactAt();
        int field = this.getFieldTicks();
        int collapse = this.getCollapseTicks();
        if (since < field) {
            this.crush(level);
            // Rumble plays every 8 ticks of the crush phase.
            if (since % 8 == 0) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 3.0F, 0.4F);
            }
        } else if (since < field + collapse) {
            this.pull(level);
            // The whoosh plays only on the first pull tick.
            if (since == field) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 4.0F, 0.5F);
            }
        } else if (since == field + collapse) {
            this.supernova(level);
        } else if (since > field + collapse + NOVA_TICKS) {
            this.discard();
        }
    }

    /** Flight: a straight line — block or entity contact ends it. */
    private void fly(ServerLevel level) {
        Vec3 pos = this.position();
        // Candidate end point for this tick, speed blocks along the synced direction.
        Vec3 next = pos.add(this.getDir().scale(this.speed));
        // Block collision ends the flight
        boolean impact = false;
        // Blocks are tested by collision shape with fluids ignored; on a hit, the end point is cut
        // back to the hit location.
        BlockHitResult clip = level.clip(new ClipContext(
                pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (clip.getType() != HitResult.Type.MISS) {
            next = clip.getLocation();
            impact = true;
        }
        // Mid-flight entity contact — the segment's closest point (no fast-flyer
        // tunneling between two ticks)
        double reach = this.getCoreRadius() + 0.3;
        Vec3 seg = next.subtract(pos);
        // The floor avoids division by zero when the core does not move during this tick.
        double lenSq = Math.max(1.0e-6, seg.lengthSqr());
        // The box covers the whole segment plus reach and a margin, so targets beside the path are
        // gathered; the owner is excluded.
        List<LivingEntity> grazed = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos, next).inflate(reach + 1.0),
                e -> e != this.owner && e.isAlive() && !e.isSpectator());
        for (LivingEntity target : grazed) {
            Vec3 c = target.getBoundingBox().getCenter();
            // Projects the target centre onto the segment, clamped to its ends; pos (0,0,0), next
            // (4,0,0) and centre (1,1,0) give k = 4/16 = 0.25, closest (1,0,0), distance 1.
            double k = Mth.clamp(c.subtract(pos).dot(seg) / lenSq, 0.0, 1.0);
            Vec3 closest = pos.add(seg.scale(k));
            // Tolerance is reach plus half the width plus 0.3 of the height; a 0.6 by 1.8 target
            // at charge 1 gets 0.54 + 0.3 + 0.54 = 1.38, so the distance of 1 above counts as a
            // hit.
            if (closest.distanceTo(c) <= reach + target.getBbWidth() * 0.5 + target.getBbHeight() * 0.3) {
                // The first matching target in list order stops the core, which is not necessarily
                // the nearest one.
                next = closest;
                impact = true;
                break;
            }
        }
        this.setPos(next.x, next.y, next.z);
        // Stamping IMPACT_AT ends the flight for good; from the next tick, tick runs the
        // post-impact phases at this spot.
        if (impact || next.distanceTo(this.launchPos) >= this.range) {
            this.entityData.set(IMPACT_AT, this.tickCount);
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0F, 0.3F);
        }
    }

    private List<LivingEntity> caught(ServerLevel level, double radius) {
        Vec3 center = this.position();
        // The box prefilter is followed by a spherical test on bounding-box centres; the owner,
        // spectators and creative players are skipped, and allies of the owner are skipped unless
        // hitsAllies is set or there is no owner.
        return level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(radius),
                e -> e != this.owner && e.isAlive() && !e.isSpectator()
                        && !(e instanceof Player p && p.isCreative())
                        && (this.hitsAllies || this.owner == null || !e.isAlliedTo(this.owner))
                        && e.getBoundingBox().getCenter().distanceTo(center) <= radius);
    }

    /** Crush: grind everything in the field down. */
    private void crush(ServerLevel level) {
        for (LivingEntity target : this.caught(level, this.getRadius())) {
            Vec3 v = target.getDeltaMovement();
            // Horizontal speed is cut to 20 percent and vertical speed becomes at least crushForce
            // downward, keeping any faster fall; the short slowness is reapplied each tick, so it
            // lasts only while the target stays in the field.
            target.setDeltaMovement(v.x * 0.2, Math.min(v.y, -this.crushForce), v.z * 0.2);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 6, false, false));
            // Resetting the fall distance keeps the forced descent from causing fall damage.
            target.fallDistance = 0.0F;
            sync(target);
        }
    }

    /** Collapse: gather everything in tight orbit around the core. */
    private void pull(ServerLevel level) {
        Vec3 center = this.position();
        // The wider radius catches targets that sit just outside the crush field.
        for (LivingEntity target : this.caught(level, this.getRadius() * 1.2)) {
            Vec3 to = center.subtract(target.position());
            double dist = to.length();
            // Targets within half a block are held still instead of being pushed past the centre.
            if (dist < 0.5) {
                target.setDeltaMovement(Vec3.ZERO);
            } else {
                // A horizontal vector perpendicular to the inward direction adds the orbiting
                // motion.
                Vec3 tangent = new Vec3(-to.z, 0.0, to.x).normalize().scale(this.collapsePull * 0.4);
                // Inward speed grows with distance but is capped at the distance itself; with
                // collapsePull 1.0 and dist 10 it is min(1.5, 10) = 1.5 inward plus 0.4 sideways.
                target.setDeltaMovement(to.normalize()
                        .scale(Math.min(this.collapsePull * (1.0 + dist * 0.05), dist))
                        .add(tangent));
            }
            target.fallDistance = 0.0F;
            sync(target);
        }
    }

    /** Supernova — one blast damaging everything in the radius. */
    private void supernova(ServerLevel level) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 8.0F, 0.4F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 8.0F, 0.5F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 6.0F, 0.6F);
        if (this.damageSource == null) {
            return;
        }
        for (LivingEntity target : this.caught(level, this.getRadius())) {
            // Clearing the hurt cooldown stops a recent hit from absorbing the blast.
            target.invulnerableTime = 0;
            target.hurt(this.damageSource.get(), this.damage);
        }
    }

    /**
     * Setting hurtMarked makes the server send the changed velocity to the client.
     */
    private static void sync(LivingEntity target) {
        target.hurtMarked = true;
        if (target instanceof ServerPlayer player) {
            player.hurtMarked = true;
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 512 blocks so the large effect stays visible from far away.
        return distance < 512.0 * 512.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The core is never written to disk, which is why both save methods are empty.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
