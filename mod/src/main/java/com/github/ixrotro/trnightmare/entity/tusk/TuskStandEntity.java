package com.github.ixrotro.trnightmare.entity.tusk;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Tusk stand: a non-solid, unsaved entity that follows its owner, standing behind them
 * and off to one side, and is removed once the owner is gone.
 */
public class TuskStandEntity extends Entity {

    public static final int SUMMON_TICKS = 12;

    public static final int FIRE_TICKS = 6;

    /** Full-scale stand height in blocks per act. */
    public static final float ACT_ONE_HEIGHT = 1.26F;
    public static final float ACT_TWO_HEIGHT = 1.62F;

    /** Model units spanning the stand height per act. */
    public static final double ACT_ONE_UNITS = 20.0;
    public static final double ACT_TWO_UNITS = 22.0;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Owner UUID → active stand (server side). Removed stands are pruned on lookup in {@link #of}. */
    private static final Map<UUID, TuskStandEntity> ACTIVE = new HashMap<>();

    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(TuskStandEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACT =
            SynchedEntityData.defineId(TuskStandEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(TuskStandEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FIRED =
            SynchedEntityData.defineId(TuskStandEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ARM =
            SynchedEntityData.defineId(TuskStandEntity.class, EntityDataSerializers.INT);

    // Set on the server only; the client resolves the owner from the synced id.
    @Nullable
    private LivingEntity owner;
    @Nullable
    private UUID ownerUuid;

    public TuskStandEntity(EntityType<? extends TuskStandEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Stays -1 until ensure stores the owner's network id.
        builder.define(OWNER_ID, -1);
        builder.define(ACT, 1);
        builder.define(BORN, 0);
        // Starts far in the past so a new stand's sinceFired reads as long after any shot.
        builder.define(FIRED, -1000);
        builder.define(ARM, 0);
    }

    // --- Owner registry ---

    /** The live stand bound to {@code owner}, or null if there isn't one. */
    @Nullable
    public static TuskStandEntity of(Entity owner) {
        TuskStandEntity stand = ACTIVE.get(owner.getUUID());
        if (stand == null) return null;
        if (stand.isRemoved()) {
            // The two-argument remove drops the entry only if it still maps to this stand.
            ACTIVE.remove(owner.getUUID(), stand);
            return null;
        }
        return stand;
    }

    /**
     * Ensure {@code owner} has a stand for {@code act}: spawns one if missing, or switches the
     * act of the existing stand (restarting its age) when it differs.
     */
    public static void ensure(LivingEntity owner, int act) {
        if (!(owner.level() instanceof ServerLevel server)) return;

        TuskStandEntity existing = of(owner);
        // Game time is truncated to int because BORN and FIRED are synced as INT.
        int now = (int) server.getGameTime();
        // A stand in a different level than the owner is not reused. It is discarded and replaced
        // below.
        if (existing != null && existing.level() == server) {
            if (existing.act() != act) {
                existing.entityData.set(ACT, act);
                // Resetting BORN restarts age(), so an act switch behaves like a fresh summon.
                existing.entityData.set(BORN, now);
                server.playSound(null, existing.getX(), existing.getY(), existing.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.8F);
            }
            return;
        }

        if (existing != null) {
            ACTIVE.remove(owner.getUUID(), existing);
            existing.discard(); // stranded in another level — clear it out
        }

        TuskStandEntity stand = new TuskStandEntity(NightmareEntityTypes.TUSK_STAND.get(), server);
        stand.owner = owner;
        stand.ownerUuid = owner.getUUID();
        stand.entityData.set(OWNER_ID, owner.getId());
        stand.entityData.set(ACT, act);
        stand.entityData.set(BORN, now);
        Vec3 home = home(owner, act, 1.0F);
        stand.setPos(home.x, home.y, home.z);
        server.addFreshEntity(stand);
        // Registered after spawning. A stand whose tick finds itself missing from ACTIVE discards
        // itself.
        ACTIVE.put(owner.getUUID(), stand);
        server.playSound(null, home.x, home.y, home.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    /** Dismiss {@code owner}'s stand, if any, with an exit sound. */
    public static void dismiss(LivingEntity owner) {
        // The entry is removed even if the stand was already removed. The sound plays only for a
        // live stand.
        TuskStandEntity stand = ACTIVE.remove(owner.getUUID());
        if (stand != null && !stand.isRemoved()) {
            stand.level().playSound(null, stand.getX(), stand.getY(), stand.getZ(),
                    SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.7F, 1.3F);
            stand.discard();
        }
    }

    // --- Placement ---

    /** The stand height at this act, scaled by the owner's size. */
    public static float height(LivingEntity owner, int act) {
        // Owner height relative to 1.8, clamped to 0.4..3.0. An owner 0.9 tall gives 0.5, so act
        // one stands 0.63 high.
        float eh = Mth.clamp(owner.getBbHeight() / 1.8F, 0.4F, 3.0F);
        return (act == 2 ? ACT_TWO_HEIGHT : ACT_ONE_HEIGHT) * eh;
    }

    /** The owner's body-facing direction (horizontal), partial-tick interpolated. */
    public static Vec3 facing(LivingEntity owner, float partial) {
        float yaw = Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot);
        return Vec3.directionFromRotation(0.0F, yaw);
    }

    /**
     * The standing position: behind the owner and off to one side, lifted by an
     * act-dependent amount, all scaled by the owner's size.
     */
    public static Vec3 home(LivingEntity owner, int act, float partial) {
        Vec3 fwd = facing(owner, partial);
        // Facing has zero pitch, so this cross product is a horizontal unit vector perpendicular
        // to it.
        Vec3 left = UP.cross(fwd).normalize();
        float sc = Mth.clamp(owner.getBbHeight() / 1.8F, 0.4F, 3.0F);
        double upUnits = act == 2 ? 0.36 : 0.58;
        // At scale 1 in act one, the stand sits 0.55 behind, 0.75 against the left vector, and
        // 0.58 up from the owner's feet.
        return owner.getPosition(partial)
                .add(fwd.scale(-0.55 * sc))
                .add(left.scale(-0.75 * sc))
                .add(0.0, upUnits * sc, 0.0);
    }

    /**
     * World position of a stand hand ({@code arm} 0 = left, 1 = right), computed from
     * model-unit offsets relative to {@link #home}.
     */
    public Vec3 hand(LivingEntity owner, int arm) {
        int act = act();
        Vec3 fwd = facing(owner, 1.0F);
        Vec3 left = UP.cross(fwd).normalize();
        // Blocks per model unit. In act one at scale 1 that is 1.26 / 20 = 0.063.
        double units = height(owner, act) / (act == 2 ? ACT_TWO_UNITS : ACT_ONE_UNITS);
        double side = arm == 0 ? 1.0 : -1.0; // entity +X = owner left
        // Act one's right hand is 3 units to the side, 8.3 up and 4.2 forward: -0.189, 0.523 and
        // 0.265 blocks at scale 1.
        Vec3 model = act == 2
                ? new Vec3(side * 3.5, 11.5, 7.7)
                : new Vec3(side * 3.0, 8.3, 4.2);
        return home(owner, act, 1.0F)
                .add(left.scale(model.x * units))
                .add(UP.scale(model.y * units))
                .add(fwd.scale(model.z * units));
    }

    /** Record that {@code arm} fired this tick. */
    public void markFired(int arm) {
        // Stored as int game time like BORN, so sinceFired compares like with like.
        this.entityData.set(FIRED, (int) this.level().getGameTime());
        // Masked so ARM is always 0 or 1, whatever arm is passed.
        this.entityData.set(ARM, arm & 1);
    }

    public int act() {
        return this.entityData.get(ACT);
    }

    public int arm() {
        return this.entityData.get(ARM);
    }

    public float age(float partial) {
        // Uses the local level's game time, so clients and server compute the same age from the
        // synced BORN.
        return (this.level().getGameTime() - this.entityData.get(BORN)) + partial;
    }

    public float sinceFired(float partial) {
        return (this.level().getGameTime() - this.entityData.get(FIRED)) + partial;
    }

    @Nullable
    public LivingEntity ownerClient() {
        // Resolves the owner from the synced id, which is all the client has.
        return this.level().getEntity(this.entityData.get(OWNER_ID)) instanceof LivingEntity living ? living : null;
    }

    // --- Server tick: follow the owner ---

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel server)) return;

        LivingEntity live = this.owner;
        // The of(live) check also drops a stand that ACTIVE no longer points to, for example one
        // that has been replaced.
        if (live == null || !live.isAlive() || live.isRemoved() || live.level() != server
                || of(live) != this) {
            // Owner gone (death, unload, dimension) — self-clean so no stand outlives them.
            if (ownerUuid != null) ACTIVE.remove(ownerUuid, this);
            this.discard();
            return;
        }
        // Follows the owner every server tick at partial 1. Rendering interpolates with its own
        // partial tick.
        Vec3 home = home(live, act(), 1.0F);
        this.setPos(home.x, home.y, home.z);
    }

    // --- Entity plumbing ---

    @Override
    public boolean isPickable() {
        return false; // never targetable
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true; // attacks on the stand do nothing
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        return dist < 128.0 * 128.0; // rendered up to 128 blocks away
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

}
