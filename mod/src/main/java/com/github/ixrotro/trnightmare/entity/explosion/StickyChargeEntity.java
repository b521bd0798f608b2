package com.github.ixrotro.trnightmare.entity.explosion;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.StickyChargeMagic;
import com.github.ixrotro.trnightmare.registry.entity.ExplosionMagicRegistration;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sticky charge: it flies under its own light gravity until it hits
 * a creature or a block, then clings to it. Once its lifetime runs out
 * it is handed to {@link StickyChargeMagic#fizzle}. Only what the
 * client needs to draw it is synced.
 */
public class StickyChargeEntity extends Entity {

    /** Sync states - in flight, stuck to a block, or stuck to a creature. */
    public static final int FLYING = 0;
    public static final int BLOCK = 1;
    public static final int CREATURE = 2;

    /** Remaining ticks over which the urgency climbs from 0 to 1. */
    private static final int URGENT_TICKS = 100;

    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(StickyChargeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(StickyChargeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.defineId(StickyChargeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(StickyChargeEntity.class, EntityDataSerializers.INT);

    /** The owner's UUID, used for server-side lookups. */
    @Nullable private UUID ownerId;
    /** A clinging creature, with where on it: horizontal offset
     *  (rotated by the creature's body) plus height above its feet. */
    @Nullable private LivingEntity host;
    private Vec3 hostOffset = Vec3.ZERO;
    /** The block a {@link #BLOCK} charge sits against. */
    @Nullable private BlockPos anchor;
    private long thrownAt;
    private float damage;
    private double gravity;

    public StickyChargeEntity(EntityType<? extends StickyChargeEntity> type, Level level) {
        super(type, level);
        // fly() moves the charge with setPos and applies its own gravity field, so the engine's
        // physics and gravity are switched off.
        this.noPhysics = true;
        setNoGravity(true);
    }

    /** Server-only: spawn a charge at {@code at} moving with
     *  {@code velocity}. */
    public static StickyChargeEntity launch(ServerLevel level, LivingEntity owner,
                                            Vec3 at, Vec3 velocity, float damage,
                                            int lifetime, double gravity) {
        StickyChargeEntity charge = new StickyChargeEntity(
                ExplosionMagicRegistration.STICKY_CHARGE.get(), level);
        charge.moveTo(at.x, at.y, at.z, owner.getYRot(), 0f);
        charge.setDeltaMovement(velocity);
        charge.ownerId = owner.getUUID();
        charge.thrownAt = level.getGameTime();
        charge.damage = damage;
        charge.gravity = gravity;
        charge.entityData.set(OWNER, owner.getId());
        charge.entityData.set(LIFETIME, lifetime);
        level.addFreshEntity(charge);
        return charge;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1); // entity id, -1 = none
        builder.define(STATE, FLYING);
        // -1 means no face; face() turns it into null.
        builder.define(FACE, -1);
        // Placeholder only; launch() overwrites it before the charge is added.
        builder.define(LIFETIME, 1200);
    }

    // ----- accessors ------------------------------------------------------

    @Nullable
    public UUID ownerId() {
        return ownerId;
    }

    @Nullable
    public LivingEntity owner() {
        if (level() instanceof ServerLevel server) {
            // The UUID is not synced, so only the server can look the owner up this way. A dead
            // owner counts as no owner.
            return ownerId != null && server.getEntity(ownerId) instanceof LivingEntity living
                    && living.isAlive() ? living : null;
        }
        // On the client the owner is found by its synced entity id.
        return level().getEntity(entityData.get(OWNER)) instanceof LivingEntity living
                ? living : null;
    }

    public long thrownAt() {
        return thrownAt;
    }

    public float damage() {
        return damage;
    }

    public int state() {
        return entityData.get(STATE);
    }

    /** The block face it clings to, or null. */
    @Nullable
    public Direction face() {
        int face = entityData.get(FACE);
        return face < 0 ? null : Direction.from3DDataValue(face);
    }

    /**
     * Pulse urgency 0..1 - zero until the last {@link #URGENT_TICKS}
     * ticks of its lifetime, then climbing.
     */
    public float urgency(float partialTick) {
        // With a lifetime of 1200 at tickCount 1150 and partialTick 0, left is 50 and urgency is
        // 0.5. More than 100 ticks left clamps to 0, and past the lifetime it clamps to 1.
        float left = entityData.get(LIFETIME) - (tickCount + partialTick);
        return Mth.clamp(1f - left / URGENT_TICKS, 0f, 1f);
    }

    // ----- flight ---------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Flight, sticking and expiry run only on the server. The client just draws the synced
        // position and state.
        if (!(level() instanceof ServerLevel level)) return;

        // This check comes before the state switch, so an expired charge fizzles whether it is
        // flying or stuck.
        if (tickCount > entityData.get(LIFETIME)) {
            StickyChargeMagic.fizzle(level, this);
            return;
        }
        switch (state()) {
            case BLOCK -> {
                // Once the anchor block turns to air, the charge falls free from where it sits.
                if (anchor == null || level.getBlockState(anchor).isAir()) loosen();
            }
            case CREATURE -> {
                // A dead host or one in another level drops the charge rather than dragging it
                // along.
                if (host == null || !host.isAlive() || host.level() != level) {
                    loosen();
                } else {
                    // Ride the host, turning with it.
                    Vec3 at = host.position().add(
                            hostOffset.yRot(-host.yBodyRot * Mth.DEG_TO_RAD));
                    setPos(at.x, at.y, at.z);
                }
            }
            default -> fly(level);
        }
    }

    /** The surface is gone - go back to flying from where it is. */
    private void loosen() {
        host = null;
        anchor = null;
        entityData.set(STATE, FLYING);
        entityData.set(FACE, -1);
        // It restarts from rest, so it falls under its own gravity only.
        setDeltaMovement(Vec3.ZERO);
    }

    private void fly(ServerLevel level) {
        Vec3 pos = position();
        Vec3 velocity = getDeltaMovement();
        Vec3 next = pos.add(velocity);

        BlockHitResult block = level.clip(new ClipContext(pos, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The creature search below ends at the block hit, so creatures behind a wall are never
        // struck.
        Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();

        // The swept box is grown by 0.4 to make creatures easier to hit. The owner, dead creatures
        // and spectators are skipped.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, this, pos, end,
                getBoundingBox().expandTowards(velocity).inflate(0.4),
                entity -> entity instanceof LivingEntity living && living.isAlive()
                        && !living.isSpectator() && !living.getUUID().equals(ownerId));
        // Since the segment stops at the block, any creature found lies in front of it and wins.
        if (hit != null && hit.getEntity() instanceof LivingEntity living) {
            stickTo(level, living, living.getBoundingBox().inflate(0.3).clip(pos, end).orElse(pos));
            return;
        }
        if (block.getType() != HitResult.Type.MISS) {
            stickTo(level, block);
            return;
        }

        setPos(next.x, next.y, next.z);
        // Light drag plus a constant fall.
        setDeltaMovement(velocity.scale(0.99).add(0, -gravity, 0));
        // A charge that falls out of the world is removed directly, without going through fizzle.
        if (getY() < level.getMinBuildHeight() - 16) discard();
    }

    private void stickTo(ServerLevel level, LivingEntity living, Vec3 at) {
        // Remember the contact relative to the creature - side of its
        // body and how high off the ground - so riding it stays simple
        // wherever, and whichever way, it moves.
        Vec3 center = living.getBoundingBox().getCenter();
        Vec3 surface = at.subtract(center);
        // Horizontal direction from the center, pushed out to just past
        // the body's half-width; falls back to the look direction, then
        // to +Z, when the hit is straight above or below the center.
        double half = living.getBbWidth() * 0.5 + 0.05;
        Vec3 flat = new Vec3(surface.x, 0, surface.z);
        // 1.0e-4 squared means a horizontal distance under 0.01 blocks.
        if (flat.lengthSqr() < 1.0e-4) {
            flat = living.getLookAngle().multiply(1, 0, 1);
        }
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, half)
                : flat.normalize().scale(half);
        // The height is kept between 25% and 85% of the body. A 1.8-tall creature gives 0.45 to
        // 1.53.
        double y = Mth.clamp(at.y - living.getY(),
                living.getBbHeight() * 0.25, living.getBbHeight() * 0.85);
        host = living;
        // The offset is stored rotated by +yBodyRot. tick() rotates it back by the current
        // -yBodyRot, so while the body has not turned it reproduces the world offset, and
        // afterwards it turns with the body.
        hostOffset = new Vec3(flat.x, y, flat.z)
                .yRot(living.yBodyRot * Mth.DEG_TO_RAD);
        entityData.set(STATE, CREATURE);
        entityData.set(FACE, -1);
        setDeltaMovement(Vec3.ZERO);
        Vec3 pos = living.position().add(hostOffset
                .yRot(-living.yBodyRot * Mth.DEG_TO_RAD));
        setPos(pos.x, pos.y, pos.z);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SLIME_BLOCK_PLACE,
                SoundSource.PLAYERS, 1f, 1.3f);
    }

    private void stickTo(ServerLevel level, BlockHitResult block) {
        Direction face = block.getDirection();
        // Pushed 0.12 out along the face normal, so it sits just off the surface.
        Vec3 at = block.getLocation().add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.12));
        anchor = block.getBlockPos();
        entityData.set(STATE, BLOCK);
        entityData.set(FACE, face.get3DDataValue());
        setDeltaMovement(Vec3.ZERO);
        setPos(at.x, at.y, at.z);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_BLOCK_PLACE,
                SoundSource.PLAYERS, 1f, 1.1f);
    }

    // ----- standard entity plumbing --------------------------------------

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // The charge cannot be damaged; every hit is refused.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }
}
