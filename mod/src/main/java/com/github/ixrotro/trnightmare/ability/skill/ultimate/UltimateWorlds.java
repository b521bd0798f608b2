/*
 * Runs timed sessions that pull a player and nearby living entities into that player's inner world
 * dimension and later send each one back to where it stood. Sessions sit in a static map keyed by
 * owner UUID. begin records each captured entity's origin both in the session and in the entity's
 * persistent data, and end teleports every recorded entity back. A server tick handler ends
 * sessions that expire, or whose owner dies, leaves the inner world or loses the skill. Join,
 * login and logout handlers use the persistent return tag to re-link or return entities that were
 * unloaded or offline when their session changed.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.flame.NihilisticWorldSessionHelper;
import com.github.ixrotro.trnightmare.ability.session.DeathWorldSessionHelper;
import com.github.ixrotro.trnightmare.ability.session.TemptationSessionHelper;
import com.github.ixrotro.trnightmare.main.astaroth.FallenWorldSessionHelper;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class UltimateWorlds {
    /**
     * Key of the return tag in an entity's persistent data; its presence marks an entity as
     * captured and still owed a trip back. The keys below name the fields inside that tag.
     */
    private static final String RETURN = "tk_ultimate_world_return";
    private static final String OWNER = "owner";
    private static final String DIMENSION = "dimension";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String YAW = "yaw";
    private static final String PITCH = "pitch";
    /**
     * One session per owner UUID. end removes the entry before acting, so a repeated end for the
     * same owner does nothing.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();

    private UltimateWorlds() {}

    /**
     * until is a server tick count, compared with getTickCount in tick. returns maps each captured
     * entity's UUID to its return tag in capture order, with the owner first.
     */
    private record Session(String kind, LivingEntity owner, ManasSkillInstance skill, long until, Map<UUID, CompoundTag> returns) {}

    /**
     * True only when the owner has a session and its kind matches exactly.
     */
    public static boolean active(UUID ownerId, String kind) {
        Session session = ACTIVE.get(ownerId);
        return session != null && session.kind.equals(kind);
    }

    /**
     * Returns true only when entities were actually moved. The false branches cover a non-player
     * owner or bad arguments, a toggle-off, standing in someone else's inner world, and a missing
     * Inner World.
     */
    public static boolean begin(LivingEntity ownerEntity, ManasSkillInstance skill, double radius, int durationTicks, String kind) {
        if (!(ownerEntity instanceof ServerPlayer owner) || owner.getServer() == null || skill == null || radius <= 0.0 || durationTicks <= 0) return false;
        // A second begin while a session is open acts as a toggle: it ends the running session, of
        // any kind, and reports false.
        if (ACTIVE.containsKey(owner.getUUID())) {
            end(owner.getUUID(), owner.getServer());
            return false;
        }
        UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(owner.level());
        // Using the skill inside another player's inner world is refused; for the lilith kind it
        // also tears down that other owner's sessions.
        if (dimOwner != null && !dimOwner.equals(owner.getUUID())) {
            if ("lilith".equals(kind)) cancelOther(dimOwner, owner.getServer());
            return false;
        }
        if (!InnerWorldAccess.hasInnerWorld(owner)) {
            owner.sendSystemMessage(Component.literal("This ability requires Inner World."));
            return false;
        }
        // Clears this owner's sessions in this class and in the helpers listed in cancelOther
        // before starting, so none of those stays open alongside the new one.
        cancelOther(owner.getUUID(), owner.getServer());
        ServerLevel origin = owner.serverLevel();
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(owner.getServer(), owner.getUUID());
        if (inner == null) return false;
        List<LivingEntity> captured = new ArrayList<>();
        captured.add(owner);
        // Targets in the grown box must be alive, not allied to the owner, not creative players
        // and not holding the same skill. The owner was added first, so the owner is teleported
        // first.
        captured.addAll(origin.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(radius),
                target -> target.isAlive() && target != owner && !target.isAlliedTo(owner)
                        && (!(target instanceof Player player) || !player.isCreative())
                        && !immune(target, kind)));
        // The deadline is measured on the server tick counter, while the skill tag further down
        // stores the inner world's game time plus the same duration.
        Session session = new Session(kind, owner, skill, owner.getServer().getTickCount() + durationTicks, new LinkedHashMap<>());
        ACTIVE.put(owner.getUUID(), session);
        try {
            for (LivingEntity living : captured) {
                CompoundTag ret = createReturnTag(owner.getUUID(), living);
                // The session keeps a copy and the entity keeps the original, so a change to one
                // does not leak into the other. The persistent tag lets recover find the entity's
                // way back after an unload or relog.
                session.returns.put(living.getUUID(), ret.copy());
                living.getPersistentData().put(RETURN, ret);
                SpawnPointHelper.teleportToAcrossDimensions(living, inner.dimension(), InnerWorldDimensionService.spawnX(), InnerWorldDimensionService.spawnY(), InnerWorldDimensionService.spawnZ(), living.getYRot(), living.getXRot());
            }
            CompoundTag tag = skill.getOrCreateTag();
            tag.putLong("trnightmare_" + kind + "_world_until", inner.getGameTime() + durationTicks);
            skill.markDirty();
            return true;
        } catch (RuntimeException ex) {
            end(owner.getUUID(), owner.getServer());
            throw ex;
        }
    }

    /**
     * Resets the skill's deadline tags to 0 and teleports back each recorded entity that can still
     * be found. Entities not found keep their persistent return tag and are sent back by recover
     * when they load again. With a null server the session is removed but both steps are skipped.
     */
    public static void end(UUID ownerId, MinecraftServer server) {
        Session session = ACTIVE.remove(ownerId);
        if (session == null || server == null) return;
        CompoundTag tag = session.skill.getOrCreateTag();
        tag.putLong("trnightmare_" + session.kind + "_world_until", 0L);
        if ("livyatan".equals(session.kind)) {
            tag.putLong("trnightmare_livyatan_flood_sky_until", 0L);
        }
        session.skill.markDirty();
        for (Map.Entry<UUID, CompoundTag> entry : session.returns.entrySet()) {
            Entity found = findEntity(server, entry.getKey());
            if (found != null) returnEntity(found, entry.getValue(), server);
        }
    }

    /**
     * An entity is immune when it holds the trnightmare skill named by kind; for livyatan, holding
     * deluge also counts.
     */
    private static boolean immune(LivingEntity target, String kind) {
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        return storage.getSkill(ResourceLocation.parse("trnightmare:" + kind)).isPresent()
                || "livyatan".equals(kind) && storage.getSkill(ResourceLocation.parse("trnightmare:deluge")).isPresent();
    }

    /**
     * Ends this class's session for the owner and, if the owner is online, the sessions kept by
     * the other world helpers for that player.
     */
    private static void cancelOther(UUID ownerId, MinecraftServer server) {
        if (server == null) return;
        end(ownerId, server);
        ServerPlayer player = server.getPlayerList().getPlayer(ownerId);
        if (player == null) return;
        NihilisticWorldSessionHelper.forceEnd(player);
        FallenWorldSessionHelper.endSessionIfActive(player);
        DeathWorldSessionHelper.endSession(player);
        AbaddonInnerWorldSessionHelper.endSession(player);
        TemptationSessionHelper.forceEndSession(player, true);
    }

    private static CompoundTag createReturnTag(UUID ownerId, LivingEntity entity) {
        CompoundTag ret = new CompoundTag();
        ret.putUUID(OWNER, ownerId);
        ret.putString(DIMENSION, entity.level().dimension().location().toString());
        ret.putDouble(X, entity.getX());
        ret.putDouble(Y, entity.getY());
        ret.putDouble(Z, entity.getZ());
        ret.putFloat(YAW, entity.getYRot());
        ret.putFloat(PITCH, entity.getXRot());
        return ret;
    }

    /**
     * Falls back when the field is missing, blank or not a valid resource location, so a damaged
     * tag still yields a destination.
     */
    private static ResourceKey<Level> parseDimension(CompoundTag ret, ResourceKey<Level> fallback) {
        if (!ret.contains(DIMENSION)) return fallback;
        String raw = ret.getString(DIMENSION);
        if (raw.isBlank()) return fallback;
        try {
            return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(raw));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private static void returnEntity(Entity entity, CompoundTag ret, MinecraftServer server) {
        // The tag is dropped first for any entity, but only living entities are teleported.
        // Without a stored dimension the fallback is the entity's current one, and a dimension the
        // server does not have sends the entity to the overworld at the stored coordinates.
        entity.getPersistentData().remove(RETURN);
        if (entity instanceof LivingEntity living) {
            ResourceKey<Level> key = parseDimension(ret, living.level().dimension());
            ServerLevel level = server.getLevel(key);
            if (level == null) {
                level = server.overworld();
                key = Level.OVERWORLD;
            }
            SpawnPointHelper.teleportToAcrossDimensions(living, key, ret.getDouble(X), ret.getDouble(Y), ret.getDouble(Z), ret.getFloat(YAW), ret.getFloat(PITCH));
        }
    }

    /**
     * An entity carrying a return tag rejoins its owner's running session, so end brings it back
     * later. When the tag has no owner or that session is gone, it is sent back at once.
     */
    public static void recover(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.getPersistentData().contains(RETURN)) return;
        CompoundTag ret = entity.getPersistentData().getCompound(RETURN);
        if (!ret.hasUUID(OWNER)) { returnEntity(entity, ret, level.getServer()); return; }
        UUID ownerId = ret.getUUID(OWNER);
        Session session = ACTIVE.get(ownerId);
        if (session == null) { returnEntity(entity, ret, level.getServer()); return; }
        session.returns.put(entity.getUUID(), ret.copy());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates a snapshot because end removes entries from the map during the loop.
        for (Session session : List.copyOf(ACTIVE.values())) {
            // A session stays open only while its deadline is ahead and the owner is alive, not
            // removed, standing in their own inner world and still holding the skill.
            boolean stillValid = server.getTickCount() < session.until
                    && session.owner.isAlive()
                    && !session.owner.isRemoved()
                    && session.owner.level().dimension().equals(NightmareDimensions.innerWorld(session.owner.getUUID()))
                    && !SkillAPI.getSkillsFrom(session.owner).getSkill(session.skill.getSkill()).isEmpty();
            if (!stillValid) end(session.owner.getUUID(), server);
        }
    }

    /**
     * Runs last among join handlers and defers recover to a task queued on the server instead of
     * teleporting inside the join event; the task skips entities removed in the meantime.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity().getPersistentData().contains(RETURN)) {
            level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> {
                if (!event.getEntity().isRemoved()) recover(event.getEntity());
            }));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { recover(event.getEntity()); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Ending the player's own session returns its members, the player included, and removes
        // their return tags.
        end(player.getUUID(), player.getServer());
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(RETURN)) return;
        CompoundTag ret = pd.getCompound(RETURN);
        // If the player is still tagged, they belong to someone else's session. Removing them from
        // that session's returns keeps its end from handling them, and they are sent back now
        // instead.
        if (ret.hasUUID(OWNER)) {
            Session session = ACTIVE.get(ret.getUUID(OWNER));
            if (session != null) session.returns.remove(player.getUUID());
        }
        returnEntity(player, ret, player.getServer());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Takes a snapshot of the keys so end can remove entries while looping; the clear
        // afterwards drops anything left.
        for (UUID id : List.copyOf(ACTIVE.keySet())) end(id, event.getServer());
        ACTIVE.clear();
    }

    /**
     * Checks online players first, then each loaded level; null means the entity is not loaded
     * anywhere.
     */
    @Nullable
    private static Entity findEntity(MinecraftServer server, UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }
}
