package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.feature.nation.DefenseBlockEntity;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible seat that a player rides to man a defense block. It removes itself
 * once its block is gone or after sitting empty for a while.
 */
public class TurretSeatEntity extends Entity {

    /**
     * Empty ticks allowed before cleanup. The seat is discarded on the 41st empty tick in a row,
     * about two seconds at 20 ticks a second.
     */
    private static final int IDLE_TICKS = 40;

    @Nullable
    private BlockPos turret; // the defense block this seat belongs to
    private int idle;

    public TurretSeatEntity(EntityType<? extends TurretSeatEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the seat where place() put it. tick() also zeroes its
        // motion each tick.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a seat over the given block — null when the entity could not be created. */
    @Nullable
    public static TurretSeatEntity place(ServerLevel level, BlockPos turret) {
        TurretSeatEntity seat = NationSiegeRegistry.TURRET_SEAT.get().create(level);
        if (seat == null) return null;
        // An immutable copy, so a mutable position passed in cannot move this seat's block later.
        seat.turret = turret.immutable();
        // centered on the block, slightly above its base
        seat.moveTo(turret.getX() + 0.5, turret.getY() + 0.45, turret.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(seat);
        return seat;
    }

    /** The defense block this seat belongs to. */
    @Nullable
    public BlockPos turret() {
        return this.turret;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        this.setDeltaMovement(0, 0, 0); // the seat never moves
        // Cleanup and idle counting run only on the server.
        if (!(this.level() instanceof ServerLevel level)) return;
        // drop the seat once its defense block is gone (unloaded chunks keep it)
        if (this.turret == null || (level.isLoaded(this.turret)
                && !(level.getBlockEntity(this.turret) instanceof DefenseBlockEntity))) {
            // Passengers are ejected before discarding, so a gunner is never left riding a removed
            // seat.
            this.ejectPassengers();
            this.discard();
            return;
        }
        if (this.getPassengers().isEmpty()) { // empty seats clean themselves up
            if (++this.idle > IDLE_TICKS) this.discard();
        } else {
            // Any passenger resets the count, so only consecutive empty ticks lead to removal.
            this.idle = 0;
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return this.getPassengers().isEmpty(); // one gunner a seat
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A save without the key loads as null, and the next server tick then discards the seat.
        this.turret = tag.contains("Turret") ? BlockPos.of(tag.getLong("Turret")) : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.turret != null) tag.putLong("Turret", this.turret.asLong());
    }
}
