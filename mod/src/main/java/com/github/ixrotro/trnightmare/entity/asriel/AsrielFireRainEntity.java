/*
 * Releases a set number of falling fireballs over a disc around its position across a set number
 * of ticks, then removes itself. start configures and adds the emitter. Each server tick it
 * resolves the owner by UUID, discards if the owner is gone or dead, and releases fireballs until
 * the count due so far is met. Each fireball starts high above a random point in the disc and
 * targets the nearest enemy near that point.
 */
package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielCore;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A timed emitter that rains {@link AsrielFireballEntity} fireballs over a chosen area.
 *
 * <p>Fireballs are released on a linear schedule of {@code fireballs / duration} per tick, so the
 * downpour density stays constant for the entire duration. Each fireball spawns high above a random
 * point in the radius, falls downward and is given the nearest enemy around that point as its target.
 */
public class AsrielFireRainEntity extends Entity {

    private static final double SPAWN_HEIGHT = 20.0D;
    private static final double SPAWN_HEIGHT_JITTER = 6.0D;
    private static final double FALL_SPEED = 0.85D;
    private static final double TRACK_RADIUS = 8.0D;

    @Nullable
    private UUID ownerId;
    /**
     * Kept at least 1 by this default and by start's Math.max because tick divides by it; a
     * duration of 0 still yields a one-tick rain.
     */
    private int duration = 1;
    private int fireballs;
    /**
     * Fireballs released so far. tick releases until this catches up, so several can spawn in one
     * tick when fireballs exceeds duration.
     */
    private int spawned;
    private double radius;
    private double blastRadius;
    private float damage;

    public AsrielFireRainEntity(EntityType<? extends AsrielFireRainEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static void start(LivingEntity owner, Vec3 center, int fireballs, int duration, double radius, float damage, double blastRadius) {
        AsrielFireRainEntity rain = new AsrielFireRainEntity(NightmareEntityTypes.ASRIEL_FIRE_RAIN.get(), owner.level());
        rain.ownerId = owner.getUUID();
        rain.setPos(center);
        rain.fireballs = fireballs;
        rain.duration = Math.max(1, duration);
        rain.radius = radius;
        rain.damage = damage;
        rain.blastRadius = blastRadius;
        owner.level().addFreshEntity(rain);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel)) {
            return;
        }
        // Nothing is saved or loaded, so an emitter restored from disk has a null ownerId and
        // discards itself here.
        Entity owner = ownerId == null ? null : ((ServerLevel) this.level()).getEntity(ownerId);
        if (!(owner instanceof LivingEntity living) || !living.isAlive()) {
            discard();
            return;
        }
        // Linear schedule — ceil() releases a fireball as soon as its share of the duration starts.
        int target = Math.min(fireballs, (int) Math.ceil(fireballs * ((double) tickCount / duration)));
        // Example: 10 fireballs over 40 ticks give a target of ceil(0.25) = 1 at tickCount 1. It
        // is 2 at tick 5 and 10 at tick 40. The min caps it at fireballs.
        while (spawned < target) {
            spawnFireball(living);
            spawned++;
        }
        // Spawning comes before this check, so the last share is released before removal.
        if (tickCount >= duration) {
            discard();
        }
    }

    private void spawnFireball(LivingEntity owner) {
        double angle = this.random.nextDouble() * Math.PI * 2.0D;
        // The square root spreads points evenly over the disc's area instead of bunching them near
        // the centre.
        double distance = Math.sqrt(this.random.nextDouble()) * radius;
        Vec3 groundPoint = position().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
        Vec3 spawn = groundPoint.add(0.0D,
                SPAWN_HEIGHT + this.random.nextDouble() * SPAWN_HEIGHT_JITTER, 0.0D);
        Vec3 velocity = new Vec3(
                (this.random.nextDouble() - 0.5D) * 0.2D,
                -FALL_SPEED,
                (this.random.nextDouble() - 0.5D) * 0.2D);
        // Searches 8 blocks out and 24 up or down from the ground point, not the spawn point, and
        // keeps the living enemy closest to it, or null if there is none.
        LivingEntity target = this.level().getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(groundPoint, groundPoint).inflate(TRACK_RADIUS, 24.0D, TRACK_RADIUS),
                        e -> e.isAlive() && AsrielCore.isEnemy(owner, e))
                .stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(groundPoint)))
                .orElse(null);

        AsrielFireballEntity.spawn(owner, spawn, velocity, target, damage, blastRadius);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
