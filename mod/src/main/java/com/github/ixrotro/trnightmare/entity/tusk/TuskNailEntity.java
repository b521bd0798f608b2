/*
 * A server-driven projectile for the Tusk skill. fire builds a nail with its owner, damage, hit
 * widening and lifetime, then spawns it. Each tick, the server traces the step to the next
 * position against blocks and widened entity hitboxes. An entity hit runs strike, which hurts the
 * target, rewards the owner through the skill and removes the nail; a block hit or an expired
 * lifetime just removes it. The spin and wormhole flags are synced to clients and choose the
 * effects and the damage type.
 */
package com.github.ixrotro.trnightmare.entity.tusk;

import com.github.ixrotro.trnightmare.ability.skill.unique.TuskSkill;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A flying Tusk nail. Travels in a straight line, ignores gravity, steps its path every
 * tick and resolves hits against whatever it crosses.
 */
public class TuskNailEntity extends Projectile {

    /**
     * These synced flags reach clients; the damage, widen and life fields below stay on the
     * server.
     */
    private static final EntityDataAccessor<Boolean> SPIN =
            SynchedEntityData.defineId(TuskNailEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> WORMHOLE =
            SynchedEntityData.defineId(TuskNailEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set by fire. life defaults to 40 ticks for nails built any other way. widen enlarges both
     * the entity search box and the per-entity hit margin.
     */
    private float damage;
    private double widen;
    private int life = 40;

    public TuskNailEntity(EntityType<? extends TuskNailEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a nail travelling along {@code velocity}. */
    public static void fire(LivingEntity shooter, Vec3 origin, Vec3 velocity, float damage, boolean spin,
                            boolean wormhole, double widen, int life) {
        TuskNailEntity nail = new TuskNailEntity(NightmareEntityTypes.TUSK_NAIL.get(), shooter.level());
        nail.setOwner(shooter);
        nail.damage = damage;
        // The clamps stop a negative widen from shrinking the hit margin and keep the lifetime at
        // one tick or more.
        nail.widen = Math.max(0.0, widen);
        nail.life = Math.max(1, life);
        nail.entityData.set(SPIN, spin);
        nail.entityData.set(WORMHOLE, wormhole);
        nail.setPos(origin.x, origin.y, origin.z);
        nail.setDeltaMovement(velocity);
        shooter.level().addFreshEntity(nail);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SPIN, false);
        builder.define(WORMHOLE, false);
    }

    public boolean spinShot() {
        return this.entityData.get(SPIN);
    }

    public boolean wormhole() {
        return this.entityData.get(WORMHOLE);
    }

    @Override
    public void tick() {
        super.tick();

        Vec3 from = this.position();
        Vec3 motion = this.getDeltaMovement();
        Vec3 to = from.add(motion);

        if (this.level() instanceof ServerLevel server) {
            // tickCount is advanced in super.tick. With life 40, the nail is removed on the tick
            // where tickCount reaches 41, before any hit test.
            if (this.tickCount > this.life) {
                this.discard();
                return;
            }

            BlockHitResult blockHit = server.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // The entity search is cut off at the block hit, so a nail cannot strike an entity
            // behind a wall.
            Vec3 end = blockHit.getType() == HitResult.Type.MISS ? to : blockHit.getLocation();

            // Candidates come from the swept box grown by 1 + widen on every side, and each
            // candidate's hitbox is inflated by 0.3 + widen. With widen 0.5, that gives a search
            // margin of 1.5 and a hit margin of 0.8.
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(server, this, from, end,
                    this.getBoundingBox().expandTowards(motion).inflate(1.0 + this.widen), this::canHitEntity,
                    (float) (0.3 + this.widen));
            // Entity hits take priority over the block, since the search already stopped at the
            // block.
            if (hit != null) {
                strike(server, hit.getEntity(), hit.getLocation());
                return;
            }
            if (blockHit.getType() != HitResult.Type.MISS) {
                Vec3 at = blockHit.getLocation();
                server.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 4, 0.05, 0.05, 0.05, 0.15);
                server.playSound(null, at.x, at.y, at.z, SoundEvents.ARROW_HIT, SoundSource.PLAYERS, 0.5F, 1.8F);
                this.discard();
                return;
            }
        }

        // Clients run no hit checks and simply advance by the motion; the server reaches this line
        // only when nothing was hit.
        this.setPos(to.x, to.y, to.z);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Only living entities other than Tusk stands, never the owner or their vehicle mates.
        if (!(target instanceof LivingEntity) || target instanceof TuskStandEntity) return false;
        Entity owner = this.getOwner();
        if (owner != null && (target == owner || target.isPassengerOfSameVehicle(owner))) return false;
        return super.canHitEntity(target);
    }

    private void strike(ServerLevel server, Entity target, Vec3 at) {
        LivingEntity owner = this.getOwner() instanceof LivingEntity living ? living : null;
        // Clearing invulnerableTime lets closely spaced nails each deal damage instead of being
        // absorbed by the target's post-hit immunity window.
        target.invulnerableTime = 0;
        boolean struck = target.hurt(source(server, owner), this.damage);
        // The reward and effects follow only when hurt reports that the damage landed; the nail is
        // discarded either way.
        if (struck) {
            if (owner != null) {
                TuskSkill.reward(owner, spinShot());
            }
            server.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, spinShot() ? 14 : 5, 0.1, 0.1, 0.1, 0.3);
            server.playSound(null, at.x, at.y, at.z,
                    spinShot() ? SoundEvents.TRIDENT_HIT : SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS,
                    spinShot() ? 0.9F : 0.35F, spinShot() ? 1.1F : 1.9F);
        }
        this.discard();
    }

    private DamageSource source(ServerLevel server, @Nullable LivingEntity owner) {
        // Wormhole nails use a custom damage type taken from the registry, with the nail as the
        // direct entity and the owner as the cause. Other nails use the vanilla thrown source.
        if (wormhole()) {
            return new DamageSource(server.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(NightmareDamageTypes.TUSK_WORMHOLE), this, owner);
        }
        return server.damageSources().thrown(this, owner);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Nails are never written out with the world, so reloading leaves no stray nails.
        return false;
    }

    // Rendered up to 96 blocks away.
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        return dist < 96.0 * 96.0;
    }

}
