package com.github.ixrotro.trnightmare.entity.disaster;

import com.github.ixrotro.trnightmare.config.ability.skill.DisasterConfig;
import com.github.ixrotro.trnightmare.registry.entity.DisasterEntityRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A bead of {@code water_elemental} magic. Only one bead may exist per caster at a time (a second
 * cast disperses the first). Spawning plays a bubble-column charge ({@link #CONDENSE_TICKS}); the
 * bead hovers just ahead of the caster and, while the caster keeps holding, then moves toward the
 * point they are looking at, {@linkplain DisasterConfig#condenseHitInterval per-entity-throttled}
 * striking everything it touches with {@code water_elemental} indirect damage.
 */
public class CondensedBeadEntity extends Entity {

    /** Stage-1 charge duration (ticks): it sits ahead of the caster bubbling/forming. */
    public static final int CONDENSE_TICKS = 12;

    /** Disperse burst duration (ticks): expand-and-collapse before the bead is gone. */
    public static final int BURST_TICKS = 14;

    /** Ticks the bead survives without a {@link #hold()} refresh before dispersing. */
    private static final int RELEASE_GRACE = 4;

    // active beads, keyed by caster UUID
    private static final Map<UUID, CondensedBeadEntity> ACTIVE = new HashMap<>();

    /**
     * The owner is synced by network entity id, so clients can resolve it. -1 means no owner.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(CondensedBeadEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(CondensedBeadEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BURST =
            SynchedEntityData.defineId(CondensedBeadEntity.class, EntityDataSerializers.INT);

    @Nullable
    private LivingEntity owner;
    private long lastHeld;
    /** Last-strike game tick per target UUID, for {@link DisasterConfig#condenseHitInterval} throttling. */
    private final Map<UUID, Long> struck = new HashMap<>();

    public CondensedBeadEntity(EntityType<? extends CondensedBeadEntity> type, Level level) {
        super(type, level);
        // Position is set directly each tick, so collision and gravity are switched off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawn a bead for {@code caster}, dispersing any existing one first (one bead per caster). */
    public static CondensedBeadEntity condense(LivingEntity caster) {
        CondensedBeadEntity bead = new CondensedBeadEntity(
                DisasterEntityRegistration.CONDENSED_BEAD.get(), caster.level());
        bead.owner = caster;
        bead.lastHeld = caster.level().getGameTime();
        bead.entityData.set(OWNER_ID, caster.getId());
        // The spawn tick is synced as an int so that both client and server can work out the age.
        // Born at 1000 and read at 1012, the age is 12, which equals CONDENSE_TICKS, so the bead
        // is empowered.
        bead.entityData.set(BORN, (int) caster.level().getGameTime());
        Vec3 at = bead.restPoint(caster);
        bead.setPos(at.x, at.y, at.z);
        // The new bead is put in the map before the old one disperses. The old bead's removal only
        // clears the entry while it still maps to itself, so the new entry survives.
        CondensedBeadEntity old = ACTIVE.put(caster.getUUID(), bead);
        if (old != null && old != bead) {
            old.disperse();
        }
        caster.level().addFreshEntity(bead);
        caster.level().playSound(null, at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                SoundSource.PLAYERS, 1.0F, 1.4F);
        return bead;
    }

    /** The caster's live bead, or {@code null}; evicts dead refs so a new {@link #condense} is allowed. */
    @Nullable
    public static CondensedBeadEntity active(LivingEntity caster) {
        CondensedBeadEntity bead = ACTIVE.get(caster.getUUID());
        // A removed or dispersing bead counts as gone, which frees the slot for a new condense.
        if (bead == null || bead.isRemoved() || bead.dispersing()) {
            ACTIVE.remove(caster.getUUID());
            return null;
        }
        return bead;
    }

    /** Disperse the caster's bead, if any. */
    public static void release(LivingEntity caster) {
        CondensedBeadEntity bead = ACTIVE.remove(caster.getUUID());
        if (bead != null) {
            bead.disperse();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(BORN, 0);
        // -1 means not dispersing; any value of 0 or more is the tick the burst began.
        builder.define(BURST, -1);
    }

    /** Partial-tick age (ticks) since the bead was spawned. */
    public float age(float partialTick) {
        return level().getGameTime() - entityData.get(BORN) + partialTick;
    }

    public boolean dispersing() {
        return entityData.get(BURST) >= 0;
    }

    /** Partial-tick age since dispersal began (ticks), or {@code -1} while still stage 1 / stage 2. */
    public float sinceBurst(float partialTick) {
        return dispersing() ? level().getGameTime() - entityData.get(BURST) + partialTick : -1;
    }

    @Nullable
    public Entity ownerEntity() {
        return level().getEntity(entityData.get(OWNER_ID));
    }

    /** Refresh the hold timer so the bead keeps following the caster. */
    public void hold() {
        lastHeld = level().getGameTime();
    }

    /** Begin the stage-3 disperse burst, idempotent. */
    public void disperse() {
        // The map of active beads is kept only on the server. Returning while already dispersing
        // keeps the first burst start tick and plays the sound once.
        if (dispersing() || level().isClientSide()) {
            return;
        }
        entityData.set(BURST, (int) level().getGameTime());
        if (owner != null) {
            ACTIVE.remove(owner.getUUID(), this);
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_SPLASH,
                SoundSource.PLAYERS, 0.9F, 1.3F);
    }

    /** The bead's resting point during its short stage-1 charge: hovering just ahead of the caster's face. */
    private Vec3 restPoint(LivingEntity caster) {
        Vec3 look = caster.getLookAngle();
        return caster.getEyePosition().add(look.scale(1.4)).add(0.0, -0.25, 0.0);
    }

    /**
     * The stage-2+ target: the centre of a living enemy in the caster's crosshair, else the first
     * solid block the gaze meets within {@code range}, else the max range point. Block and range
     * points are offset slightly back toward the caster so the bead sits in front of them.
     */
    private Vec3 aimPoint(LivingEntity caster, double range) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        HitResult block = level().clip(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (block.getType() != HitResult.Type.MISS) {
            // The end is cut to the block hit, so the entity search below never reaches through
            // walls.
            end = block.getLocation();
        }
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity living && living.isAlive() && !e.isSpectator()
                        && !ally(caster, e),
                eye.distanceToSqr(end));
        if (hit != null) {
            Entity target = hit.getEntity();
            return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        }
        Vec3 back = end.subtract(eye);
        // When the end point equals the eye, normalize() has no direction to use, so the end is
        // returned as it is.
        return back.lengthSqr() < 1.0e-6 ? end : end.subtract(back.normalize().scale(0.4));
    }

    /** The caster's allies: itself, mutually-allied entities, and its own pets/summons (by owner UUID). */
    private static boolean ally(LivingEntity caster, Entity e) {
        return e == caster || e.isAlliedTo(caster) || caster.isAlliedTo(e)
                || (e instanceof OwnableEntity pet
                && caster.getUUID().equals(pet.getOwnerUUID()));
    }

    @Override
    public void tick() {
        super.tick();
        // Movement, striking and dispersal run only on the server. The client copy never has the
        // owner field set and reads only the synced values.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (dispersing()) {
            // sinceBurst must exceed BURST_TICKS, so the bead is discarded on the first tick after
            // the burst has run 14 ticks.
            if (sinceBurst(0) > BURST_TICKS) {
                discard();
            }
            return;
        }

        // Stage 1 or 2: follow the caster while the hold is refreshed; disperse otherwise.
        LivingEntity caster = owner;
        // A bead that a later condense replaced no longer matches the map entry and disperses
        // here. Without a hold() call, the bead disperses once more than RELEASE_GRACE ticks have
        // passed since the last one.
        if (caster == null || !caster.isAlive() || caster.isRemoved()
                || caster.level() != serverLevel || ACTIVE.get(caster.getUUID()) != this
                || serverLevel.getGameTime() - lastHeld > RELEASE_GRACE || caster.isOnFire()) {
            disperse();
            return;
        }

        DisasterConfig cfg = DisasterConfig.get();
        boolean empowered = age(0) >= CONDENSE_TICKS;

        // Stage-1 charge hovers just ahead; stage 2 moves toward the caster's aimed point,
        // stepping in a straight line without overshooting it.
        Vec3 target = empowered ? aimPoint(caster, cfg.condenseRange) : restPoint(caster);
        Vec3 toward = target.subtract(position());
        double distance = toward.length();
        // With a distance of 2.0 in stage 1, the step is 0.6. With a distance of 0.3, the step is
        // 0.3 and the bead arrives.
        double speed = empowered ? Math.min(distance, cfg.condenseSpeed) : Math.min(distance, 0.6);
        // Dividing by a distance near zero would give a non-finite step, so the bead stays put
        // instead. Speed is capped at the distance, so the last step lands exactly on the target.
        Vec3 step = distance < 1.0e-4 ? Vec3.ZERO : toward.scale(speed / distance);
        setDeltaMovement(step);
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);

        if (empowered) {
            strike(serverLevel, caster, cfg);
        }
    }

    /** Apply {@link DisasterConfig#condenseDamage} from this bead to everything in its radius, throttled. */
    private void strike(ServerLevel level, LivingEntity caster, DisasterConfig cfg) {
        double r = cfg.condenseRadius;
        long now = level.getGameTime();
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(r),
                e -> e.isAlive() && !e.isSpectator() && !ally(caster, e));
        for (LivingEntity victim : targets) {
            if (victim instanceof Player player && player.getAbilities().instabuild) {
                continue;
            }
            // The first query inflates only the bead's box, which is a coarse filter. The bead's
            // position must also fall inside the target's own box inflated by the same radius.
            if (!victim.getBoundingBox().inflate(r).contains(position())) {
                continue; // the bead must be within the radius of the target's box
            }
            Long last = struck.get(victim.getUUID());
            // With an interval of 10, a target struck at tick 100 can next be struck at tick 110.
            if (last != null && now - last < cfg.condenseHitInterval) {
                continue;
            }
            struck.put(victim.getUUID(), now); // throttle whether or not the hit lands
            // Bypass vanilla i-frames; the hit interval above sets the cadence.
            victim.invulnerableTime = 0;
            if (victim.hurt(TensuraDamageTypes.getIndirectEntityDamageSource(level,
                    TensuraDamageTypes.WATER_ELEMENTAL, caster, this), (float) cfg.condenseDamage)) {
                // The fire is cleared only when the damage was applied.
                victim.clearFire();
                // Knock back with the bead's own motion.
                Vec3 push = getDeltaMovement();
                // The push uses the bead's horizontal motion scaled by 0.3 plus a fixed upward
                // 0.1. There is no push while the bead is at rest.
                if (push.lengthSqr() > 1.0e-4) {
                    victim.push(push.x * 0.3, 0.1, push.z * 0.3);
                }
                level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                        SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.8F, 1.2F);
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // The removal is conditional, so removing an old bead never evicts a newer bead from the
        // same caster.
        if (!level().isClientSide() && owner != null) {
            ACTIVE.remove(owner.getUUID(), this);
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // never persisted
    }

    @Override
    public boolean isPickable() {
        return false; // the bead is energy, not a target
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
