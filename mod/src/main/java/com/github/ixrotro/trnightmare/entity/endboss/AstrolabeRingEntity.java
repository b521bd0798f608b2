package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.registry.entity.EndBossRegistration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A ring detached from an astrolabe engine.
 *
 * <p>The server drives its motion and syncs a spin angle plus a roll-plane normal; the client
 * interpolates between the synced values. Damage dealt to the ring is forwarded to its engine,
 * and the ring removes itself once the engine has been gone for a while. It is never saved.
 */
public class AstrolabeRingEntity extends Entity {

    public static final float SIZE = 3.2F;

    // ---- modes (synced) ----
    public static final int ORBIT = 0;
    public static final int WINDUP = 1;
    public static final int ROLL = 2;
    public static final int AIM = 3;
    public static final int RETURN = 4;
    public static final int DETACH = 5;

    /**
     * Network entity id of the engine, not its UUID. It is -1 until detach sets it, which engine()
     * treats as no engine.
     */
    private static final EntityDataAccessor<Integer> ENGINE =
            SynchedEntityData.defineId(AstrolabeRingEntity.class, EntityDataSerializers.INT);
    /** This ring's index within its engine. */
    private static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.defineId(AstrolabeRingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(AstrolabeRingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE_START =
            SynchedEntityData.defineId(AstrolabeRingEntity.class, EntityDataSerializers.INT);
    /** Unit roll-plane normal. Lerped on the client between the synced updates. */
    private static final EntityDataAccessor<Vector3f> NORMAL =
            SynchedEntityData.defineId(AstrolabeRingEntity.class, EntityDataSerializers.VECTOR3);
    /** Spin angle in the roll plane. Lerped on the client. */
    private static final EntityDataAccessor<Float> SPIN =
            SynchedEntityData.defineId(AstrolabeRingEntity.class, EntityDataSerializers.FLOAT);
    /** Game time of the last hit taken, for the flash (synced). */
    private static final EntityDataAccessor<Integer> HIT =
            SynchedEntityData.defineId(AstrolabeRingEntity.class, EntityDataSerializers.INT);

    // Client interpolation: previous and current synced values, updated each client tick.
    private float prevSpin;
    private float curSpin;
    private Vec3 prevNormal = new Vec3(1, 0, 0);
    private Vec3 curNormal = new Vec3(1, 0, 0);

    private int orphan;

    /** Roll endpoints (server-side, not synced). */
    public Vec3 rollFrom = Vec3.ZERO;
    public Vec3 rollTo = Vec3.ZERO;
    /** Server-side cooldown in ticks. */
    public int cooldown = 60;

    public AstrolabeRingEntity(EntityType<? extends AstrolabeRingEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static AstrolabeRingEntity detach(ServerLevel level, AstrolabeEngineEntity engine,
                                             int index, Vec3 at) {
        AstrolabeRingEntity ring = new AstrolabeRingEntity(EndBossRegistration.ASTROLABE_RING.get(), level);
        ring.entityData.set(ENGINE, engine.getId());
        ring.entityData.set(INDEX, index);
        // The position is the ring's bottom, so lowering it by SIZE / 2 (1.6) puts center()
        // exactly at the given point.
        ring.moveTo(at.x, at.y - SIZE / 2, at.z, 0, 0);
        ring.mode(DETACH);
        // Staggers the rings: index 0 waits 50 ticks, index 2 waits 110.
        ring.cooldown = 50 + index * 30;
        level.addFreshEntity(ring);
        return ring;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ENGINE, -1);
        builder.define(INDEX, 0);
        builder.define(MODE, ORBIT);
        builder.define(MODE_START, 0);
        builder.define(NORMAL, new Vector3f(1, 0, 0));
        builder.define(SPIN, 0F);
        // Far in the past, so hitFlash() starts at 0 instead of flashing on spawn.
        builder.define(HIT, -1000);
    }

    public int engineId() {
        return this.entityData.get(ENGINE);
    }

    public int index() {
        return this.entityData.get(INDEX);
    }

    public int mode() {
        return this.entityData.get(MODE);
    }

    public void mode(int mode) {
        this.entityData.set(MODE, mode);
        // Game time is narrowed to int here, and modeAge() subtracts this stamp from the current
        // time.
        this.entityData.set(MODE_START, (int) level().getGameTime());
    }

    public float modeAge(float partial) {
        return level().getGameTime() - this.entityData.get(MODE_START) + partial;
    }

    /** SERVER: set the roll-plane normal and spin angle. */
    public void orient(Vec3 normal, float spin) {
        // A near-zero normal cannot be normalized, so it falls back to +X, the same as the defined
        // default.
        Vec3 n = normal.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : normal.normalize();
        this.entityData.set(NORMAL, new Vector3f((float) n.x, (float) n.y, (float) n.z));
        this.entityData.set(SPIN, spin);
    }

    public float spin() {
        return this.entityData.get(SPIN);
    }

    public Vec3 normal() {
        Vector3f v = this.entityData.get(NORMAL);
        return new Vec3(v.x(), v.y(), v.z());
    }

    // ---- client-facing accessors (interpolated) ----

    public float spin(float partial) {
        return Mth.lerp(partial, this.prevSpin, this.curSpin);
    }

    public Vec3 normal(float partial) {
        Vec3 n = this.prevNormal.lerp(this.curNormal, partial);
        // Lerping between nearly opposite normals can pass close to zero length, so the current
        // normal is used then instead.
        return n.lengthSqr() < 1.0E-6 ? this.curNormal : n.normalize();
    }

    /** 1 right after being struck, easing out over 8 ticks. */
    public float hitFlash(float partial) {
        // Linear fade: 4 ticks after the hit this gives 0.5, and from 8 ticks on it gives 0.
        float age = (level().getGameTime() - this.entityData.get(HIT)) + partial;
        return Math.max(0F, 1F - age / 8F);
    }

    /** World position of the ring's middle, half its size above its position. */
    public Vec3 center() {
        return this.position().add(0, SIZE / 2, 0);
    }

    @Nullable
    public AstrolabeEngineEntity engine() {
        Entity e = level().getEntity(this.entityData.get(ENGINE));
        // Null for an unset id, a different entity type or a dead engine.
        return (e instanceof AstrolabeEngineEntity eng && eng.isAlive()) ? eng : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Shift last tick's synced values into prev, so spin(partial) and normal(partial)
            // blend across one tick.
            this.prevSpin = this.curSpin;
            this.curSpin = this.spin();
            this.prevNormal = this.curNormal;
            this.curNormal = this.normal();
            return;
        }

        if (this.tickCount % 20 == 0) {
            // Checked every 20 ticks and counted in 20s, so the ring is discarded on the second
            // check in a row that finds no live engine. One successful check resets the count.
            this.orphan = this.engine() == null ? this.orphan + 20 : 0;
            if (this.orphan >= 40) {
                this.discard();
            }
        }
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        if (level().isClientSide()) {
            return false;
        }
        AstrolabeEngineEntity engine = this.engine();
        if (engine == null) {
            // Without a live engine the hit is refused outright.
            return false;
        }
        // The boss and its minions cannot damage the ring.
        Entity attacker = source.getEntity();
        if (attacker instanceof EndBossEntity || EndBossEntity.isEndMinion(attacker)) {
            return false;
        }
        // The engine decides whether the blow counts, and the flash is stamped only when it does.
        boolean hit = engine.ringHurt(source, amount);
        if (hit) {
            this.entityData.set(HIT, (int) level().getGameTime());
        }
        return hit;
    }

    @Override
    public boolean shouldBeSaved() {
        // ENGINE is a per-session entity id, so a saved ring could not find its engine again. The
        // save hooks below write and read nothing.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }
}
