/*
 * Marks a purely visual effect in the world. The server creates one through spawn, which writes
 * the effect kind, target point, radius, lifetime and birth tick into synced entity data before
 * adding the entity. The public accessors read those values back on either side. Age is measured
 * against the level's game time from that birth tick, so both sides compute the same age. The
 * server discards the marker once its age reaches its life.
 */
package com.github.ixrotro.trnightmare.entity.voidserpent;

import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Purely visual effect marker: it syncs an effect kind plus the data the effect needs (target point,
 * radius, lifetime) to tracking clients. It has no physics or gravity, never saves, is unpickable,
 * ignores damage and discards itself on the server once its lifetime is over.
 */
public class VoidFxEntity extends Entity {
    /** Effect kinds. */
    public static final int GATE = 0;
    public static final int BEAM = 1;
    public static final int PULSE = 2;
    public static final int CRUSH = 3;
    public static final int COMET = 4;
    public static final int LIFT = 5;
    public static final int NECRO_BURST = 10;
    public static final int NECRO_DOMINATE = 11;
    public static final int NECRO_RELEASE = 12;
    public static final int NECRO_RAISE = 13;
    public static final int BLOOD_BURST = 14;
    public static final int LAB_TRAP = 15;
    public static final int LAB_FISSURE = 16;
    public static final int LAB_SHOCK = 17;
    public static final int LAB_NEEDLE = 18;
    public static final int LAB_PHEROMONE = 19;
    public static final int LAB_HIVE = 20;
    public static final int LAB_LANCE = 21;
    public static final int LAB_SANCTUM = 22;
    public static final int LAB_HYMN = 23;
    public static final int LAB_BONESTEP = 24;
    public static final int LAB_ASHFIRE = 25;
    public static final int LAB_BREACH = 26;
    public static final int LAB_WARN = 27;
    public static final int LAB_GEYSER = 28;
    public static final int LAB_RIFT = 29;
    public static final int LAB_CUT = 30;
    public static final int LAB_PRISON = 31;
    public static final int LAB_SPEAR = 32;

    /**
     * Synced values keep the defaults from defineSynchedData until spawn overwrites them, so a
     * marker created any other way shows a pulse with a 20-tick life.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(VoidFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(VoidFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(VoidFxEntity.class, EntityDataSerializers.INT);
    /**
     * The target is synced as a float vector, and to() widens it back to a double Vec3, so
     * coordinates keep only float precision.
     */
    private static final EntityDataAccessor<Vector3f> TO = SynchedEntityData.defineId(VoidFxEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(VoidFxEntity.class, EntityDataSerializers.FLOAT);

    public VoidFxEntity(EntityType<? extends VoidFxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns an effect marker (lifetime is synced so clients can fade it out themselves). */
    public static VoidFxEntity spawn(ServerLevel level, int kind, Vec3 at, Vec3 to, float radius, int life) {
        VoidFxEntity fx = new VoidFxEntity(VoidSerpentRegistration.VOID_FX.get(), level);
        fx.moveTo(at.x, at.y, at.z, 0, 0);
        fx.entityData.set(KIND, kind);
        // The game time is stored as an int birth tick, which age() later subtracts from the
        // current game time.
        fx.entityData.set(BORN, (int) level.getGameTime());
        // A life of 0 or -5 is raised to 1, so every marker has a positive lifetime and is
        // discarded at the earliest on the tick after its birth.
        fx.entityData.set(LIFE, Math.max(1, life));
        fx.entityData.set(TO, new Vector3f((float) to.x, (float) to.y, (float) to.z));
        fx.entityData.set(RADIUS, radius);
        // All data is set before the entity is added, so the values are already in place when the
        // entity enters the level.
        level.addFreshEntity(fx);
        return fx;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, PULSE);
        // A birth tick of -1 means none was set, and age() then falls back to the entity's own
        // tickCount.
        builder.define(BORN, -1);
        builder.define(LIFE, 20);
        builder.define(TO, new Vector3f());
        builder.define(RADIUS, 1.0f);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    /** Partial-tick-smoothed age in ticks, derived from the server birth tick ({@code -1} = since spawn). */
    public float age(float partial) {
        int born = entityData.get(BORN);
        // Example: born at 1000 and read at game time 1012 with partial 0.5, the age is 12.5. With
        // no birth tick, the same marker after 7 ticks reads 7.5.
        return born < 0 ? tickCount + partial : (level().getGameTime() - born) + partial;
    }

    public int life() {
        return entityData.get(LIFE);
    }

    public Vec3 to() {
        Vector3f v = entityData.get(TO);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards the marker. With born 1000 and life 20, it goes on the first
        // server tick at game time 1020 or later.
        if (!level().isClientSide() && age(0) >= life()) {
            discard();
        }
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(@NotNull DamageSource s, float a) { return false; }
    @Override protected void readAdditionalSaveData(@NotNull CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(@NotNull CompoundTag tag) { }
    /**
     * Together with the empty save hooks, this means a marker is never written to disk and does
     * not return after a reload.
     */
    @Override public boolean shouldBeSaved() { return false; }
}
