package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A persistent beam that streams alongside its caster until the channel ends.
 *
 * <p>It anchors to the caster's eye on the server, snaps to follow the look ray, and damages living
 * targets at a fixed tick interval. Two geometries share the entity, picked by {@link #KIND}:
 *
 * <ul>
 *   <li>{@link #KIND_BUSTER} — a long thin swept tube, elemental damage in short pulses.</li>
 *   <li>{@link #KIND_HYPERBEAM} — a longer wide swept tube, void damage in big hits.</li>
 * </ul>
 *
 * <p>The same class renders both: the beam direction is synced ({@link #DIR_YAW}, {@link #DIR_PITCH}).
 *
 * <p>Two channel modes:
 *
 * <ul>
 *   <li>{@link #KIND_BUSTER} — self-expiring: lives {@link #BUSTER_LIFETIME_TICKS} then discards.</li>
 *   <li>{@link #KIND_HYPERBEAM} — keep-alive: discards once {@link #sustain()} stops arriving
 *       for {@link #HYPERBEAM_KEEP_ALIVE_TICKS}.</li>
 * </ul>
 */
public class AsrielBeamEntity extends Entity {

    public static final int KIND_BUSTER = 0;
    public static final int KIND_HYPERBEAM = 1;

    /** Buster beam length / width in blocks. */
    public static final float BUSTER_LENGTH = 40.0F;

    public static final float BUSTER_WIDTH = 3.0F;
    /** Buster beam lifetime in ticks (2s). */
    public static final int BUSTER_LIFETIME_TICKS = 40;
    /** Damage dealt per buster pulse for each of its damage types. */
    public static final float BUSTER_DAMAGE_PER_HIT = 25.0F;
    /** Ticks between buster pulses. */
    public static final int BUSTER_HIT_INTERVAL_TICKS = 10;

    /** Hyperbeam length / width in blocks. */
    public static final float HYPERBEAM_LENGTH = 50.0F;

    public static final float HYPERBEAM_WIDTH = 10.0F;
    /** Hyperbeam void damage per pulse. */
    public static final float HYPERBEAM_DAMAGE_PER_HIT = 200.0F;
    /** Ticks between hyperbeam pulses (1s). */
    public static final int HYPERBEAM_HIT_INTERVAL_TICKS = 20;

    /** Hyperbeam self-despawns this many ticks after the last {@link #sustain()} call. */
    private static final int HYPERBEAM_KEEP_ALIVE_TICKS = 3;

    /**
     * Kind and owner id are synced so the client can pick the geometry and resolve the owner. Yaw
     * and pitch carry the direction to the renderer.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(AsrielBeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(AsrielBeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DIR_YAW = SynchedEntityData.defineId(AsrielBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_PITCH = SynchedEntityData.defineId(AsrielBeamEntity.class, EntityDataSerializers.FLOAT);

    private Vec3 direction = new Vec3(0.0D, 0.0D, 1.0D);
    private int age;
    /**
     * Only hyperbeams consume this countdown; buster beams end by age.
     */
    private int keepAlive = HYPERBEAM_KEEP_ALIVE_TICKS;

    public AsrielBeamEntity(EntityType<? extends AsrielBeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // noCulling keeps the beam drawn even when the entity's position is off screen but the
        // beam, up to 50 blocks long, is not.
        this.noCulling = true;
    }

    /** Spawns a beam following {@code owner}. {@code kind} selects the geometry. */
    public static AsrielBeamEntity spawn(LivingEntity owner, int kind) {
        AsrielBeamEntity beam = new AsrielBeamEntity(NightmareEntityTypes.ASRIEL_BEAM.get(), owner.level());
        beam.entityData.set(KIND, kind);
        beam.entityData.set(OWNER_ID, owner.getId());
        // Following once before the entity is added puts it at the caster's eye and sets the
        // synced direction before clients first see it.
        beam.follow(owner);
        owner.level().addFreshEntity(beam);
        return beam;
    }

    /** Where beams emanate from — just below the eye, slightly forward. */
    public static Vec3 origin(LivingEntity owner, Vec3 look) {
        return owner.getEyePosition().subtract(0.0D, 0.2D, 0.0D).add(look.scale(0.6D));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, KIND_BUSTER);
        builder.define(OWNER_ID, -1);
        builder.define(DIR_YAW, 0.0F);
        builder.define(DIR_PITCH, 0.0F);
    }

    /**
     * Buy another cycle of upkeep on a hyperbeam channel — each call resets the keep-alive
     * countdown. Buster beams self-expire and ignore the call.
     */
    public void sustain() {
        this.keepAlive = HYPERBEAM_KEEP_ALIVE_TICKS;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }
        LivingEntity owner = this.getOwner();
        // The pre-decrement runs only for hyperbeams. Starting from 3, three ticks without
        // sustain() leave 2, 1, 0, and the fourth reaches -1 and discards.
        boolean expired = this.getKind() == KIND_BUSTER
                ? this.age >= BUSTER_LIFETIME_TICKS
                : --this.keepAlive < 0;
        // The owner is found by network id in this level, so a caster that is gone from the level
        // or dead ends the beam.
        if (owner == null || !owner.isAlive() || expired) {
            this.discard();
            return;
        }
        this.follow(owner);
        int hitInterval = this.getKind() == KIND_BUSTER ? BUSTER_HIT_INTERVAL_TICKS : HYPERBEAM_HIT_INTERVAL_TICKS;
        // Age is 0 on the first server tick, so the first pulse lands at once. A buster pulses at
        // ages 0, 10, 20 and 30, four pulses before age 40 ends it. A hyperbeam pulses at 0, 20,
        // 40 and so on while sustained.
        if (this.age % hitInterval == 0) {
            this.damageAlongBeam(owner);
        }
        this.age++;
    }

    private void follow(LivingEntity owner) {
        Vec3 look = owner.getLookAngle();
        Vec3 start = origin(owner, look);
        this.setPos(start.x, start.y, start.z);
        this.direction = look.normalize();
        // The server writes the beam direction into the synced data for the renderer.
        float[] yawPitch = AsrielVfxMath.yawPitch(this.direction);
        this.entityData.set(DIR_YAW, yawPitch[0]);
        this.entityData.set(DIR_PITCH, yawPitch[1]);
    }

    private void damageAlongBeam(LivingEntity owner) {
        Vec3 start = this.position();
        double length = this.getLength();
        double halfWidth = this.getWidth() * 0.5D;
        // This is a coarse box around the whole segment, padded by half the width plus one block.
        // The exact tube test below filters its results.
        AABB reach = new AABB(start, start.add(this.direction.scale(length))).inflate(halfWidth + 1.0D);
        for (LivingEntity target : this.level().getEntitiesOfClass(
                LivingEntity.class, reach, entity -> AsrielDamage.canTarget(owner, entity))) {
            Vec3 rel = target.getBoundingBox().getCenter().subtract(start);
            double along = rel.dot(this.direction);
            // Distance is measured from the target's box centre. Up to half the width behind the
            // origin still counts, so targets pressed against the caster are hit.
            if (along < -halfWidth || along > length) {
                continue;
            }
            double radial = rel.subtract(this.direction.scale(along)).length();
            // The target's own half width widens the tube. For example, a hyperbeam (half width 5)
            // hits a 0.6-wide target whose centre is within 5.3 of the axis.
            if (radial > halfWidth + target.getBbWidth() * 0.5D) {
                continue;
            }
            if (this.getKind() == KIND_BUSTER) {
                // Buster beam deals the same flat 25 through each of four damage types.
                int perElementCount = 5;
                AsrielDamage.elemental(target, owner, TensuraDamageTypes.FIRE_ELEMENTAL, BUSTER_DAMAGE_PER_HIT, perElementCount);
                AsrielDamage.elemental(target, owner, TensuraDamageTypes.EARTH_ELEMENTAL, BUSTER_DAMAGE_PER_HIT, perElementCount);
                AsrielDamage.elemental(target, owner, TensuraDamageTypes.GRAVITY_ELEMENTAL, BUSTER_DAMAGE_PER_HIT, perElementCount);
                AsrielDamage.elemental(target, owner, TensuraDamageTypes.HOLY_DAMAGE, BUSTER_DAMAGE_PER_HIT, perElementCount);
            } else {
                AsrielDamage.voidDamage(target, owner, HYPERBEAM_DAMAGE_PER_HIT);
            }
        }
    }

    @Nullable
    public LivingEntity getOwner() {
        // An id of -1, or one no longer in this level, yields null, which tick treats as a lost
        // owner.
        Entity entity = this.level().getEntity(this.entityData.get(OWNER_ID));
        return entity instanceof LivingEntity living ? living : null;
    }

    public int getKind() {
        return this.entityData.get(KIND);
    }

    public float getLength() {
        return this.getKind() == KIND_BUSTER ? BUSTER_LENGTH : HYPERBEAM_LENGTH;
    }

    public float getWidth() {
        return this.getKind() == KIND_BUSTER ? BUSTER_WIDTH : HYPERBEAM_WIDTH;
    }

    public float getDirYaw() {
        return this.entityData.get(DIR_YAW);
    }

    public float getDirPitch() {
        return this.entityData.get(DIR_PITCH);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The beam is never saved, so a reload never restores it. The empty save methods match
        // this, since all state comes from the live owner.
        return false;
    }
}
