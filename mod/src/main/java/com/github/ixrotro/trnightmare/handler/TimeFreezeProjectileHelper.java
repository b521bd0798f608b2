package com.github.ixrotro.trnightmare.handler;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Pins in-flight {@link Projectile}s while time is frozen around them and restores their motion once
 * they are released.
 *
 * <p>Each freeze tick zeroes the projectile's {@code deltaMovement} and turns its gravity off. The
 * motion saved on the first freeze tick is kept across further freeze ticks, since the live motion is
 * zero by then.
 */
public final class TimeFreezeProjectileHelper {

    /**
     * Saved motion by projectile UUID. Not per level: restore looks the projectile up in every level.
     */
    private static final Map<UUID, SavedMotion> SAVED = new java.util.concurrent.ConcurrentHashMap<>();

    private TimeFreezeProjectileHelper() {}

    /**
     * A freeze tick: save the projectile's live {@code deltaMovement}/gravity flag unless a saved
     * motion at least as fast already exists, then pin it in place.
     */
    public static void onFreezeTick(Projectile projectile) {
        Vec3 currentVelocity = projectile.getDeltaMovement();
        // The faster motion is kept. Example: the first freeze tick saves (3, 0, 0), whose squared
        // length is 9. Later ticks see zero motion, 0 ≤ 9, so the save is kept. A push to speed 4
        // during the freeze (16 > 9) replaces it.
        SAVED.compute(projectile.getUUID(), (id, saved) -> {
            if (saved != null && currentVelocity.lengthSqr() <= saved.velocity.lengthSqr()) {
                return saved;
            }
            return new SavedMotion(currentVelocity,
                    saved != null ? saved.noGravity : projectile.isNoGravity());
        });
        // Pinning must come after saving; zeroing first would save a zero velocity.
        projectile.setDeltaMovement(Vec3.ZERO);
        // Gravity is turned off so the projectile does not drop between freeze ticks.
        projectile.setNoGravity(true);
    }

    /**
     * Restores the saved motion and gravity flag of every saved projectile that {@code stillFrozen} no
     * longer reports as frozen, and removes its entry. Entries of dead projectiles are removed as
     * well; entries of projectiles that can't be found are kept.
     */
    public static void tickRestore(java.util.function.Predicate<Entity> stillFrozen) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server running, entries are left untouched until a later call.
        if (server == null) {
            return;
        }

        // Removing through the entry-set iterator removes from the map, and ConcurrentHashMap
        // iteration does not throw if onFreezeTick adds entries meanwhile.
        Iterator<Map.Entry<UUID, SavedMotion>> it = SAVED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SavedMotion> entry = it.next();

            Entity entity = findEntity(server, entry.getKey());
            // Projectiles not found in any level may be in an unloaded chunk, so their entries stay
            // until they load again.
            if (entity == null) {
                continue;
            }
            // Entries for projectiles no longer alive are dropped so the map does not keep them.
            if (!(entity instanceof Projectile projectile) || !projectile.isAlive()) {
                it.remove();
                continue;
            }

            // Still frozen: the entry stays and the projectile stays pinned.
            if (stillFrozen.test(projectile)) {
                continue;
            }

            SavedMotion saved = entry.getValue();
            projectile.setDeltaMovement(saved.velocity);
            projectile.lerpMotion(saved.velocity.x, saved.velocity.y, saved.velocity.z);
            // Restores the earlier gravity flag, so a projectile that already had no gravity keeps
            // it.
            projectile.setNoGravity(saved.noGravity);
            // Mark the motion as changed so it gets synced.
            projectile.hasImpulse = true;
            projectile.hurtMarked = true;
            it.remove();
        }
    }

    @Nullable
    private static Entity findEntity(MinecraftServer server, UUID id) {
        // The first level holding the UUID wins.
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * The velocity/gravity-flag snapshot saved at freeze time, restored on release.
     */
    private record SavedMotion(Vec3 velocity, boolean noGravity) {}
}
