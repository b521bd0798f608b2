/*
 * Runs a gravity core through a life cycle that the server picks on each tick from synced tick
 * stamps. form spawns a held core at the owner's palm, and the skill must keep calling keepAlive
 * or the core is discarded. launch stores the flight and field parameters and stamps LAUNCHED_AT,
 * and tick then calls fly until IMPACT_AT is stamped. After that, the ticks since impact select
 * the crushing field, then the collapse pull, then a single supernova tick, then a linger before
 * discard. Clients get only the synced data for rendering, while the owner reference, the launch
 * parameters and the debris list live on the server.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Gravity collapse core. While held it follows the owner's palm; once launched it flies
 * until it hits a block, an entity or its range, then holds a crushing field that rips up
 * debris, collapses inward pulling everything nearby, and finally detonates in a supernova.
 */
public class GravityCollapseEntity extends Entity {

    /** Ticks the core lingers after the supernova before it is discarded. */
    public static final int NOVA_TICKS = 80;
    /** How long after the last keep-alive a held core survives. */
    private static final int KEEP_ALIVE_TICKS = 6;
    /** Hard cap on the debris blocks one launch may spawn. */
    private static final int MAX_DEBRIS = 140;
    /** Debris blocks ripped per server tick. */
    private static final int DEBRIS_PER_TICK = 4;
    /**
     * Upper bound on the horizontal radius in which debris is ripped; when the gravity radius is
     * smaller, that radius is used instead.
     */
    private static final double DEBRIS_REACH = 40.0;
    /** Supernova crater as a fraction of the gravity radius. */
    private static final double CRATER_SCALE = 0.3;
    /** Hard ceiling on the supernova crater radius. */
    private static final double MAX_CRATER = 22.0;
    /**
     * Multiplier on the gravity radius that gives the collapse pull reach, so a radius of 12 pulls
     * from as far as 18 blocks.
     */
    private static final double PULL_REACH = 1.5;

    /**
     * Entity id of the owner, synced so clients can resolve it through getOwnerClient; -1 means no
     * owner.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /**
     * Current held charge, kept at least 1 by keepAlive; getCoreRadius scales with it.
     */
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MAX_CHARGE =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /**
     * LAUNCHED_AT and IMPACT_AT hold tickCount stamps, and -1 means the event has not happened,
     * which is why isLaunched and hasImpacted test for >= 0.
     */
    private static final EntityDataAccessor<Integer> LAUNCHED_AT =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> IMPACT_AT =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    /**
     * Unit flight direction, normalized in launch so that speed is measured in blocks per tick.
     */
    private static final EntityDataAccessor<Vector3f> DIR =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.FLOAT);
    /**
     * FIELD_TICKS and COLLAPSE_TICKS are the phase lengths after impact; launch clamps both to at
     * least 1, so the collapse progress division never divides by zero.
     */
    private static final EntityDataAccessor<Integer> FIELD_TICKS =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLLAPSE_TICKS =
            SynchedEntityData.defineId(GravityCollapseEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side owner reference, which clients never get. A core that was not made through form
     * has none, so tick discards it while it is held.
     */
    @Nullable private LivingEntity owner;
    @Nullable private Supplier<DamageSource> damageSource; // null while only held, set at launch
    private float damage;
    private boolean hitsAllies;
    private double speed, range, crushForce, collapsePull; // launch params, server-only
    private Vec3 launchPos = Vec3.ZERO;
    /**
     * tickCount at the last keepAlive; it starts at 0, which gives a fresh core KEEP_ALIVE_TICKS
     * ticks of grace.
     */
    private int lastKeepAlive;
    @Nullable private ManasSkillInstance instance; // server-only; needed for block grief
    private final List<FallingBlockEntity> debris = new ArrayList<>(); // server-only, this core's debris
    /**
     * Counts every block ripped during this core's life and is never decremented, unlike debris,
     * which shrinks as blocks are swallowed; it enforces MAX_DEBRIS.
     */
    private int debrisSpawned;
    @Nullable private BiConsumer<LivingEntity, Float> hitter; // optional damage route

    /**
     * The core moves only through setPos, so collisions and gravity are turned off, and noCulling
     * keeps it rendered even when its small box is off screen.
     */
    public GravityCollapseEntity(EntityType<? extends GravityCollapseEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /** Server-only: forms a fresh core (held). */
    public static GravityCollapseEntity form(Level level, LivingEntity owner, int maxCharge) {
        // Owner, id, charge cap and palm position are all set before addFreshEntity, so the core
        // enters the world already placed and with its owner synced; maxCharge is clamped to at
        // least 1.
        GravityCollapseEntity core = new GravityCollapseEntity(NightmareEntityTypes.GRAVITY_COLLAPSE.get(), level);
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
        // Defaults that clients see until form and launch overwrite them.
        builder.define(OWNER_ID, -1);
        builder.define(CHARGE, 1);
        builder.define(MAX_CHARGE, 8);
        builder.define(LAUNCHED_AT, -1);
        builder.define(IMPACT_AT, -1);
        builder.define(DIR, new Vector3f(0, 0, 1));
        builder.define(RADIUS, 12.0F);
        builder.define(FIELD_TICKS, 40);
        builder.define(COLLAPSE_TICKS, 20);
    }

    /* ---------------------------------------------------------------- */
    /* Held tuning (server)                                              */
    /* ---------------------------------------------------------------- */

    public void keepAlive(int charge) {
        // Must be called at least every KEEP_ALIVE_TICKS ticks while held: with a last call at
        // tick 20, the core survives through tick 26 and is discarded at tick 27.
        this.lastKeepAlive = this.tickCount;
        this.entityData.set(CHARGE, Math.max(1, charge));
    }

    /** Routes supernova damage through the given hitter instead of a plain hurt. */
    public void hitWith(@Nullable BiConsumer<LivingEntity, Float> hitter) {
        this.hitter = hitter;
    }

    /**
     * Server-only: fires the core along the given direction with the given flight,
     * field, collapse and damage parameters.
     */
    public void launch(Vec3 direction, double speed, double range, float damage, float radius,
                       int fieldTicks, int collapseTicks, double crushForce, double collapsePull,
                       boolean hitsAllies, ManasSkillInstance instance, Supplier<DamageSource> damageSource) {
        // Normalizing makes speed the distance covered per tick, whatever the length of the given
        // vector.
        Vec3 dir = direction.normalize();
        this.instance = instance;
        this.speed = speed;
        this.range = range;
        this.damage = damage;
        this.crushForce = crushForce;
        this.collapsePull = collapsePull;
        this.hitsAllies = hitsAllies;
        this.damageSource = damageSource;
        // Range is measured in a straight line from this palm position at the moment of launch.
        this.launchPos = this.position();
        entityData.set(DIR, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        entityData.set(RADIUS, radius);
        entityData.set(FIELD_TICKS, Math.max(1, fieldTicks));
        entityData.set(COLLAPSE_TICKS, Math.max(1, collapseTicks));
        // Stamping LAUNCHED_AT is what flips isLaunched, so the next tick leaves the held branch
        // and begins flying.
        entityData.set(LAUNCHED_AT, this.tickCount);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.5F, 0.3F);
    }

    /* ---------------------------------------------------------------- */
    /* Synced getters                                                    */
    /* ---------------------------------------------------------------- */

    @Nullable public LivingEntity getOwnerClient() {
        // Resolves the synced id in whichever level this runs in, and returns null for -1, for an
        // entity that is not loaded, or for one that is not living.
        Entity e = level().getEntity(entityData.get(OWNER_ID));
        return e instanceof LivingEntity le ? le : null;
    }
    public int getCharge() { return entityData.get(CHARGE); }
    public int getMaxCharge() { return entityData.get(MAX_CHARGE); }
    public boolean isLaunched() { return entityData.get(LAUNCHED_AT) >= 0; }
    public int getLaunchedAt() { return entityData.get(LAUNCHED_AT); }
    public boolean hasImpacted() { return entityData.get(IMPACT_AT) >= 0; }
    public int getImpactAt() { return entityData.get(IMPACT_AT); }
    public Vec3 getDir() { Vector3f v = entityData.get(DIR); return new Vec3(v.x, v.y, v.z); }
    public float getRadius() { return entityData.get(RADIUS); }
    public int getFieldTicks() { return entityData.get(FIELD_TICKS); }
    public int getCollapseTicks() { return entityData.get(COLLAPSE_TICKS); }
    /**
     * Grows linearly with charge: charge 1 gives 0.24 and charge 8 gives 0.66.
     */
    public float getCoreRadius() { return 0.18F + 0.06F * getCharge(); }

    /* ---------------------------------------------------------------- */
    /* Tick                                                              */
    /* ---------------------------------------------------------------- */

    @Override
    public void tick() {
        super.tick();
        // All behaviour is server-side; clients only run the base tick and read the synced data.
        if (!(level() instanceof ServerLevel level)) return;

        if (!isLaunched()) {
            // A held core dies when its owner is gone or dead, or when keepAlive has stopped
            // arriving.
            if (owner == null || !owner.isAlive() || tickCount - lastKeepAlive > KEEP_ALIVE_TICKS) {
                discard();
                return;
            }
            Vec3 palm = DeathStreakEntity.palmPosition(owner, 1.0F);
            setPos(palm.x, palm.y, palm.z);
            // The ambient hum plays once every 10 ticks while the core is held.
            if (tickCount % 10 == 0) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.RESPAWN_ANCHOR_AMBIENT,
                        SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            return;
        }

        if (!hasImpacted()) { fly(level); return; }

        // With field 40 and collapse 20, a since below 40 is the field, 40 to 59 is the collapse,
        // 60 is the supernova, and the core is discarded from 141 on.
        int since = tickCount - getImpactAt();
        int field = getFieldTicks();
        int collapse = getCollapseTicks();
        if (since < field) {
            crush(level);        // hold everything down
            ripDebris(level);    // rip up a few debris blocks
            steerDebris(false);  // hold them orbiting the singularity
            if (since % 8 == 0) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                        SoundSource.PLAYERS, 3.0F, 0.4F);
            }
        } else if (since < field + collapse) {
            // Progress rises by 1/collapse each tick and never reaches 1, for example from 0 up to
            // 0.95 with a collapse of 20.
            pull(level, (float) (since - field) / collapse); // core caves in, tighter each tick
            // New debris is ripped only during the first half of the collapse, for example its
            // first 10 of 20 ticks.
            if (since - field < collapse / 2) ripDebris(level);
            steerDebris(true);   // fold the debris into the vortex
            // This is the first collapse tick, so the collapse sound plays exactly once.
            if (since == field) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.ELYTRA_FLYING,
                        SoundSource.PLAYERS, 4.0F, 0.5F);
            }
        } else if (since == field + collapse) {
            // since equals this value on exactly one tick, so the supernova fires exactly once.
            supernova(level);
        } else if (since > field + collapse + NOVA_TICKS) {
            discard();
        }
    }

    /**
     * Advances the core one step along DIR and shortens the step at the first block or living
     * entity on the path; once an impact or the range is reached, it stamps IMPACT_AT.
     */
    private void fly(ServerLevel level) {
        Vec3 pos = position();
        Vec3 next = pos.add(getDir().scale(speed));
        boolean impact = false;

        BlockHitResult clip = level.clip(new ClipContext(pos, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Cutting next back to the block hit keeps the entity test below from reaching past the
        // wall.
        if (clip.getType() != HitResult.Type.MISS) { next = clip.getLocation(); impact = true; }

        double reach = getCoreRadius() + 0.3;
        Vec3 seg = next.subtract(pos);
        // The floor keeps the projection from dividing by zero when the step has no length.
        double lenSq = Math.max(1.0E-6, seg.lengthSqr());
        // Unlike caught, this query applies no ally or creative filter, so any living non-owner
        // that is not a spectator stops the core.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos, next).inflate(reach + 1.0),
                e -> e != owner && e.isAlive() && !e.isSpectator())) {
            Vec3 c = target.getBoundingBox().getCenter();
            // Projects the target's center onto the step and clamps it to the ends: for a step of
            // length 2 and a center 1.5 along it, k is 0.75.
            double k = Mth.clamp(c.subtract(pos).dot(seg) / lenSq, 0.0, 1.0);
            // At charge 1, reach is 0.54; for a target 0.6 wide and 1.8 tall, the allowance adds
            // 0.3 + 0.54, which gives a hit within 1.38 blocks of the path.
            if (pos.add(seg.scale(k)).distanceTo(c) <= reach + target.getBbWidth() * 0.5 + target.getBbHeight() * 0.3) {
                next = pos.add(seg.scale(k)); // stop where it struck; the field does the crushing
                // The first entity that qualifies, in the order the query returns, stops the core.
                impact = true; break;
            }
        }

        setPos(next.x, next.y, next.z);
        // Both a hit and exhausted range stamp the impact, so the field forms wherever the core
        // comes to rest.
        if (impact || next.distanceTo(launchPos) >= range) {
            entityData.set(IMPACT_AT, this.tickCount);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 3.0F, 0.3F);
        }
    }

    /* ---------------------------------------------------------------- */
    /* Crush / pull / debris / supernova                                 */
    /* ---------------------------------------------------------------- */

    private List<LivingEntity> caught(ServerLevel level, double radius) {
        // A box query followed by an exact spherical test on box centers; it excludes the owner,
        // the dead, spectators, creative players, and the owner's allies unless hitsAllies is set
        // or there is no owner.
        Vec3 center = position();
        return level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> e != owner && e.isAlive() && !e.isSpectator()
                        && !(e instanceof Player p && p.isCreative())
                        && (hitsAllies || owner == null || !e.isAlliedTo(owner))
                        && e.getBoundingBox().getCenter().distanceTo(center) <= radius);
    }

    /** Crush: hold everything down inside the field; nothing climbs out until the collapse. */
    private void crush(ServerLevel level) {
        Vec3 center = position();
        double radius = getRadius();
        for (LivingEntity target : caught(level, radius)) {
            Vec3 v = target.getDeltaMovement();
            Vec3 inward = new Vec3(center.x - target.getX(), 0, center.z - target.getZ());
            double flat = inward.length();
            // A horizontal creep toward the center that fades to zero at the edge: with radius 12
            // and a target 6 away, it is 0.03 per tick. Inside 0.5 there is no creep, which avoids
            // dividing by a tiny flat.
            Vec3 creep = flat > 0.5 ? inward.scale(0.06 * (1.0 - Math.min(1.0, flat / radius)) / flat) : Vec3.ZERO;
            // Keeps 20% of horizontal momentum and forces the vertical speed to be at least
            // crushForce downward.
            target.setDeltaMovement(v.x * 0.2 + creep.x, Math.min(v.y, -crushForce), v.z * 0.2 + creep.z);
            // Slowness at amplifier 6 for 5 ticks, renewed every field tick, with no particles or
            // icon.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 6, false, false));
            // Resetting fallDistance stops the forced downward speed from building up fall damage.
            target.fallDistance = 0F;
            ground(target);
            // Flags the new velocity so it is sent to the client; players especially would
            // otherwise ignore it.
            sync(target);
        }
    }

    /** Anything the hole can pull in - mobs, players, projectiles, dropped items/xp. */
    private boolean pullable(Entity e) {
        // Filters for the collapse pull, which also takes projectiles, items and experience;
        // debris and other cores are left alone.
        if (e == owner || e == this || !e.isAlive() || e.isSpectator()) return false;
        if (e instanceof FallingBlockEntity || e instanceof GravityCollapseEntity) return false;
        if (e instanceof Player p && p.isCreative()) return false;
        if (e instanceof LivingEntity le) return hitsAllies || owner == null || !le.isAlliedTo(owner);
        // Projectiles are spared only when the owner fired them, and not even then if hitsAllies
        // is set.
        if (e instanceof Projectile pr) return hitsAllies || owner == null || pr.getOwner() != owner;
        // Of the remaining kinds, only dropped items and experience orbs are pulled.
        return e instanceof ItemEntity || e instanceof ExperienceOrb;
    }

    /**
     * Collapse pull. Strength grows with the collapse progress and falls off with distance,
     * capped so nothing overshoots the center; a tangential swirl fades out as the collapse
     * completes. Projectiles inside the horizon are swallowed.
     */
    private void pull(ServerLevel level, float progress) {
        Vec3 center = position();
        double reach = getRadius() * PULL_REACH;
        // The horizon is at least 1.5, growing to 1.66 at charge 8.
        double horizon = Math.max(1.5, getCoreRadius() + 1.0);
        // Strength ramps from collapsePull at the start toward four times that as progress nears
        // 1.
        double strength = collapsePull * (1.0 + progress * 3.0);

        for (Entity e : level.getEntities(this, getBoundingBox().inflate(reach), this::pullable)) {
            Vec3 to = center.subtract(e.getBoundingBox().getCenter());
            double dist = to.length();
            // The query box is a cube, so entities in its corners beyond the reach sphere are
            // skipped.
            if (dist > reach) continue;

            if (dist <= horizon) {
                if (e instanceof Projectile) { e.discard(); continue; } // into the horizon
                // Velocity of half the offset closes half of the remaining gap each tick.
                e.setDeltaMovement(to.scale(0.5));                      // grip: drag toward the center
            } else {
                Vec3 dir = to.scale(1.0 / dist);
                double falloff = 1.0 - dist / reach;
                // The second term caps speed so nothing passes the center. With reach 18, horizon
                // 1.5, dist 9, collapsePull 0.2 and progress 0.5: strength 0.5, falloff 0.5, speed
                // min(0.459, 4.125) = 0.459.
                double speed = Math.min(strength * (0.35 + 0.65 * falloff) * (1.0 + dist * 0.04),
                        (dist - horizon * 0.5) * 0.5);
                Vec3 swirl = new Vec3(-dir.z, 0, dir.x);
                // The swirl is perpendicular in the horizontal plane and is dropped when the pull
                // is almost vertical; it fades to nothing as progress nears 1.
                swirl = swirl.lengthSqr() < 1.0E-4 ? Vec3.ZERO : swirl.normalize().scale(speed * 0.5 * (1.0 - progress));
                e.setDeltaMovement(dir.scale(speed).add(swirl));
            }

            if (e instanceof LivingEntity le) {
                le.fallDistance = 0F;
                ground(le);
            }
            // Both flags make the server send the changed velocity to clients.
            e.hurtMarked = true;
            e.hasImpulse = true;
        }
    }

    /** Forces non-creative players out of flight and elytra gliding. */
    private static void ground(LivingEntity target) {
        // Creative players keep their flight, which matches the creative exclusion in caught and
        // pullable.
        if (target instanceof Player p && !p.isCreative()) {
            if (p.getAbilities().flying) { p.getAbilities().flying = false; p.onUpdateAbilities(); }
            if (p.isFallFlying()) p.stopFallFlying();
        }
    }

    /* ---------------- debris ---------------- */

    /**
     * Throttled rip: turns a few random surface blocks per tick into floating falling
     * blocks through the grief pipeline. No drops. Capped per launch.
     */
    private void ripDebris(ServerLevel level) {
        // Nothing is ripped without a skill instance from launch, once the launch cap is reached,
        // or when TrueDragonGrief.allowed refuses this level.
        if (instance == null || debrisSpawned >= MAX_DEBRIS || !TrueDragonGrief.allowed(level)) return;
        double reach = Math.min(getRadius(), DEBRIS_REACH);
        int scan = (int) Math.min(reach, 24);
        int ripped = 0;
        // At most 12 tries per tick for up to DEBRIS_PER_TICK blocks, so at 4 per tick the cap of
        // 140 takes at least 35 ticks.
        for (int attempt = 0; attempt < 12 && ripped < DEBRIS_PER_TICK && debrisSpawned < MAX_DEBRIS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Taking the square root spreads the samples evenly over the disc instead of bunching
            // them at the center.
            double d = reach * Math.sqrt(random.nextDouble());
            BlockPos top = TrueDragonGrief.surface(level,
                    Mth.floor(getX() + Math.cos(angle) * d), Mth.floor(getZ() + Math.sin(angle) * d),
                    Mth.floor(getY()), scan, scan);
            if (top == null) continue;
            BlockState state = level.getBlockState(top);
            // Only solid full blocks are ripped; fluids and partial shapes are skipped.
            if (!state.getFluidState().isEmpty() || !state.isCollisionShapeFullBlock(level, top)) continue;
            int before = debris.size();
            TrueDragonGrief.now(level, owner, instance, top, 1.0F, (ctx, pos, s, power) -> {
                // If ctx.claim refuses this position, the callback spawns nothing and the attempt
                // does not count.
                if (!ctx.claim(pos)) return;
                FallingBlockEntity block = FallingBlockEntity.fall(level, pos, s);
                // Debris floats with no collision, gravity or drops, and starts with an upward
                // drift of 0.25 to 0.45.
                block.noPhysics = true;
                block.setNoGravity(true);
                block.dropItem = false;
                block.disableDrop();
                block.setDeltaMovement(0, 0.25 + random.nextDouble() * 0.2, 0);
                block.hurtMarked = true;
                debris.add(block);
                ctx.claimed(pos);
            });
            // Success is measured by whether the callback grew the list, since the grief call may
            // never run it.
            if (debris.size() > before) { ripped++; debrisSpawned++; }
        }
    }

    /** Hold the ripped debris orbiting the singularity, then fold it in. */
    private void steerDebris(boolean collapsing) {
        // Does nothing when the list is empty, and prunes removed blocks from the list as it goes.
        if (debris.isEmpty()) return;
        Vec3 center = position();
        double eat = getCoreRadius() + 0.9;
        Iterator<FallingBlockEntity> it = debris.iterator();
        while (it.hasNext()) {
            FallingBlockEntity block = it.next();
            if (block.isRemoved()) { it.remove(); continue; }
            // Aims from each block's mid-height, half a block above its position.
            Vec3 to = center.subtract(block.position().add(0, 0.5, 0));
            double dist = to.length();
            // A block inside the core radius plus 0.9 is discarded.
            if (dist < eat) { block.discard(); it.remove(); continue; } // swallowed by the core
            Vec3 dir = to.scale(1.0 / dist);
            Vec3 swirl = new Vec3(-dir.z, 0, dir.x);
            swirl = swirl.lengthSqr() < 1.0E-4 ? Vec3.ZERO : swirl.normalize();
            // Holding at distance 10 gives inward min(1.5, 0.12) = 0.12 plus a swirl of 0.30 and a
            // 0.05 lift; collapsing with collapsePull 0.2 gives inward min(5, 1.2) = 1.2 plus a
            // swirl of 0.15.
            Vec3 v = collapsing
                    ? dir.scale(Math.min(dist * 0.5, 0.6 + collapsePull * 3.0)).add(swirl.scale(0.15))
                    : dir.scale(Math.min(dist * 0.15, 0.12)).add(swirl.scale(0.30)).add(0, 0.05, 0);
            block.setDeltaMovement(v);
            block.hurtMarked = true;
            block.hasImpulse = true;
        }
    }

    /**
     * Discards the debris still alive, then empties the list, so this core tracks no blocks
     * afterward.
     */
    private void clearDebris() {
        for (FallingBlockEntity block : debris) if (!block.isRemoved()) block.discard();
        debris.clear();
    }

    /** Supernova crater: a sphere scarred by {@link #scar}. */
    private void crater(ServerLevel level) {
        if (instance == null || !TrueDragonGrief.allowed(level)) return;
        // Radius 12 gives a crater of 3.6 and radius 80 is capped at 22; any gravity radius below
        // 5 gives under 1.5 and carves nothing.
        double radius = Math.min(getRadius() * CRATER_SCALE, MAX_CRATER);
        if (radius < 1.5) return;
        TrueDragonGrief.job(level, owner, instance, GravityCollapseEntity::scar)
                .sphere(position(), radius).submit();
    }

    /** Crater rules: strong power or fragile blocks are destroyed; sand becomes tinted
     *  glass; earth turns randomly into blackstone, obsidian, crying obsidian or magma;
     *  water, ice and snow blocks are destroyed. */
    private static void scar(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, float power) {
        if (state.isAir()) return;
        // Where power exceeds 0.18, every non-air block is destroyed; the material rules below
        // apply only beyond that.
        if (power > 0.18F) { ctx.destroy(pos); return; }
        if (TrueDragonGrief.isFragile(state)) { ctx.destroy(pos); return; }
        if (state.is(BlockTags.SAND)) {
            ctx.set(pos, Blocks.TINTED_GLASS.defaultBlockState());           // scar the sand
        } else if (TrueDragonGrief.isEarth(state)) {
            // The rolls split 6% crying obsidian, 10% obsidian, 44% blackstone, 15% magma and 25%
            // left unchanged.
            double roll = ctx.random.nextDouble();                 // mostly blackstone with rare seams
            if (roll < 0.06) ctx.set(pos, Blocks.CRYING_OBSIDIAN.defaultBlockState());
            else if (roll < 0.16) ctx.set(pos, Blocks.OBSIDIAN.defaultBlockState());
            else if (roll < 0.60) ctx.set(pos, Blocks.BLACKSTONE.defaultBlockState());
            else if (roll < 0.75) ctx.set(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
        } else if (state.is(Blocks.WATER) || state.is(Blocks.ICE) || state.is(Blocks.SNOW_BLOCK)) {
            ctx.destroy(pos);
        }
    }

    /**
     * Supernova: clears the debris, carves the crater and damages everything caught
     * in the gravity radius.
     */
    private void supernova(ServerLevel level) {
        // Debris is cleared first so no floating blocks survive the blast, then the crater is
        // carved, then damage is dealt.
        clearDebris();
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 8.0F, 0.4F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 8.0F, 0.5F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 6.0F, 0.6F);
        crater(level);
        // With no damage source given, the supernova still carves its crater but hurts no one.
        if (damageSource == null) return;
        for (LivingEntity target : caught(level, getRadius())) {
            if (hitter != null) {
                // The hitter path receives the raw damage and skips the invulnerability reset
                // below.
                hitter.accept(target, damage);
            } else {
                // Resetting invulnerableTime lets the blast land even on a target hurt moments
                // ago.
                target.invulnerableTime = 0;
                target.hurt(damageSource.get(), damage);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Whatever removes the core, such as discard at end of life or loss of the owner, takes
        // its debris with it.
        clearDebris(); // debris can't outlive the core
        super.remove(reason);
    }

    /**
     * Flags the velocity set by crush to be sent to the client.
     */
    private static void sync(LivingEntity target) {
        target.hurtMarked = true;
        if (target instanceof ServerPlayer sp) sp.hurtMarked = true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders from up to 512 blocks away, compared as a squared distance.
        return distance < 512.0 * 512.0;
    }

    @Override
    public boolean isPickable() { return false; }

    /**
     * The core is never written to disk, so a reload drops it; the save hooks below therefore
     * store nothing.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
