/*
 * A projectile without physics whose flight the server sweeps each tick. It clips the segment
 * against block colliders, then looks for a hittable entity along the clipped part, and an entity
 * hit wins over a block hit. On impact it damages everything in its blast radius with distance
 * falloff and applies any element effect. It then freezes and records the impact tick in synced
 * data. Clients render the lingering burst from that tick, and the server removes the bolt after
 * IMPACT_LIFE ticks. Colour, size and impact tick are synced, while caster, damage and element
 * exist only on the server and in the save data.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.feature.nation.NationDefenses;

import io.github.manasmods.tensura.ability.magic.Element;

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
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A visible, travelling bolt fired by a doll. Its path is ray-swept each tick; on impact it
 * deals area damage and, when it carries an element, that element's effect, then lingers
 * briefly as a visual.
 */
public class DollBoltEntity extends Entity {
    /** Ticks the impact burst stays before the bolt is removed. */
    public static final int IMPACT_LIFE = 22;
    /**
     * Lifetime of a travelling bolt, checked against tickCount on the server only. A bolt that has
     * not hit anything is discarded after it.
     */
    private static final int MAX_LIFE = 80;

    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(DollBoltEntity.class,
            EntityDataSerializers.INT);
    /** Entity tick count at impact; negative while the bolt is still travelling. */
    private static final EntityDataAccessor<Integer> IMPACT_TICK = SynchedEntityData.defineId(DollBoltEntity.class,
            EntityDataSerializers.INT);
    /** Size of the bolt; also used as its blast radius. */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(DollBoltEntity.class,
            EntityDataSerializers.FLOAT);

    /**
     * Resolved back to a construct on every tick. When it is unset or cannot be resolved, the
     * shooter is null and friendliness is no longer checked.
     */
    @Nullable private UUID caster;
    private float damage;
    /**
     * Element id passed to NationDefenses.elementById. The default is -1.
     */
    private int element = -1;

    public DollBoltEntity(EntityType<? extends DollBoltEntity> type, Level level) {
        super(type, level);
        // Without physics, all movement comes from the explicit setPos calls in tick rather than
        // from collision.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(COLOR, 0xB070FF);
        builder.define(IMPACT_TICK, -1);
        builder.define(SIZE, 1.0F);
    }

    /** Server-side setup before it joins the world. */
    public void setup(AbstractConstructEntity shooter, Vec3 origin, Vec3 velocity, float damage, float size,
                      int element, int color) {
        this.caster = shooter.getUUID();
        this.damage = damage;
        this.element = element;
        // The mask keeps only the low 24 bits, so any alpha or higher bits in the given colour are
        // dropped.
        this.entityData.set(COLOR, color & 0xFFFFFF);
        this.entityData.set(SIZE, size);
        // Only the starting position is set here. Each tick then advances the bolt by the stored
        // velocity.
        this.moveTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
        setDeltaMovement(velocity);
    }

    public int color() {
        return entityData.get(COLOR);
    }

    public float size() {
        return entityData.get(SIZE);
    }

    public boolean impacted() {
        return entityData.get(IMPACT_TICK) >= 0;
    }

    /** Ticks since impact including the partial frame; negative while still travelling. */
    public float impactAge(float partial) {
        int started = entityData.get(IMPACT_TICK);
        // For example, an impact at tick 30 read at tickCount 35 with partial 0.4 gives 5.4.
        return started < 0 ? -1.0F : tickCount - started + partial;
    }

    @Nullable
    private AbstractConstructEntity casterEntity(ServerLevel level) {
        return caster != null && level.getEntity(caster) instanceof AbstractConstructEntity construct
                ? construct : null;
    }

    @Override
    public void tick() {
        super.tick();
        // After impact the bolt only holds still. The server discards it once its age passes 22,
        // that is, 23 ticks after the impact tick.
        if (impacted()) {
            setDeltaMovement(Vec3.ZERO);
            if (!level().isClientSide() && impactAge(0.0F) > IMPACT_LIFE) {
                discard();
            }
            return;
        }

        Vec3 start = position();
        Vec3 motion = getDeltaMovement();
        Vec3 end = start.add(motion);
        // Clients never run hit detection. They move by the synced velocity and learn of the
        // impact through IMPACT_TICK.
        if (!(level() instanceof ServerLevel level)) {
            // Clients extrapolate the flight from the synced velocity.
            setPos(end);
            return;
        }
        if (tickCount > MAX_LIFE) {
            discard();
            return;
        }

        AbstractConstructEntity shooter = casterEntity(level);
        BlockHitResult blockHit = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The entity search ends at the block hit, so the bolt cannot strike entities behind a
        // wall.
        Vec3 reach = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
        // The search box is widened along the motion and by half a block, so entities anywhere on
        // the path are candidates. canHit then filters them.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, this, start, reach,
                getBoundingBox().expandTowards(motion).inflate(0.5D),
                entity -> canHit(shooter, entity));
        // An entity hit takes priority. A block hit applies only when no entity was found. With
        // neither, the bolt simply advances.
        if (entityHit != null) {
            impact(level, shooter, entityHit.getLocation(), entityHit.getEntity());
        } else if (blockHit.getType() != HitResult.Type.MISS) {
            impact(level, shooter, blockHit.getLocation(), null);
        } else {
            setPos(end);
        }
    }

    private boolean canHit(@Nullable AbstractConstructEntity shooter, Entity entity) {
        // Rules out non-living entities, dead or spectating ones, and the caster itself by UUID.
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()
                || living.getUUID().equals(caster)) {
            return false;
        }
        // When the shooter cannot be resolved, every remaining living entity counts as a valid
        // target.
        return shooter == null || !shooter.isFriendlyTo(living);
    }

    private void impact(ServerLevel level, @Nullable AbstractConstructEntity shooter, Vec3 at,
                        @Nullable Entity direct) {
        // The blast radius is the bolt's size, but never less than 0.5.
        double blast = Math.max(0.5D, size());
        Element kind = NationDefenses.elementById(element);
        DamageSource source = NationDefenses.elementSource(level, kind, this, shooter);
        // The query box is one block wider than the blast. Entities are then filtered precisely by
        // the distance from their bounding-box centre.
        for (Entity entity : level.getEntities(this, new AABB(at, at).inflate(blast + 1.0D),
                e -> canHit(shooter, e))) {
            double distance = entity.getBoundingBox().getCenter().distanceTo(at);
            // The directly hit entity is always damaged, even when its centre lies beyond the
            // blast, as with tall mobs.
            if (entity != direct && distance > blast) {
                continue;
            }
            // Others get 1 - d/(blast+0.5), clamped to between 0.3 and 1. With a blast of 2, d =
            // 1.5 gives 0.4, while d = 2 gives 0.2, raised to 0.3.
            float share = entity == direct ? 1.0F
                    : (float) Mth.clamp(1.0D - distance / (blast + 0.5D), 0.3D, 1.0D);
            entity.hurt(source, damage * share);
            // The element effect is only applied to targets that survived the damage, and only
            // when the element is identified. It is scaled by the same share.
            if (entity instanceof LivingEntity living && living.isAlive()
                    && kind != Element.UNIDENTIFIED) {
                NationDefenses.elementEffect(living, kind, share);
            }
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.NEUTRAL, 1.0F, 1.2F);
        // The bolt snaps to the impact point and stops. Setting IMPACT_TICK last switches it into
        // lingering mode from the next tick.
        setPos(at);
        setDeltaMovement(Vec3.ZERO);
        entityData.set(IMPACT_TICK, tickCount);
    }

    @Override public boolean isPickable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        return distanceSq < 96.0D * 96.0D;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // Missing tags fall back to the same defaults as defineSynchedData. A missing Damage tag
        // reads as 0.
        entityData.set(COLOR, compound.contains("Color") ? compound.getInt("Color") : 0xB070FF);
        entityData.set(SIZE, compound.contains("Size") ? compound.getFloat("Size") : 1.0F);
        this.caster = compound.hasUUID("Caster") ? compound.getUUID("Caster") : null;
        this.damage = compound.getFloat("Damage");
        this.element = compound.contains("Element") ? compound.getInt("Element") : -1;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putInt("Color", color());
        compound.putFloat("Size", size());
        if (caster != null) {
            compound.putUUID("Caster", caster);
        }
        compound.putFloat("Damage", damage);
        compound.putInt("Element", element);
    }
}
