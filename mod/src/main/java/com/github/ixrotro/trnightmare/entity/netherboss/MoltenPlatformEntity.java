/*
 * Raises a solid, non-saved slab out of the floor under an owner's control, lowers it again on
 * request after a warning, and removes it once the owner has been missing or dead for a while.
 * raise is the entry point: it fixes size, skin, birth tick and floor height, then spawns the slab
 * with its top level with the floor. Each server tick, wantedTop turns the birth age and any
 * pending sink into a target Y, and tick moves the slab there, carrying standing entities upward.
 * Size, skin, birth tick and warning start are synced so clients can size the box and animate from
 * game time.
 */
package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.registry.entity.NetherBossRegistration;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class MoltenPlatformEntity extends Entity {
    public static final int ISLAND = 0, DAIS = 1;
    /** Widest a platform ever gets. */
    public static final float MAX_WIDTH = 4.0F;
    /**
     * Ticks of warning before a sink starts moving, and ticks each descent or resurfacing takes; a
     * sink lasts 60 ticks plus its hold time.
     */
    public static final int SINK_WARN = 40;
    public static final int SINK_MOVE = 20;

    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(MoltenPlatformEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(MoltenPlatformEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.defineId(MoltenPlatformEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WARN_START = SynchedEntityData.defineId(MoltenPlatformEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(MoltenPlatformEntity.class, EntityDataSerializers.INT);

    /**
     * Null only for a platform not made through raise; tick discards those on the server.
     */
    @Nullable private UUID owner;
    /**
     * Base Y: the box bottom rests here when fully risen and sits one height below it at birth.
     */
    private double floor;
    private int riseTicks = 30;
    // until when the current sink is in effect: start delay + descent + hold
    private int sunkUntil = -1;
    /**
     * Ticks the owner has been found missing or dead, counted in steps of 20.
     */
    private int orphan;

    public MoltenPlatformEntity(EntityType<? extends MoltenPlatformEntity> type, Level level) {
        super(type, level);
        // Position is set directly from wantedTop each server tick, so physics and gravity would
        // only fight it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Width is clamped to 1..4 (6 becomes 4), height to at least 0.25, and riseTicks to at least 1
     * so wantedTop never divides by zero.
     */
    public static MoltenPlatformEntity raise(ServerLevel level, Entity owner, Vec3 base, float width, float height, int skin, int riseTicks) {
        MoltenPlatformEntity platform = new MoltenPlatformEntity(NetherBossRegistration.MOLTEN_PLATFORM.get(), level);
        platform.entityData.set(WIDTH, Mth.clamp(width, 1.0F, MAX_WIDTH));
        platform.entityData.set(HEIGHT, Math.max(0.25F, height));
        platform.entityData.set(SKIN, skin);
        platform.entityData.set(BORN, (int) level.getGameTime());
        platform.owner = owner.getUUID();
        platform.floor = base.y;
        platform.riseTicks = Math.max(1, riseTicks);
        // Must come before moveTo so the box is built from the new size and not the default
        // MAX_WIDTH by 1.
        platform.refreshDimensions();
        // spawn below the floor: it surfaces instead of popping in
        platform.moveTo(base.x, base.y - platform.height(), base.z, 0, 0);
        level.addFreshEntity(platform);
        return platform;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(WIDTH, MAX_WIDTH);
        builder.define(HEIGHT, 1.0F);
        builder.define(SKIN, 0);
        // -1000 keeps warnAge far above 60 for a new platform, so it does not count as sinking.
        builder.define(WARN_START, -1000);
        builder.define(BORN, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients learn a new size here; without the refresh their box keeps the old dimensions.
        if (WIDTH.equals(key) || HEIGHT.equals(key)) this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.fixed(this.width(), this.height());
    }

    public float width() { return this.entityData.get(WIDTH); }
    public float height() { return this.entityData.get(HEIGHT); }
    public int skin() { return this.entityData.get(SKIN); }

    /** ticks since the sink warning started; for the renderer */
    public float warnAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(WARN_START) + partial;
    }

    public float bornAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(BORN) + partial;
    }

    public boolean ownedBy(Entity entity) {
        return this.owner != null && this.owner.equals(entity.getUUID());
    }

    public boolean sinking() {
        // sunkUntil is server-only, so on clients this covers only the 60 ticks of warning and
        // descent, not the hold or resurfacing.
        return this.sunkUntil > 0 || this.warnAge(0) < SINK_WARN + SINK_MOVE;
    }

    public void sink(int ticks) {
        // A repeat call during a sink is ignored rather than restarting the warning. Example: at
        // tick 1000 with ticks 40, sunkUntil becomes 1100.
        if (this.sinking()) return;
        this.entityData.set(WARN_START, (int) this.level().getGameTime());
        this.sunkUntil = (int) this.level().getGameTime() + SINK_WARN + SINK_MOVE + ticks;
    }

    public boolean supports(Entity entity) {
        var box = this.getBoundingBox();
        var feet = entity.getBoundingBox();
        // Needs horizontal overlap and feet between 0.35 below and 1.6 above the top; with the top
        // at 65, feet at 64.7 count, feet at 66.6 do not.
        return feet.maxX > box.minX && feet.minX < box.maxX && feet.maxZ > box.minZ && feet.minZ < box.maxZ
                && feet.minY >= box.maxY - 0.35 && feet.minY < box.maxY + 1.6;
    }

    /**
     * Returns the wanted Y of the box bottom, not the top surface.
     */
    private double wantedTop() {
        long now = this.level().getGameTime();
        float born = this.bornAge(0);
        double up = Mth.clamp(born / this.riseTicks, 0, 1);
        // Smoothstep easing: with riseTicks 30, age 7.5 gives 0.25, then 0.156; age 15 gives 0.5.
        up = up * up * (3 - 2 * up);
        if (this.sunkUntil > 0) {
            int start = this.entityData.get(WARN_START);
            // Descent runs from 40 to 60 ticks after the warning; once now reaches sunkUntil, the
            // next branch ramps down back to 0 over 20 ticks.
            double down = Mth.clamp((now - start - SINK_WARN) / (double) SINK_MOVE, 0, 1);
            if (now >= this.sunkUntil) {
                down = 1 - Mth.clamp((now - this.sunkUntil) / (double) SINK_MOVE, 0, 1);
                // Side effect: ends the sink, so sinking() and sink() work normally again.
                if (down <= 0) this.sunkUntil = -1;
            }
            // At full descent up is -0.1, so the top ends a tenth of the height below the floor;
            // with height 2 and floor 64, Y is 61.8.
            up = Math.min(up, 1 - down * 1.1);
        }
        return this.floor - this.height() + this.height() * up;
    }

    @Override
    public void tick() {
        super.tick();
        // Movement and ownership are handled on the server only; clients follow through position
        // sync.
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.owner == null) {
            this.discard();
            return;
        }
        // the platform vanishes once its owner has been gone or dead for a while
        if (this.tickCount % 20 == 0) {
            var boss = level.getEntity(this.owner);
            // Any live sighting resets the count, so discard needs three failing checks in a row.
            this.orphan = boss == null || !boss.isAlive() ? this.orphan + 20 : 0;
            if (this.orphan >= 60) {
                this.discard();
                return;
            }
        }

        double y = this.wantedTop();
        double dy = y - this.getY();
        // Skips sub-threshold moves so a settled platform does not reset its position every tick.
        if (Math.abs(dy) > 1.0E-4) {
            // while rising, lift anything standing on the platform along with it
            if (dy > 0) {
                var lifted = this.getBoundingBox().move(0, dy, 0);
                for (var rider : level.getEntities(this, lifted.inflate(0, 0.05, 0),
                        e -> !(e instanceof MoltenPlatformEntity) && !e.isSpectator() && !e.noPhysics)) {
                    // Riders already above the new top are left alone; the rest are set 0.01 above
                    // it.
                    if (rider.getBoundingBox().minY < lifted.maxY) {
                        rider.setPos(rider.getX(), lifted.maxY + 0.01, rider.getZ());
                    }
                }
            }
            // Riders are placed before the platform moves, so its new box does not push into them.
            this.setPos(this.getX(), y, this.getZ());
        }
    }

    @Override
    public boolean canBeCollidedWith() { return true; }
    @Override
    public boolean canCollideWith(Entity entity) { return false; }
    @Override
    public boolean isPushable() { return false; }
    @Override
    public boolean isPickable() { return false; }
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * Never written to saves and its save data is empty, so platforms do not survive a reload.
     */
    @Override
    public boolean shouldBeSaved() { return false; }
    @Override
    public boolean isOnFire() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
