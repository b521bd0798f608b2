package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielCore;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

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

import org.jetbrains.annotations.Nullable;

/**
 * A falling star. It hangs in place until its launch delay ends, then locks a
 * scattered aim point near where the caster aims and accelerates toward it.
 * On arrival or on hitting something it erupts as a gravity spell blast and
 * sprays small stars.
 */
public class AsrielStarEntity extends Projectile {

    private static final EntityDataAccessor<Integer> LAUNCH_DELAY =
            SynchedEntityData.defineId(AsrielStarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HUE =
            SynchedEntityData.defineId(AsrielStarEntity.class, EntityDataSerializers.FLOAT);

    /**
     * This is the distance passed to aimPoint when the target is picked.
     */
    private static final double AIM_RANGE = 96;
    /** Aim scatter (blocks, horizontal ±) so several stars don't stack on one point. */
    private static final double AIM_SPREAD = 1.5;
    /** Fall speed ramps up from the start speed to the max speed. */
    private static final double START_SPEED = 0.5;
    /**
     * Speed starts at 0.5 and gains 0.12 per falling tick, up to 2.4. The first fall tick moves at
     * 0.62, and the cap is reached on the 16th.
     */
    private static final double ACCELERATION = 0.12;
    private static final double MAX_SPEED = 2.4;
    /** Despawn if it hasn't landed this many ticks after launch. */
    private static final int MAX_FALL_TICKS = 120;
    /**
     * Above 1, this makes the falling sound carry farther than normal.
     */
    private static final float FALL_SOUND_RANGE_VOLUME = 3.0f;

    /**
     * The destination is null until the first falling tick, then fixed. It is server-only and not
     * saved.
     */
    @Nullable
    private Vec3 destination;
    /**
     * Speed is not synced. The client moves by the synced velocity instead.
     */
    private double speed = START_SPEED;
    /** Caster's spell-blast tuning, set at launch. */
    private float damage;
    private double blastRadius;

    public AsrielStarEntity(EntityType<? extends AsrielStarEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Create a star at {@code pos}. It hangs until {@code launchDelay} ticks
     * have passed, then picks an aim point and falls.
     */
    public static void spawn(LivingEntity owner, Vec3 pos, int launchDelay, float hue, float damage, double blastRadius) {
        AsrielStarEntity star = new AsrielStarEntity(NightmareEntityTypes.ASRIEL_STAR.get(), owner.level());
        star.setOwner(owner);
        star.setPos(pos);
        star.entityData.set(LAUNCH_DELAY, launchDelay);
        star.entityData.set(HUE, hue);
        star.damage = damage;
        star.blastRadius = blastRadius;
        owner.level().addFreshEntity(star);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LAUNCH_DELAY, 0);
        builder.define(HUE, 0f);
    }

    public float hue() {
        return this.entityData.get(HUE);
    }

    /** True once the launch delay has ended and it is falling. */
    public boolean isFalling() {
        // Both sides compare tickCount with the synced delay.
        return this.tickCount >= this.entityData.get(LAUNCH_DELAY);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            // Trail only.
            if (this.isFalling()) {
                this.level().addParticle(ParticleTypes.END_ROD, this.getX(), this.getY(),
                        this.getZ(), 0, 0, 0);
            }
            // The client moves by its last known velocity and never tests for hits.
            this.setPos(this.position().add(this.getDeltaMovement()));
            return;
        }

        // The owner check comes before the hang. A star whose owner is gone is removed even while
        // it hangs.
        if (!(this.getOwner() instanceof LivingEntity owner)
                || this.tickCount > this.entityData.get(LAUNCH_DELAY) + MAX_FALL_TICKS) {
            this.discard();
            return;
        }

        // Hang in place until the launch delay ends.
        if (!this.isFalling()) {
            // Zeroing the velocity keeps clients from drifting the star during the hang.
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }

        // First tick of the fall: lock a scattered aim point and start the
        // falling sound.
        if (this.destination == null) {
            // The aim is read when the fall starts, not when the star spawns. It follows where the
            // caster aims at that moment.
            Vec3 origin = AsrielCore.aimPoint(owner, AIM_RANGE);
            this.destination = origin.add(
                    (this.random.nextDouble() - 0.5) * 2 * AIM_SPREAD,
                    0,
                    (this.random.nextDouble() - 0.5) * 2 * AIM_SPREAD);
            // The sound is tied to the star entity rather than a fixed point.
            this.level().playSound(null, this,
                    NightmareSounds.ASRIEL_STAR_FALLING.get(), SoundSource.PLAYERS,
                    FALL_SOUND_RANGE_VOLUME, 0.9f + this.random.nextFloat() * 0.2f);
        }

        // Accelerate toward the aim point.
        this.speed = Math.min(MAX_SPEED, this.speed + ACCELERATION);
        Vec3 toDestination = this.destination.subtract(this.position());
        // Arrival: if the remaining distance is within this tick's step, the star impacts exactly
        // at the destination instead of overshooting. Example: with speed 2.4 and 2 blocks left,
        // it impacts.
        if (toDestination.length() <= this.speed) {
            this.impact(owner, this.destination);
            return;
        }
        // Velocity must be set before the hit test, which sweeps along the current delta movement.
        this.setDeltaMovement(toDestination.normalize().scale(this.speed));

        // Block impact (or anything else along the path) triggers the slam too.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            this.impact(owner, hit.getLocation());
            return;
        }
        this.setPos(this.position().add(this.getDeltaMovement()));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return super.canHitEntity(entity) && entity instanceof LivingEntity living
                && this.getOwner() instanceof LivingEntity owner
                && AsrielCore.isEnemy(owner, living);
    }

    /**
     * The slam: spell blast at {@code at}, then a spray of small stars, then
     * vanish.
     */
    private void impact(LivingEntity owner, Vec3 at) {
        // The star itself blasts with spell mode 2.
        AsrielCore.spellBlast(owner, this, at, this.blastRadius,
                TensuraDamageTypes.GRAVITY_ELEMENTAL, 2, this.damage);
        // Shard count, damage and radius come from the config at impact time. Shards also blast
        // with mode 2 and take this star's hue as their base.
        NightmareUltSkillConfig.AsrielDreemurr cfg = AsrielDreemurrSkill.cfg();
        AsrielSmallStarEntity.burst(owner, at, cfg.starBlazingShards, this.hue(),
                cfg.starBlazingShardDamage, cfg.starBlazingShardBlastRadius, 2);
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.2, at.z,
                    30, 0.2, 0.2, 0.2, 0.35);
            server.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.2, at.z,
                    1, 0, 0, 0, 0);
            server.playSound(null, at.x, at.y, at.z,
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS,
                    1.2f, 0.8f + this.random.nextFloat() * 0.4f);
        }
        // Removed after spawning shards. The shards hold the owner, not this star.
        this.discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 65536.0;
    }
}
