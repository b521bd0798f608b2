/*
 * Runs a timed session that moves a player and nearby non-allied living entities into that
 * player's own inner-world dimension, then sends each back to where it stood. begin records each
 * entity's position and facing in RETURNS, keyed by owner and then entity, and registers a
 * countdown in ACTIVE. The server tick handler counts every session down by one per tick and calls
 * endSession when it runs out; endSession can also be called directly. Both maps are shared static
 * state keyed by the owner's UUID.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.InnerWorldReturnAnchorHelper;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class AbaddonInnerWorldSessionHelper {

    /**
     * Records are immutable, so the tick handler replaces the whole Session each tick to store the
     * lower count.
     */
    public record Session(UUID ownerId, int ticksLeft) {
    }

    /**
     * Position and facing captured just before an entity is moved into the inner world.
     */
    public record GuestReturn(
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yRot,
            float xRot) {
    }

    private static final double PULL_RADIUS = 24.0D;
    /**
     * At most one session per owner UUID; begin refuses to start a second one.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<UUID, GuestReturn>> RETURNS = new ConcurrentHashMap<>();

    private AbaddonInnerWorldSessionHelper() {
    }

    /**
     * Returns false for a null owner, an owner with no server, or an owner whose session is
     * already active. Creative players are never pulled. Guests are recorded and moved before the
     * owner, and the session is registered only after everyone has moved.
     */
    public static boolean begin(ServerPlayer owner, int durationTicks) {
        if (owner == null || owner.getServer() == null || ACTIVE.containsKey(owner.getUUID())) {
            return false;
        }
        MinecraftServer server = owner.getServer();
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
        double sx = InnerWorldDimensionService.spawnX();
        double sy = InnerWorldDimensionService.spawnY();
        double sz = InnerWorldDimensionService.spawnZ();

        AABB pullBox = owner.getBoundingBox().inflate(PULL_RADIUS);
        List<LivingEntity> victims = owner.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                pullBox,
                living -> living.isAlive()
                        && living != owner
                        && !living.isAlliedTo(owner)
                        && (!(living instanceof Player player) || !player.isCreative()));

        for (LivingEntity entity : victims) {
            storeReturn(owner.getUUID(), entity);
            teleportToInner(entity, inner, sx, sy, sz);
        }

        storeReturn(owner.getUUID(), owner);
        teleportToInner(owner, inner, sx, sy, sz);

        ACTIVE.put(owner.getUUID(), new Session(owner.getUUID(), durationTicks));
        return true;
    }

    public static boolean isActive(UUID ownerId) {
        return ACTIVE.containsKey(ownerId);
    }

    public static void endSession(ServerPlayer owner) {
        if (owner == null || owner.getServer() == null) {
            return;
        }
        endSession(owner.getUUID(), owner.getServer());
    }

    /**
     * Removes the session and its return table first, so a second call finds nothing to do. An
     * entity that is not found alive in any loaded level is skipped, and its return position is
     * dropped with the table.
     */
    public static void endSession(UUID ownerId, MinecraftServer server) {
        if (server == null) {
            return;
        }
        ACTIVE.remove(ownerId);
        Map<UUID, GuestReturn> returns = RETURNS.remove(ownerId);
        if (returns == null || returns.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, GuestReturn> entry : returns.entrySet()) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(entry.getKey()) instanceof LivingEntity entity && entity.isAlive()) {
                    returnEntity(entity, entry.getValue(), server);
                    break;
                }
            }
        }
    }

    /**
     * A session started with n ticks ends on the nth tick; a duration of 1 or less ends on the
     * first tick. ConcurrentHashMap's iterator tolerates the put and remove calls made during the
     * loop.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Session>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> entry = it.next();
            Session session = entry.getValue();
            int left = session.ticksLeft() - 1;
            if (left <= 0) {
                // endSession already removes the entry from ACTIVE, so it.remove() finds it gone
                // and has no further effect.
                endSession(entry.getKey(), server);
                it.remove();
                continue;
            }
            ACTIVE.put(entry.getKey(), new Session(session.ownerId(), left));
        }
    }

    /**
     * Also hands the entity to InnerWorldReturnAnchorHelper. Storing the same entity again under
     * the same owner overwrites its earlier position.
     */
    private static void storeReturn(UUID sessionOwner, LivingEntity entity) {
        InnerWorldReturnAnchorHelper.rememberReturn(sessionOwner, entity);
        RETURNS.computeIfAbsent(sessionOwner, ignored -> new ConcurrentHashMap<>())
                .put(entity.getUUID(), new GuestReturn(
                        entity.level().dimension(), entity.getX(), entity.getY(), entity.getZ(),
                        entity.getYRot(), entity.getXRot()));
    }

    private static void teleportToInner(LivingEntity entity, ServerLevel inner, double x, double y, double z) {
        SpawnPointHelper.teleportToAcrossDimensions(
                entity, inner.dimension(), x, y, z, entity.getYRot(), entity.getXRot());
    }

    /**
     * If the recorded dimension no longer exists, the entity goes to the overworld at the stored
     * coordinates instead.
     */
    private static void returnEntity(LivingEntity entity, GuestReturn ret, MinecraftServer server) {
        InnerWorldReturnAnchorHelper.clearReturn(entity);
        ResourceKey<Level> key = ret.dimension();
        ServerLevel level = server.getLevel(key);
        if (level == null) {
            level = server.overworld();
            key = Level.OVERWORLD;
        }
        SpawnPointHelper.teleportToAcrossDimensions(
                entity, key, ret.x(), ret.y(), ret.z(), ret.yRot(), ret.xRot());
    }
}
