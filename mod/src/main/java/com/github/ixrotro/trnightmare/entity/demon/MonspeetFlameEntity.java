/*
 * Flame projectiles cast by a MonspeetEntity, in two kinds: a bolt that flies straight at a fixed
 * speed and a bird that speeds up and steers toward a tracked target. bolt and bird fill the
 * server-only fields through create and place the entity. Each tick the server sweeps the tick's
 * path for foes (owner::foe), then for blocks, then checks the flight limit, and whichever comes
 * first calls blast. blast writes the game time into the synced BLAST value, which switches
 * landed() on for both sides and freezes the entity until it is discarded. Clients use the synced
 * values and a ring of recent centers to draw the flight and its tail.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.registry.entity.MonspeetRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Monspeet's flame projectiles: straight-flying bolts and birds that steer toward a target. Detonates on
 *  a foe, a wall or at the end of its flight; the blast damages foes in a sphere around the impact and
 *  knocks them radially outward and up. */
public class MonspeetFlameEntity extends Projectile {
    /**
     * Kind codes kept in the synced KIND value; only BIRD steers, starts slow and gets the wider
     * hit margin and louder blast.
     */
    public static final int BOLT = 0, BIRD = 1;
    /** How long the blast lasts (in ticks) before this entity discards. */
    public static final int BLAST_TICKS = 16;
    public static final int BIRD_FORM_TICKS = 6;          // ticks before the bird starts steering
    /**
     * Capacity of the client trail buffer, so trail() returns at most 18 points.
     */
    public static final int TRAIL = 18;
    /**
     * Flight ticks allowed before a timed blast: the flight counter passes 40 on a bolt's 41st
     * server tick and then detonates at its center.
     */
    private static final int BOLT_LIFE = 40, BIRD_LIFE = 90;

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(MonspeetFlameEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at creation; age() measures from it.
     */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(MonspeetFlameEntity.class, EntityDataSerializers.INT);
    /**
     * Game time of detonation; the -100000 default marks "not yet landed", which landed() tests
     * for.
     */
    private static final EntityDataAccessor<Integer> BLAST = SynchedEntityData.defineId(MonspeetFlameEntity.class, EntityDataSerializers.INT);
    /**
     * Target's entity id, or -1 for none; it is looked up again each tick, so a dead or missing
     * target simply stops the steering.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(MonspeetFlameEntity.class, EntityDataSerializers.INT);
    /**
     * Blast radius, synced for rendering; create keeps it at 0.5 or more.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(MonspeetFlameEntity.class, EntityDataSerializers.FLOAT);

    /** Last TRAIL centers, newest first (client-side tail). */
    private final Vec3[] trail = new Vec3[TRAIL];
    /**
     * Number of valid trail slots: it grows by one per client tick up to TRAIL while flying and
     * shrinks by one per tick after landing.
     */
    private int trailCount;

    /**
     * Damage, speed and burnTicks are set only in create and are neither synced nor saved, so only
     * the server holds real values.
     */
    private double damage;
    private double speed;
    private int burnTicks;
    /**
     * Server ticks flown; it also limits the launch sound to the first tick.
     */
    private int flight;

    public MonspeetFlameEntity(EntityType<? extends MonspeetFlameEntity> type, Level level) {
        super(type, level);
        // Gravity and physics are off because tick moves the entity with setPos along its
        // velocity.
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    public static void bolt(MonspeetEntity owner, Vec3 from, Vec3 dir, @Nullable LivingEntity target,
                            double damage, double speed, double radius, int burn) {
        MonspeetFlameEntity flame = create(owner, BOLT, target, damage, speed, radius, burn);
        flame.place(from, dir.normalize().scale(speed));
        owner.level().addFreshEntity(flame);
    }

    /**
     * The bird launches at 0.45 and tickServer adds 0.08 per tick, capped at speed and never below
     * 0.3; with speed 1.2 it reaches full pace on its 10th tick (0.45 + 0.08 × 10 = 1.25, capped).
     */
    public static void bird(MonspeetEntity owner, Vec3 from, Vec3 dir, @Nullable LivingEntity target,
                            double damage, double speed, double radius, int burn) {
        MonspeetFlameEntity flame = create(owner, BIRD, target, damage, speed, radius, burn);
        flame.place(from, dir.normalize().scale(0.45)); // the bird starts slow and speeds up in flight
        owner.level().addFreshEntity(flame);
    }

    /**
     * The radius is clamped here, so a requested 0.2 becomes 0.5; BORN comes from the owner's
     * level clock, the same clock age() reads.
     */
    private static MonspeetFlameEntity create(MonspeetEntity owner, int kind, @Nullable LivingEntity target,
                                              double damage, double speed, double radius, int burn) {
        MonspeetFlameEntity flame = new MonspeetFlameEntity(MonspeetRegistration.MONSPEET_FLAME.get(), owner.level());
        flame.setOwner(owner);
        flame.damage = damage;
        flame.speed = speed;
        flame.burnTicks = burn;
        flame.entityData.set(KIND, kind);
        flame.entityData.set(BORN, (int) owner.level().getGameTime());
        flame.entityData.set(TARGET, target != null ? target.getId() : -1);
        flame.entityData.set(RADIUS, (float) Math.max(0.5, radius));
        return flame;
    }

    private void place(Vec3 center, Vec3 velocity) {
        // the position is the bottom of the box; the given point is its center
        this.setPos(center.x, center.y - this.getBbHeight() * 0.5, center.z);
        this.setDeltaMovement(velocity);
        face(velocity);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults hold until server values are set or synced: a bolt, no target, not landed,
        // radius 1.5.
        builder.define(KIND, BOLT);
        builder.define(BORN, 0);
        builder.define(BLAST, -100000);
        builder.define(TARGET, -1);
        builder.define(RADIUS, 1.5F);
    }

    public int kind() { return this.entityData.get(KIND); }
    public float radius() { return this.entityData.get(RADIUS); }
    /**
     * The partial tick lets renderers interpolate; the server passes 0 and truncates the result.
     */
    public float age(float partial) { return this.level().getGameTime() - this.entityData.get(BORN) + partial; }
    public boolean landed() { return this.entityData.get(BLAST) > -100000; }
    public float sinceBlast(float partial) { return this.level().getGameTime() - this.entityData.get(BLAST) + partial; }

    /** Unit vector of this entity's flight heading, from the encoded rotation. */
    public Vec3 heading() { return Vec3.directionFromRotation(this.getXRot(), this.getYRot()); }

    /** Center of the render sphere (position + half height). */
    public Vec3 center() { return this.position().add(0.0, this.getBbHeight() * 0.5, 0.0); }

    /**
     * Returns a new array of only the valid entries, newest first, so callers cannot change the
     * buffer.
     */
    public Vec3[] trail() { Vec3[] out = new Vec3[this.trailCount]; System.arraycopy(this.trail, 0, out, 0, this.trailCount); return out; }

    private void face(Vec3 dir) {
        // Near-zero vectors keep the previous rotation, which heading() then supplies as the
        // bird's fallback direction.
        if (dir.lengthSqr() < 1.0e-6) return;
        dir = dir.normalize();
        // A direction of (1,0,0) gives yaw -90 and pitch 0; rising motion gives a negative pitch,
        // matching Vec3.directionFromRotation in heading().
        this.setYRot((float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG));
        this.setXRot((float) (-Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * Mth.RAD_TO_DEG));
        // Copying into the previous-tick rotations stops interpolation from sweeping between old
        // and new headings.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            // client records the trail while flying and lets it shrink after landing
            if (!this.landed()) {
                // Shifts every point one slot older, dropping the oldest, before the new center
                // goes in front.
                System.arraycopy(this.trail, 0, this.trail, 1, TRAIL - 1);
                this.trail[0] = this.center();
                this.trailCount = Math.min(TRAIL, this.trailCount + 1);
            } else if (this.trailCount > 0) {
                this.trailCount--;
            }
        }

        // BLAST is synced, so both sides freeze here; a blast at time T is discarded once
        // sinceBlast exceeds 16, that is at T + 17.
        if (this.landed()) {
            this.setDeltaMovement(Vec3.ZERO);
            if (!this.level().isClientSide() && this.sinceBlast(0.0F) > BLAST_TICKS) this.discard();
            return;
        }
        // tickServer may detonate, so landed() is checked again below and a blasted flame stays at
        // its blast point.
        if (this.level() instanceof ServerLevel level) this.tickServer(level);
        // moved by hand, not by move()
        if (!this.landed()) {
            Vec3 v = this.getDeltaMovement();
            this.setPos(this.getX() + v.x, this.getY() + v.y, this.getZ() + v.z);
        }
    }

    private @Nullable MonspeetEntity caster() {
        return this.getOwner() instanceof MonspeetEntity monspeet && monspeet.isAlive() ? monspeet : null;
    }

    private void tickServer(ServerLevel level) {
        MonspeetEntity owner = this.caster();
        if (owner == null) {
            this.discard(); // caster gone: no new blasts
            return;
        }
        // Whole ticks since creation; this drives the bird's forming delay and its turn rate.
        int age = (int) this.age(0.0F);
        Vec3 v = this.getDeltaMovement();

        if (this.kind() == BIRD) {
            // bird: after forming, turns toward its living target, more sharply once older
            Entity found = this.entityData.get(TARGET) >= 0 ? level.getEntity(this.entityData.get(TARGET)) : null;
            LivingEntity target = found instanceof LivingEntity living && living.isAlive() ? living : null;
            // Falls back to the stored heading when velocity is near zero, so normalize is never
            // given a tiny vector.
            Vec3 dir = v.lengthSqr() < 1.0e-6 ? this.heading() : v.normalize();
            if (target != null && age >= BIRD_FORM_TICKS) {
                Vec3 want = target.getBoundingBox().getCenter().subtract(this.center());
                // Blends the heading 12% toward the target until age 16 and 22% after; a target
                // almost at the center is skipped.
                if (want.lengthSqr() > 1.0e-4) dir = dir.lerp(want.normalize(), age < 16 ? 0.12 : 0.22).normalize();
            }
            double pace = Math.min(this.speed, v.length() + 0.08); // accelerates up to its full speed
            v = dir.scale(Math.max(0.3, pace));
            this.setDeltaMovement(v);
            face(v);
        }

        // The swept segment runs from the center over one tick of velocity; the query box adds 1
        // block so inflated foe boxes near the ends are found.
        Vec3 from = this.center();
        Vec3 to = from.add(v);
        // hit the nearest foe whose inflated box this tick's segment cuts
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (Entity e : level.getEntities(this, new AABB(from, to).inflate(1.0), owner::foe)) {
            // birds get a wider hit margin than bolts
            AABB box = e.getBoundingBox().inflate(this.kind() == BIRD ? 0.8 : 0.5);
            // A foe already overlapping the start point is hit at once, ending the search.
            if (box.contains(from)) { hit = (LivingEntity) e; break; }
            // clip gives the entry point on the inflated box; the foe with the nearest entry wins.
            Optional<Vec3> clip = box.clip(from, to);
            if (clip.isPresent() && clip.get().distanceToSqr(from) < best) {
                best = clip.get().distanceToSqr(from);
                hit = (LivingEntity) e;
            }
        }
        if (hit != null) {
            // A foe hit detonates at that foe's box center and takes full damage directly.
            this.blast(level, owner, hit.getBoundingBox().getCenter(), hit);
            return;
        }
        // Entities are swept first, so a foe on this tick's segment is hit even if a block lies
        // nearer.
        BlockHitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (wall.getType() == HitResult.Type.BLOCK) {
            this.blast(level, owner, wall.getLocation(), null);
            return;
        }
        if (this.flight == 0) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    this.kind() == BIRD ? SoundEvents.ENDER_DRAGON_FLAP : SoundEvents.BLAZE_SHOOT,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
        }
        // The timed blast happens at the current center, not at the end of this tick's move.
        if (++this.flight > (this.kind() == BIRD ? BIRD_LIFE : BOLT_LIFE)) this.blast(level, owner, from, null);
    }

    /** Applies black burn for burnTicks, if any. */
    private void burn(LivingEntity victim, MonspeetEntity owner) {
        // A burnTicks of 0 or less applies nothing; the effect has amplifier 0 and is credited to
        // the owner.
        if (this.burnTicks > 0) {
            victim.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                    this.burnTicks, 0, false, true, true), owner);
        }
    }

    private void blast(ServerLevel level, MonspeetEntity owner, Vec3 at, @Nullable LivingEntity direct) {
        // Recorded first so the synced value flips landed() on for clients and the later discard
        // timer counts from now.
        this.entityData.set(BLAST, (int) level.getGameTime());
        this.setDeltaMovement(Vec3.ZERO);
        // Moves the entity so its center sits on the blast point.
        this.setPos(at.x, at.y - this.getBbHeight() * 0.5, at.z);
        DamageSource source =
                TensuraDamageTypes.getIndirectEntityDamageSource(
                        level, TensuraDamageTypes.DARKNESS_ELEMENTAL, this, owner);
        double radius = this.radius();
        if (direct != null) {
            // Clearing invulnerableTime lets the hit land even on a victim hurt moments ago.
            direct.invulnerableTime = 0;
            // Burn is applied only when hurt reports that the damage took effect.
            if (direct.hurt(source, (float) this.damage)) this.burn(direct, owner);
        }
        for (Entity e : level.getEntities(this, new AABB(at, at).inflate(radius), owner::foe)) {
            // Skips the direct victim so it is not damaged twice.
            if (e == direct) continue;
            LivingEntity victim = (LivingEntity) e;
            double dist = victim.getBoundingBox().getCenter().distanceTo(at);
            // Counts foes whose center lies within radius plus half their width; with radius 3 and
            // width 0.6 that is 3.3 blocks.
            if (dist > radius + victim.getBbWidth() * 0.5) continue;
            victim.invulnerableTime = 0;
            // linear falloff: half damage at the epicenter, a quarter at the rim
            if (victim.hurt(source, (float) (this.damage * 0.5 * (1.0 - 0.5 * Math.min(1.0, dist / radius))))) {
                this.burn(victim, owner);
                // knock back outward and up
                Vec3 away = victim.position().subtract(at);
                // A victim standing right at the blast point is pushed straight up instead.
                away = away.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : away.normalize();
                // Adds 0.6 outward plus 0.25 upward to the victim's current motion; hurtMarked has
                // the server send the new velocity to the client.
                victim.setDeltaMovement(victim.getDeltaMovement().add(away.scale(0.6)).add(0.0, 0.25, 0.0));
                victim.hurtMarked = true;
            }
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 2.0F, 0.5F);
        // Bird blasts sound louder than bolts.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, this.kind() == BIRD ? 1.6F : 1.0F, 0.8F);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // renders up to 128 blocks away
        return distance < 128.0 * 128.0;
    }

    @Override
    protected boolean canHitEntity(@NotNull Entity target) {
        // Returning false keeps the base Projectile collision from ever picking a target.
        return false; // hits are handled by the sweep in tickServer
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        // flames are not kept across a reload
        this.discard();
    }

    /**
     * Nothing is written, matching the discard on load.
     */
    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {}
}
