/*
 * Carries the geometry of a Drago-Nova beam from server to clients: a start (the entity position),
 * an end, a Bezier control point, a width and per-kind timing, all held in synced entity data. The
 * `nova` and `buster` factories fill that data, and the getters and `curvePoint` read it back.
 * `getLife` derives a lifespan from the kind, and the server-side `tick` discards the beam once
 * that lifespan passes. Beams are never saved, never pickable, and ignore physics and gravity.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Drago-Nova beams. Two beam kinds: the straight cone of Nova, and the curved
 * (quadratic Bezier) beams of Buster, optionally marked as the lead.
 */
public class DragoNovaBeamEntity extends Entity {
    /**
     * Values stored in `KIND`: `isNova` tests only for 0, so both Buster values share every code
     * path here and differ only in the stored number.
     */
    public static final int KIND_NOVA = 0;
    public static final int KIND_BUSTER = 1;
    public static final int KIND_BUSTER_LEAD = 2;
    /**
     * Durations in ticks: Nova lives a fixed 46, while a Buster life is the sum of its delay,
     * travel, tail and linger (see `getLife`).
     */
    public static final int NOVA_LIFE = 46;
    public static final int BUSTER_TAIL_TICKS = 6;
    public static final int BUSTER_LINGER = 12;

    /**
     * `END` and `CONTROL` are stored as float vectors, so coordinates lose double precision on the
     * round trip through `toVector`/`toVec`.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(DragoNovaBeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> END =
            SynchedEntityData.defineId(DragoNovaBeamEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> CONTROL =
            SynchedEntityData.defineId(DragoNovaBeamEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(DragoNovaBeamEntity.class, EntityDataSerializers.FLOAT);
    // Nova only: the cone's forward length.
    private static final EntityDataAccessor<Float> CONE =
            SynchedEntityData.defineId(DragoNovaBeamEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Only `buster` sets `DELAY` and `TRAVEL`; a Nova keeps the defaults of 0 and 1.
     */
    private static final EntityDataAccessor<Integer> DELAY =
            SynchedEntityData.defineId(DragoNovaBeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TRAVEL =
            SynchedEntityData.defineId(DragoNovaBeamEntity.class, EntityDataSerializers.INT);

    /**
     * With physics, gravity and culling off, the beam stays where it was placed and is not culled
     * by its own bounding box.
     */
    public DragoNovaBeamEntity(EntityType<? extends DragoNovaBeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    public static DragoNovaBeamEntity nova(Level level, Vec3 start, Vec3 end, float radius,
                                           float coneLength) {
        DragoNovaBeamEntity beam = new DragoNovaBeamEntity(NightmareEntityTypes.DRAGO_NOVA_BEAM.get(), level);
        beam.setPos(start.x, start.y, start.z);
        beam.entityData.set(KIND, KIND_NOVA);
        beam.entityData.set(END, toVector(end));
        // Putting the control point at the midpoint makes the quadratic curve collapse to the
        // straight segment, so `curvePoint(k)` on a Nova equals start*(1-k) + end*k.
        beam.entityData.set(CONTROL, toVector(start.add(end).scale(0.5)));
        beam.entityData.set(WIDTH, radius);
        beam.entityData.set(CONE, coneLength);
        return beam;
    }

    // Radius at distance t along the beam: grows from min(0.5, width) to width over the cone length.
    public static double coneRadius(double width, double cone, double t) {
        // Example: width 2, cone 8, t 4 gives min 0.5 and grow 0.5, so radius 1.25; at t 8 or
        // beyond it is 2. A width of 0.3 gives min 0.3 and a constant radius, and a cone of 0 or
        // less uses the full width at every t.
        double min = Math.min(0.5, width);
        double grow = cone <= 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0, t / cone));
        return min + (width - min) * grow;
    }

    /** The beam's cone length (0 => a plain uniform beam). */
    public float getConeLength() {
        return this.entityData.get(CONE);
    }

    public static DragoNovaBeamEntity buster(Level level, Vec3 pos, Vec3 control, Vec3 end,
                                             float width, int delay, int travel, boolean lead) {
        DragoNovaBeamEntity beam = new DragoNovaBeamEntity(NightmareEntityTypes.DRAGO_NOVA_BEAM.get(), level);
        beam.setPos(pos.x, pos.y, pos.z);
        beam.entityData.set(KIND, lead ? KIND_BUSTER_LEAD : KIND_BUSTER);
        beam.entityData.set(END, toVector(end));
        beam.entityData.set(CONTROL, toVector(control));
        beam.entityData.set(WIDTH, width);
        beam.entityData.set(DELAY, delay);
        // Travel is clamped to at least 1, so zero or negative input gives the same value as the
        // default defined for `TRAVEL`.
        beam.entityData.set(TRAVEL, Math.max(1, travel));
        return beam;
    }

    private static Vector3f toVector(Vec3 vec) {
        return new Vector3f((float) vec.x, (float) vec.y, (float) vec.z);
    }

    private static Vec3 toVec(Vector3f vector) {
        return new Vec3(vector.x, vector.y, vector.z);
    }

    /**
     * The defaults describe a plain Nova with width 1 and no cone.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, KIND_NOVA);
        builder.define(END, new Vector3f());
        builder.define(CONTROL, new Vector3f());
        builder.define(WIDTH, 1.0F);
        builder.define(CONE, 0.0F);
        builder.define(DELAY, 0);
        builder.define(TRAVEL, 1);
    }

    public int getKind() {
        return this.entityData.get(KIND);
    }

    public boolean isNova() {
        return this.getKind() == KIND_NOVA;
    }

    public Vec3 getEnd() {
        return toVec(this.entityData.get(END));
    }

    public Vec3 getControl() {
        return toVec(this.entityData.get(CONTROL));
    }

    public float getWidth() {
        return this.entityData.get(WIDTH);
    }

    public int getDelay() {
        return this.entityData.get(DELAY);
    }

    public int getTravel() {
        return this.entityData.get(TRAVEL);
    }

    /**
     * Example: a Buster with delay 10 and travel 20 lives 10 + 20 + 6 + 12 = 48 ticks.
     */
    public int getLife() {
        if (this.isNova()) return NOVA_LIFE;
        return this.getDelay() + this.getTravel() + BUSTER_TAIL_TICKS + BUSTER_LINGER;
    }

    /** Quadratic-Bezier point at k in [0,1]. */
    public Vec3 curvePoint(double k) {
        // The start point is the live entity position, so moving the entity moves the start of the
        // curve. k = 0 gives the position and k = 1 gives the end; k = 0.5 gives a quarter of the
        // start plus half the control point plus a quarter of the end.
        Vec3 p0 = this.position();
        Vec3 p1 = this.getControl();
        Vec3 p2 = this.getEnd();
        double u = 1.0 - k;
        return p0.scale(u * u).add(p1.scale(2.0 * u * k)).add(p2.scale(k * k));
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards the beam, on the first tick where `tickCount` exceeds the life;
        // clients drop it when that removal reaches them.
        if (!this.level().isClientSide() && this.tickCount > this.getLife()) {
            this.discard();
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Nothing is written or read, and `shouldBeSaved` returning false keeps the beam out of saved
     * chunks.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * 65536 is 256 squared, so the beam renders within 256 blocks of the camera.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 65536.0;
    }
}
