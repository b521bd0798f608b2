package com.github.ixrotro.trnightmare.entity.projectile;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Severance cutter based cross projectile that syncs a facing vector to the client,
 * has no in-flight particle trail and emits a flash burst on impact.
 */
public class AbsoluteEndCrossProjectile extends SeveranceCutterProjectile {
    /** Synced facing vector. */
    private static final EntityDataAccessor<Vector3f> FACING =
            SynchedEntityData.defineId(AbsoluteEndCrossProjectile.class, EntityDataSerializers.VECTOR3);

    public AbsoluteEndCrossProjectile(EntityType<? extends SeveranceCutterProjectile> type, Level level) {
        super(type, level);
    }

    public AbsoluteEndCrossProjectile(Level level, LivingEntity shooter) {
        this(NightmareEntityTypes.ABSOLUTE_END_CROSS.get(), level);
        // The owner is set after the type constructor has run.
        this.setOwner(shooter);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The +Z default matches the fallback in setFacing, so an unset and a degenerate facing
        // look the same.
        builder.define(FACING, new Vector3f(0f, 0f, 1f));
    }

    /** Sets the synced facing vector, normalized; a near-zero vector falls back to +Z. */
    public void setFacing(Vec3 facing) {
        // A squared length under 1e-6 means a length under 0.001. These fall back to +Z instead of
        // being normalized.
        Vec3 n = facing.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : facing.normalize();
        // Stored as floats because the synced serializer carries a Vector3f.
        this.entityData.set(FACING, new Vector3f((float) n.x, (float) n.y, (float) n.z));
    }

    /** The synced facing vector as a {@link Vec3}. */
    public Vec3 getFacing() {
        Vector3f f = this.entityData.get(FACING);
        return new Vec3(f.x(), f.y(), f.z());
    }

    /** No in-flight trail. */
    @Override
    public void flyingParticles() {
        // Intentionally empty; particles fire only from hitParticles.
    }

    /** Impact burst: a flash plus end rod particles. */
    @Override
    public void hitParticles(double x, double y, double z) {
        Level lvl = this.level();
        // Particles are sent only from the server. On a client level nothing spawns here.
        if (lvl instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.FLASH, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            // Fourteen end rods spread 0.5 on each axis at speed 0.18.
            server.sendParticles(ParticleTypes.END_ROD, x, y, z, 14, 0.5D, 0.5D, 0.5D, 0.18D);
        }
    }
}
