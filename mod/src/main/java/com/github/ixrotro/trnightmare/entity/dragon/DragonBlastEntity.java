/*
 * Fires a dragon's blast as a projectile that moves itself each tick in a straight line. It bursts
 * on the server when its move hits something or when it outlives its lifetime. shoot builds and
 * spawns the blast with its owner, level, look and damage. tick advances it and finds hits through
 * canHitEntity; burst then damages nearby non-friends, applies the owner's effect and knockback,
 * plays effects and discards the entity. The synced blast level sets speed, radius, knockback,
 * particles and sound.
 */
package com.github.ixrotro.trnightmare.entity.dragon;

import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A dragon's blast projectile: flies straight without gravity and bursts on impact or when its
 * lifetime runs out, damaging everything around the burst point except the owner's friends.
 * Speed and burst radius scale with the blast level.
 */
public class DragonBlastEntity extends Projectile {

    /**
     * Synced so clients can read blastLevel; it defaults to 1 until shoot sets it.
     */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(DragonBlastEntity.class, EntityDataSerializers.INT);
    /** The shooter's look at launch. */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(DragonBlastEntity.class, EntityDataSerializers.INT);

    /**
     * Counted in ticks; at level 1 (1.15 blocks per tick) the blast can travel about 138 blocks
     * before it bursts on its own.
     */
    private static final int MAX_LIFE = 120;

    /**
     * Used unless shoot overrides it; burst scales it by distance falloff.
     */
    private float damage = 8f;
    /**
     * Incremented before the lifetime check, so the lifetime burst happens on tick 121.
     */
    private int life;

    public DragonBlastEntity(EntityType<? extends DragonBlastEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /** Launch a blast along {@code dir} (normalized here) from {@code from} at blast level {@code level}. */
    public static DragonBlastEntity shoot(WildDragonEntity dragon, Vec3 from, Vec3 dir, int level,
                                          float damage) {
        DragonBlastEntity blast =
                new DragonBlastEntity(WildDragonRegistration.DRAGON_BLAST.get(), dragon.level());
        blast.setOwner(dragon);
        blast.entityData.set(LEVEL, level);
        blast.entityData.set(LOOK, dragon.look());
        blast.damage = damage;
        // Lowers the spawn point by half the box height so the box is centred vertically on from.
        blast.setPos(from.x, from.y - blast.getBbHeight() * 0.5, from.z);
        // Example: level 2 gives 0.9 + 0.5 = 1.4 blocks per tick.
        double speed = 0.9 + 0.25 * level;
        blast.setDeltaMovement(dir.normalize().scale(speed));
        ProjectileUtil.rotateTowardsMovement(blast, 1f);
        dragon.level().addFreshEntity(blast);
        return blast;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LEVEL, 1);
        builder.define(LOOK, 0);
    }

    public int blastLevel() {
        return this.entityData.get(LEVEL);
    }

    public int look() {
        return this.entityData.get(LOOK);
    }

    @Override
    public void tick() {
        super.tick();
        // The client only stops moving the blast here and waits for the server's discard to remove
        // it.
        if (++this.life > MAX_LIFE) {
            if (!this.level().isClientSide()) burst(this.position());
            return;
        }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // On the client a hit does not return, so the blast keeps moving until the server removes
        // it.
        if (hit.getType() != HitResult.Type.MISS && !this.level().isClientSide()) {
            burst(hit.getLocation());
            return;
        }
        Vec3 move = this.getDeltaMovement();
        // Adds the full velocity each tick with no drag applied here, so speed stays constant.
        this.setPos(this.getX() + move.x, this.getY() + move.y, this.getZ() + move.z);
        ProjectileUtil.rotateTowardsMovement(this, 0.5f);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        if (!super.canHitEntity(target)) return false;
        // never hit the owning dragon's friends
        return !(this.getOwner() instanceof WildDragonEntity dragon
                && target instanceof LivingEntity living && dragon.isFriend(living));
    }

    /**
     * Detonate: damages living entities within a radius of the point (with falloff by distance),
     * applies the owning dragon's type effect and knockback to those hurt, and ends with
     * explosion particles and sound.
     */
    private void burst(Vec3 at) {
        if (!(this.level() instanceof ServerLevel server)) return;
        int level = this.blastLevel();
        double radius = 1.5 + 1.2 * level;   // lv1 2.7 / lv2 3.9 / lv3 5.1 blocks
        WildDragonEntity dragon = this.getOwner() instanceof WildDragonEntity d ? d : null;
        // The blast's box is shifted to the burst point and inflated by the radius as a coarse
        // filter; the distance check below trims it to a sphere.
        var victims = server.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().move(at.subtract(this.position())).inflate(radius),
                e -> e.isAlive() && (dragon == null || !dragon.isFriend(e)));
        for (LivingEntity target : victims) {
            double distance = target.position().distanceTo(at);
            // Distance runs to the target's position, with half its width as slack: at level 1 a
            // target 0.6 wide still counts up to 3.0 blocks away.
            if (distance > radius + target.getBbWidth() * 0.5) continue;
            // Example: level 1, distance 1.85 gives 1 - 1.85/3.7 = 0.5, so 8 damage becomes 4; the
            // 0.35 floor keeps edge hits at 2.8 or more.
            float falloff = (float) Math.max(0.35, 1.0 - distance / (radius + 1.0));
            // With a dragon owner the damage is credited to it as a mob projectile; without one it
            // is plain magic damage.
            boolean hit = dragon != null
                    ? target.hurt(this.damageSources().mobProjectile(this, dragon), this.damage * falloff)
                    : target.hurt(this.damageSources().magic(), this.damage * falloff);
            if (hit && dragon != null) {
                dragon.applyTypeEffect(target);
                // knock victims back from the strike point
                Vec3 push = target.position().subtract(at).multiply(1, 0, 1);
                // Skips the push when the target is almost directly at the burst point, since
                // normalizing a near-zero vector gives no usable direction.
                if (push.lengthSqr() > 1.0E-4) {
                    target.push(push.normalize().x * 0.3 * level, 0.2 + 0.1 * level,
                            push.normalize().z * 0.3 * level);
                    // Marks the velocity change so the server sends it to clients.
                    target.hurtMarked = true;
                }
            }
        }
        // Level 3 and above uses one emitter; lower levels spawn 2 + level explosion particles
        // spread by 0.4 per level.
        server.sendParticles(level >= 3 ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION,
                at.x, at.y, at.z, level >= 3 ? 1 : 2 + level, 0.4 * level, 0.4 * level, 0.4 * level, 0);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 0.8f + 0.4f * level, 1.2f - 0.1f * level);
        // Removing the blast after the burst keeps later ticks from bursting it again.
        this.discard();
    }
}
