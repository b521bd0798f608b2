/*
 * A fast projectile orb that flies in a straight line and removes terrain around itself as it
 * goes, damaging each enemy it reaches at most once and knocking it along the flight path. The
 * spawning constructor sets owner, power, size, velocity and direction, and records the start
 * point that the trail length is measured from. Each server tick moves the orb, updates the trail,
 * carves blocks and strikes enemies not already hit. The orb ends with a burst and an explosion
 * sound once its owner is gone or in another level, or once its lifespan runs out.
 */
package com.github.ixrotro.trnightmare.entity.boundless;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Murasaki: a fast orb that carves terrain and strikes each enemy on its path once, knocking it along. */
public class BoundlessMurasakiEntity extends LimitlessOrbEntity {

    /**
     * The orb lives for this many ticks; tick calls finish once tickCount exceeds 50.
     */
    private static final int LIFESPAN = 50;
    /**
     * Blocks moved per tick, so over about 50 ticks the orb covers roughly 120 blocks.
     */
    private static final double SPEED = 2.4;

    /**
     * UUIDs of every enemy already hit; the tick filter skips them, so each target takes damage
     * from this orb at most once.
     */
    private final Set<UUID> struck = new HashSet<>();

    public BoundlessMurasakiEntity(EntityType<? extends BoundlessMurasakiEntity> type, Level level) {
        super(type, level);
    }

    /** Spawn point; the trail length is measured from here. */
    private Vec3 origin = Vec3.ZERO;

    public BoundlessMurasakiEntity(Level level, LivingEntity owner, Vec3 at, Vec3 dir, float power) {
        this(NightmareEntityTypes.BOUNDLESS_MURASAKI.get(), level);
        setOwner(owner);
        setPower(power);
        // Size grows linearly with power, which the setter clamps to 0..1: power 0 gives 2.2 and
        // power 1 gives 4.0.
        setSize(2.2f + 1.8f * power);
        Vec3 d = dir.normalize();
        setDeltaMovement(d.scale(SPEED));
        setDirection(d);
        placeAt(at);
        // setTrail measures from this point, so it must hold the spawn position.
        this.origin = at;
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 2.0f, 1.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0f, 0.5f);
        if (level instanceof ServerLevel sl) {
            LimitlessVfxEntity.spawn(sl, 1, at, Vec3.ZERO, getSize() * 1.5f, 2, 14);
        }
    }

    @Override public int technique() { return LimitlessHelper.TECH_MURASAKI; }

    @Override
    public void tick() {
        super.tick();
        // Movement, carving and damage run only on the server.
        if (level().isClientSide) return;
        LivingEntity owner = ownerLiving();
        if (owner == null || owner.level() != level() || tickCount > LIFESPAN) {
            finish();
            return;
        }

        // The position is advanced by the stored velocity here, at a fixed 2.4 blocks per tick.
        placeAt(position().add(getDeltaMovement()));
        // The trail is capped at 64: after 30 ticks the orb is 72 blocks out, but 64 is stored.
        setTrail((float) Math.min(64, position().distanceTo(origin)));

        // Clears at most 900 blocks per tick within 1.1 times the orb's size.
        LimitlessHelper.griefSphere(level(), owner, position(), getSize() * 1.1, 900);

        // Hit reach scales with size; damage scales with power.
        double radius = getSize() * 1.25;
        // Power scales the configured damage from 40% to 100%; at power 0.5 the factor is 0.7.
        float damage = (float) (LimitlessHelper.cfg().murasakiDamage * (0.4f + 0.6f * getPower()));
        Vec3 dir = getDeltaMovement().normalize();
        List<LivingEntity> foes =
                level().getEntitiesOfClass(LivingEntity.class, new AABB(position(), position()).inflate(radius),
                        t -> LimitlessHelper.isEnemy(owner, t) && !struck.contains(t.getUUID()));
        for (LivingEntity foe : foes) {
            // The target is recorded before it is hurt, so a later tick never hits it again.
            struck.add(foe.getUUID());
            LimitlessHelper.hurtLimitless(owner, foe, damage, true);
            // Knock the struck target along the orb's flight direction.
            foe.setDeltaMovement(foe.getDeltaMovement().add(dir.scale(1.5)));
            // Flags the target so its changed velocity is sent to clients.
            foe.hurtMarked = true;
        }
    }

    /**
     * Shows a larger burst than the spawn one, plays the explosion sound, then removes the orb.
     */
    private void finish() {
        if (level() instanceof ServerLevel sl) {
            LimitlessVfxEntity.spawn(sl, 1, position(), Vec3.ZERO, getSize() * 2f, 2, 18);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2f, 0.5f);
        }
        discard();
    }
}
