/*
 * Represents a placed heart as an entity without physics or gravity that stores its placement tick
 * in synched data, so the server and clients compute the same age. place spawns the heart and then
 * counts the live hearts in range, including itself, to decide whether to start the ritual or tell
 * the player the count. A hit turns the heart back into an item. Saves keep the age rather than
 * the raw tick, and the birth tick is rebuilt on load.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.BarujaConfig;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A Demon Heart set down in the world. Hearts within {@link BarujaConfig#ritualRadius} of each
 * other are tethered (see DemonHeartRenderer); once {@link BarujaConfig#heartsRequired} of them
 * are linked, {@link #place} merges them into a {@link BarujaRitualEntity}.
 */
public class DemonHeartEntity extends Entity {

    /**
     * Game tick at placement. The default of -1 means unknown, and age then falls back to
     * tickCount.
     */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(DemonHeartEntity.class, EntityDataSerializers.INT);

    public DemonHeartEntity(EntityType<? extends DemonHeartEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Places a heart and starts the Baruja ritual if enough hearts are now gathered. */
    public static DemonHeartEntity place(ServerLevel level, Vec3 at, float yaw, Player player) {
        DemonHeartEntity heart = new DemonHeartEntity(DemonEntityRegistration.DEMON_HEART_ENTITY.get(), level);
        heart.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        heart.entityData.set(BORN, (int) level.getGameTime());
        level.addFreshEntity(heart);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.5F, 0.7F);
        BarujaConfig cfg = BarujaConfig.get();
        // A configured radius below 1 is raised to 1 block.
        double radius = Math.max(1.0, cfg.ritualRadius);
        // The new heart is already added, alive and at distance 0, so it always counts itself. The
        // distance filter trims the inflated box down to a sphere.
        List<DemonHeartEntity> near = level.getEntitiesOfClass(DemonHeartEntity.class, heart.getBoundingBox().inflate(radius),
                h -> h.isAlive() && h.distanceTo(heart) <= radius);
        // With heartsRequired 3, four hearts in range pass only the first three in the list to the
        // ritual. A required count below 1 acts as 1.
        if (near.size() >= Math.max(1, cfg.heartsRequired)) {
            BarujaRitualEntity.begin(level, near.subList(0, Math.max(1, cfg.heartsRequired)));
        } else if (player != null) {
            // The message shows the raw configured requirement, not the clamped one.
            player.displayClientMessage(Component.translatable("trnightmare.baruja.hearts", near.size(), cfg.heartsRequired), true);
        }
        return heart;
    }

    public float age(float partial) {
        int born = entityData.get(BORN);
        // Example: born at tick 1000, game time 1040 and partial 0.5 give an age of 40.5.
        return born < 0 ? this.tickCount + partial : level().getGameTime() - born + partial;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, -1);
    }

    @Override
    public boolean isPickable() {
        // Being pickable lets players target and hit the heart, which reaches hurt.
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A hit takes the heart back as an item.
        if (!level().isClientSide() && !isRemoved()) {
            this.spawnAtLocation(new net.minecraft.world.item.ItemStack(DemonEntityRegistration.DEMON_HEART.get()));
            this.discard();
        }
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Example: Age 200 loaded at game time 5000 gives BORN 4800. A missing Age reads as 0, so
        // the heart counts as born at load time.
        entityData.set(BORN, (int) level().getGameTime() - tag.getInt("Age"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", (int) age(0.0F));
    }
}
