package com.github.ixrotro.trnightmare.event;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Holds projectiles frozen by a time stop: their motion and gravity setting are saved in the
 * projectile's persistent data, the projectile is kept still without gravity while frozen, and the
 * saved state is restored once the freeze lets go.
 */
public final class TimeFreezeProjectileHelper {

    /** Compound tag saving the pre-freeze motion and gravity of a projectile frozen by Time Freeze. */
    private static final String TAG = "trnightmare_timestop_motion";

    /** Projectiles currently held, so their saved motion can be restored later. */
    private static final Map<UUID, Projectile> HELD = new ConcurrentHashMap<>();

    private TimeFreezeProjectileHelper() {}

    /** Called while a time stop holds a projectile: saves its motion and registers it for restoration,
     *  then stops it and disables its gravity. */
    public static void onFreezeTick(Projectile projectile) {
        Vec3 motion = projectile.getDeltaMovement();
        CompoundTag data = projectile.getPersistentData();
        // If the tag is present, the projectile is already frozen. The gravity flag must be saved
        // here, before setNoGravity(true) below overwrites it.
        if (!data.contains(TAG, Tag.TAG_COMPOUND)) {
            // First frozen tick: remember the current motion and gravity setting.
            data.put(TAG, write(motion, projectile.isNoGravity()));
        } else if (motion.lengthSqr() > 1.0E-8) {
            // Something may push the projectile during the freeze; keep the larger of the two motions.
            CompoundTag saved = data.getCompound(TAG);
            // Squared lengths are compared, so the 1.0E-8 threshold means a speed of 1.0E-4.
            // Motion below that is treated as zero.
            if (motion.lengthSqr() > velocity(saved).lengthSqr()) {
                // The gravity flag comes from the first save, because projectile.isNoGravity() is
                // already true by now.
                data.put(TAG, write(motion, saved.getBoolean("ng")));
            }
        }
        // Putting the projectile in again each tick is harmless, since the map holds at most one
        // entry per UUID.
        HELD.put(projectile.getUUID(), projectile);
        projectile.setDeltaMovement(Vec3.ZERO);
        projectile.setNoGravity(true);
    }

    /** True when a time stop froze this projectile and therefore owns its saved motion/gravity. */
    public static boolean isHeld(Entity entity) {
        // Both conditions are required. If something turns gravity back on, the projectile is no
        // longer treated as held.
        return entity instanceof Projectile && entity.isNoGravity()
                && entity.getPersistentData().contains(TAG, Tag.TAG_COMPOUND);
    }

    /** Restores the saved motion and gravity setting and stops holding the projectile. */
    public static void restore(Projectile projectile) {
        // The entry is removed first, so restore also works when called directly rather than from
        // tickRestore.
        HELD.remove(projectile.getUUID());
        CompoundTag data = projectile.getPersistentData();
        if (!data.contains(TAG, Tag.TAG_COMPOUND)) return;
        CompoundTag saved = data.getCompound(TAG);
        // The tag is removed before motion is applied, so isHeld is false afterwards and a later
        // freeze saves fresh motion.
        data.remove(TAG);
        Vec3 v = velocity(saved);
        projectile.setDeltaMovement(v);
        projectile.lerpMotion(v.x, v.y, v.z);
        // Restore the gravity setting saved at freeze time.
        projectile.setNoGravity(saved.getBoolean("ng"));
        // Mark the projectile so the new motion is synced to clients.
        projectile.hasImpulse = true;
        // Both flags are set to mark the projectile so the new motion is synced to clients.
        projectile.hurtMarked = true;
    }

    /** Drops removed projectiles and restores every held projectile for which {@code stillFrozen}
     *  no longer holds. */
    public static void tickRestore(Predicate<Entity> stillFrozen) {
        if (HELD.isEmpty()) return;
        var it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Projectile projectile = it.next().getValue();
            // Removed projectiles are dropped without being restored. The ConcurrentHashMap
            // iterator supports remove.
            if (projectile.isRemoved()) { it.remove(); continue; }
            if (!stillFrozen.test(projectile)) {
                it.remove();
                restore(projectile);
            }
        }
    }

    /** Restores every held projectile. */
    public static void restoreAll() {
        // The values are copied first because restore removes entries from HELD. The clear
        // afterwards drops anything still left.
        for (Projectile projectile : new ArrayList<>(HELD.values())) restore(projectile);
        HELD.clear();
    }

    private static CompoundTag write(Vec3 motion, boolean previousNoGravity) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("vx", motion.x);
        tag.putDouble("vy", motion.y);
        tag.putDouble("vz", motion.z);
        tag.putBoolean("ng", previousNoGravity);
        return tag;
    }

    private static Vec3 velocity(CompoundTag tag) {
        return new Vec3(tag.getDouble("vx"), tag.getDouble("vy"), tag.getDouble("vz"));
    }
}
