/*
 * Server-side, each tick the fireball may blend its velocity toward a living target, then checks
 * the step ahead for a block or an enemy living entity. A hit calls AsrielCore.spellBlast as fire
 * damage at the hit point, shows an explosion and removes the fireball. It removes itself once it
 * is past MAX_LIFE ticks or its owner is no longer a living entity. The client only adds a flame
 * trail and moves the entity by its current velocity.
 */
package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielCore;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.core.particles.ParticleTypes;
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

import org.jetbrains.annotations.Nullable;

/**
 * A fireball that optionally homes toward a target. On hitting a block or an
 * enemy it erupts as the caster's fire spell blast; it despawns after
 * {@link #MAX_LIFE} ticks or when its owner is gone.
 */
public class AsrielFireballEntity extends Projectile {

    private static final double FALL_SPEED = 0.85;
    /**
     * Fraction of the gap to the desired velocity closed each tick: turning from (0.85, 0, 0)
     * toward (0, 0, 0.85), one tick gives (0.799, 0, 0.051).
     */
    private static final double STEER = 0.06;
    private static final int MAX_LIFE = 160;

    /**
     * Plain field rather than synced data; while it is null or dead, the velocity is left alone
     * and the fireball flies straight.
     */
    @Nullable
    private LivingEntity target;
    private float damage;
    private double blastRadius;

    public AsrielFireballEntity(EntityType<? extends AsrielFireballEntity> type, Level level) {
        super(type, level);
        // Collisions are found by the hit check in tick, and the position is moved there by
        // setPos.
        this.noPhysics = true;
    }

    /**
     * Launched in the given direction. {@code target} is an optional homing
     * target; with {@code null} the fireball flies straight.
     */
    public static AsrielFireballEntity spawn(LivingEntity owner, Vec3 pos, Vec3 motion,
                                             @Nullable LivingEntity target, float damage,
                                             double blastRadius) {
        AsrielFireballEntity fireball = new AsrielFireballEntity(
                NightmareEntityTypes.ASRIEL_FIREBALL.get(), owner.level());
        fireball.setOwner(owner);
        fireball.setPos(pos);
        fireball.setDeltaMovement(motion);
        fireball.target = target;
        fireball.damage = damage;
        fireball.blastRadius = blastRadius;
        // Owner, target and blast values are all set before the entity joins the level, so its
        // first tick already has them.
        owner.level().addFreshEntity(fireball);
        return fireball;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = this.getDeltaMovement();

        if (!this.level().isClientSide()) {
            // The owner bound here is the caster that burst later passes to spellBlast.
            if (this.tickCount > MAX_LIFE || !(this.getOwner() instanceof LivingEntity owner)) {
                this.discard();
                return;
            }
            // Home toward the target, if any.
            if (this.target != null && this.target.isAlive()) {
                // A velocity of FALL_SPEED aimed from the fireball at the centre of the target's
                // bounding box; with STEER the speed tends toward 0.85 over repeated ticks.
                Vec3 desired = this.target.getBoundingBox().getCenter()
                        .subtract(this.position()).normalize().scale(FALL_SPEED);
                motion = motion.lerp(desired, STEER);
                this.setDeltaMovement(motion);
            }

            // Tests the step along the velocity just set, so homing must come first; a block or
            // any entity accepted by canHitEntity counts as a hit.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                this.burst(owner, hit.getLocation());
                return;
            }
        } else {
            this.level().addParticle(ParticleTypes.FLAME, this.getX(), this.getY() + 0.3, this.getZ(),
                    0, 0.02, 0);
        }
        // Reached on both sides; on the server only when nothing was hit, using the possibly
        // steered velocity.
        this.setPos(this.position().add(motion));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only living entities count, and only those AsrielCore.isEnemy reports as enemies of a
        // living owner; anything else is flown through.
        return super.canHitEntity(entity) && entity instanceof LivingEntity living
                && this.getOwner() instanceof LivingEntity owner
                && AsrielCore.isEnemy(owner, living);
    }

    /** Erupt in place as the caster's spell blast, then vanish. */
    private void burst(LivingEntity owner, Vec3 at) {
        AsrielCore.spellBlast(owner, this, at, this.blastRadius,
                TensuraDamageTypes.FIRE_ELEMENTAL, 1, this.damage);
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z,
                    1, 0, 0, 0, 0);
            // The flame spread is 0.4 of the blast radius, so a radius of 5 scatters over about 2
            // blocks each way.
            server.sendParticles(ParticleTypes.FLAME, at.x, at.y + 0.3, at.z,
                    24, this.blastRadius * 0.4, 0.3, this.blastRadius * 0.4, 0.08);
            server.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.6f, 1.4f + this.random.nextFloat() * 0.3f);
        }
        // Removing the entity here is what lets tick return without moving it again.
        this.discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 65536 is 256 squared, so the fireball renders within 256 blocks.
        return distance < 65536.0;
    }
}
