/*
 * Runs timed sessions that move a caster and nearby non-allied living entities into the caster's
 * own Carcosa dimension and later send each one back. `toggle` either starts a session through
 * `begin` or ends the running one through `end`. `begin` writes a return tag into each captured
 * entity's persistent data and keeps a copy in a session stored in ACTIVE under the owner's UUID.
 * The server tick ends sessions that are no longer valid and, once per second, afflicts non-allied
 * entities in the owner's level. Join, login, logout and server-stop handlers either hand tagged
 * entities back to their running session or send them home.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.world.CarcosaDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Carcosa session lifecycle
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CarcosaSessionHelper {

    /**
     * Key of the return tag in an entity's persistent data. Its presence marks the entity as
     * captured, so a second session cannot capture it.
     */
    private static final String RETURN = "trnightmare_carcosa_return";
    private static final String OWNER = "owner";
    private static final String DIMENSION = "dimension";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String YAW = "yaw";
    private static final String PITCH = "pitch";

    /**
     * Holds at most one session per owner UUID. `end` removes entries, so loops that call it
     * iterate over a copy of the map.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();

    private CarcosaSessionHelper() {}

    public static boolean isActive(UUID ownerId) { return ACTIVE.containsKey(ownerId); }

    /**
     * A second call while a session runs ends it early, and the cooldown still applies. Mastery is
     * only granted when `begin` reports a successful capture.
     */
    public static void toggle(ServerPlayer owner, ManasSkillInstance skill, int mode) {
        if (ACTIVE.containsKey(owner.getUUID())) {
            end(owner.getUUID(), owner.getServer());
            return;
        }
        if (begin(owner, skill, mode)) skill.addMasteryPoint(owner);
    }

    /**
     * Returns false, with nothing captured, when there is no server, the caster is already in a
     * personal dimension or Carcosa, energy is short, or no Carcosa level can be obtained.
     */
    private static boolean begin(ServerPlayer owner, ManasSkillInstance skill, int mode) {
        MinecraftServer server = owner.getServer();
        if (server == null) return false;
        if (NightmareDimensions.isPersonalDimension(owner.level())
                || NightmareDimensions.isCarcosa(owner.level())) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.king_in_yellow.carcosa.blocked")
                    .withStyle(ChatFormatting.RED), true);
            return false; // rejected inside a personal dimension or Carcosa
        }
        NightmareUltSkillConfig.KingInYellow cfg = KingInYellowHelper.cfg();
        if (EnergyHelper.isOutOfEnergy(owner, 0.0, cfg.carcosaMagiculeCost)) return false;

        ServerLevel origin = owner.serverLevel();
        // Carcosa is a separate level per owner UUID, fetched or created here.
        ServerLevel carcosa = CarcosaDimensionService.getOrCreate(server, owner.getUUID());
        if (carcosa == null) return false;

        // Pull the caster and every non-allied living entity within the radius into Carcosa;
        // creative and spectator players are left out.
        double radius = cfg.carcosaRadius;
        // The owner goes first in the list, so it is teleported and recorded before anyone else.
        // The filter checks a box and then a sphere. With radius 8, box corners up to about 13.9
        // blocks away are found, but only entities whose squared distance is at most 64 pass.
        List<LivingEntity> captured = new ArrayList<>();
        captured.add(owner);
        captured.addAll(origin.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius), e -> e.isAlive()
                        && e != owner
                        && e.distanceToSqr(owner) <= radius * radius
                        && !KingInYellowHelper.isOwnerAlly(owner, e)
                        && !e.getPersistentData().contains(RETURN)
                        && e.canChangeDimensions(origin, carcosa)
                        && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator()))));

        // The end tick is the current server tick plus seconds times 20. For example, 30 seconds
        // starting at tick 1000 gives 1600. The LinkedHashMap keeps returns in capture order.
        Session session = new Session(owner, skill, mode,
                server.getTickCount() + cfg.carcosaDurationSeconds * 20L, new LinkedHashMap<>());
        ACTIVE.put(owner.getUUID(), session); // before teleports, in case a transition fires mid-loop
        Vec3 anchor = owner.position();
        try {
            for (LivingEntity e : captured) {
                // Records the origin dimension, position and rotation before the teleport changes
                // them.
                CompoundTag ret = createReturnTag(owner.getUUID(), e);
                session.returns.put(e.getUUID(), ret.copy()); // session owns a copy so mutations never leak into the entity
                e.getPersistentData().put(RETURN, ret);
                Vec3 offset = e.position().subtract(anchor); // keep formation relative to the caster
                // Every arrival uses the spawn height, so only horizontal offsets survive. An
                // entity 3 blocks east of and 2 blocks above the caster lands at spawnX+3, spawnY,
                // spawnZ.
                SpawnPointHelper.teleportToAcrossDimensions(e, carcosa.dimension(),
                        CarcosaDimensionService.spawnX() + offset.x,
                        CarcosaDimensionService.spawnY(),
                        CarcosaDimensionService.spawnZ() + offset.z,
                        e.getYRot(), e.getXRot());
            }
        } catch (RuntimeException ex) {
            // `end` also puts the skill on cooldown here. Rethrowing keeps `toggle` from awarding
            // mastery.
            end(owner.getUUID(), server); // return everyone captured so far
            throw ex;
        }
        carcosa.playSound(null, CarcosaDimensionService.spawnX(), CarcosaDimensionService.spawnY(),
                CarcosaDimensionService.spawnZ(), SoundEvents.AMBIENT_CAVE.value(),
                SoundSource.PLAYERS, 3.0F, 0.5F);
        owner.displayClientMessage(Component.translatable("trnightmare.skill.king_in_yellow.carcosa.open")
                .withStyle(ChatFormatting.GOLD), false);
        return true;
    }

    /**
     * The session is removed before anything else, so repeated or re-entrant calls return no one
     * twice. With a null server the entities keep their tags, and the join or login recovery sends
     * them home later.
     */
    public static void end(UUID ownerId, @Nullable MinecraftServer server) {
        Session session = ACTIVE.remove(ownerId);
        if (session == null) return;
        if (server == null) return;
        for (Map.Entry<UUID, CompoundTag> entry : session.returns.entrySet()) {
            // Entities that cannot be found keep their tag. When they load again, `recover` finds
            // no session and returns them.
            Entity entity = findEntity(server, entry.getKey());
            if (entity != null) returnEntity(entity, entry.getValue(), server);
        }
        // The cooldown is set on the session's own mode and only when a session actually ended.
        session.skill.setCoolDown(KingInYellowHelper.cfg().carcosaCooldown, session.mode);
        session.skill.markDirty();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates over a copy, because `end` removes sessions from ACTIVE inside the loop.
        for (Session session : List.copyOf(ACTIVE.values())) {
            ServerPlayer owner = session.owner;
            // A session stays valid only while its end tick has not been reached, the owner is
            // alive and present, the owner is in its own Carcosa dimension, and it still owns the
            // skill. Failing any of these returns everyone.
            boolean valid = server.getTickCount() < session.until
                    && owner.isAlive() && !owner.isRemoved()
                    && owner.level().dimension().equals(NightmareDimensions.carcosa(owner.getUUID()))
                    && SkillAPI.getSkillsFrom(owner).getSkill(session.skill.getSkill()).isPresent();
            if (!valid) {
                end(owner.getUUID(), server);
                continue;
            }
            // Affliction follows the global server tick, so it fires on ticks divisible by 20
            // rather than counting from the session start.
            if (server.getTickCount() % 20 != 0) continue;
            afflict(session);
        }
    }

    private static void afflict(Session session) {
        ServerPlayer owner = session.owner;
        int duration = KingInYellowHelper.cfg().carcosaAfflictionTicks;
        // Scans every living entity in the owner's level, not just captured ones. The validity
        // check has already confined the owner to its Carcosa.
        for (Entity candidate : owner.serverLevel().getAllEntities()) {
            if (!(candidate instanceof LivingEntity target) || !target.isAlive()) continue;
            if (KingInYellowHelper.isOwnerAlly(owner, target)) continue;
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            KingInYellowHelper.inflict(owner, session.skill, session.mode, target, duration);
        }
    }

    private static CompoundTag createReturnTag(UUID owner, LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(OWNER, owner);
        tag.putString(DIMENSION, entity.level().dimension().location().toString());
        tag.putDouble(X, entity.getX());
        tag.putDouble(Y, entity.getY());
        tag.putDouble(Z, entity.getZ());
        tag.putFloat(YAW, entity.getYRot());
        tag.putFloat(PITCH, entity.getXRot());
        return tag;
    }

    /**
     * An unparsable dimension string yields the fallback key.
     */
    private static ResourceKey<Level> parseDimension(CompoundTag tag, ResourceKey<Level> fallback) {
        ResourceLocation location = ResourceLocation.tryParse(tag.getString(DIMENSION));
        return location == null ? fallback : ResourceKey.create(Registries.DIMENSION, location);
    }

    private static void returnEntity(Entity entity, CompoundTag tag, MinecraftServer server) {
        // The tag is removed even from dead or non-living entities, so they are never recovered
        // again.
        entity.getPersistentData().remove(RETURN);
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) return;
        ResourceKey<Level> target = parseDimension(tag, Level.OVERWORLD);
        // When the stored dimension is not loaded on this server, the entity goes to the Overworld
        // at the stored coordinates.
        if (server.getLevel(target) == null) target = Level.OVERWORLD;
        SpawnPointHelper.teleportToAcrossDimensions(living, target, tag.getDouble(X), tag.getDouble(Y),
                tag.getDouble(Z), tag.getFloat(YAW), tag.getFloat(PITCH));
    }

    /** Hands a tagged entity back to its running session, or sends it home when that session is gone. */
    private static void recover(Entity entity) {
        // Only server-side entities carrying a return tag are handled.
        if (!(entity.level() instanceof ServerLevel level)
                || !entity.getPersistentData().contains(RETURN)) return;
        CompoundTag tag = entity.getPersistentData().getCompound(RETURN);
        Session session = tag.hasUUID(OWNER) ? ACTIVE.get(tag.getUUID(OWNER)) : null;
        if (session == null) {
            returnEntity(entity, tag, level.getServer());
            return;
        }
        // Re-registers the entity under its UUID, replacing any older entry, so the eventual `end`
        // finds and returns it.
        session.returns.put(entity.getUUID(), tag.copy());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getEntity().getPersistentData().contains(RETURN)) return;
        // Recovery runs as a task queued on the server rather than inside the event, and it skips
        // entities removed by then.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> {
            if (!event.getEntity().isRemoved()) recover(event.getEntity());
        }));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { recover(event.getEntity()); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Ends the player's own session first, which returns everyone it captured. That session's
        // return already clears this player's tag if the player was found.
        end(player.getUUID(), player.getServer());
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(RETURN)) return;
        CompoundTag tag = pd.getCompound(RETURN);
        if (tag.hasUUID(OWNER)) {
            Session session = ACTIVE.get(tag.getUUID(OWNER));
            // After this removal, the other session's `end` no longer tries to return a player who
            // has left.
            if (session != null) session.returns.remove(player.getUUID()); // the player is returned right here instead
        }
        returnEntity(player, tag, player.getServer());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Iterates over a copy of the keys, because `end` removes each one. The final clear drops
        // anything left over.
        for (UUID owner : List.copyOf(ACTIVE.keySet())) end(owner, event.getServer());
        ACTIVE.clear();
    }

    @Nullable
    private static Entity findEntity(MinecraftServer server, UUID uuid) {
        // Online players are looked up through the player list. Other entities are searched level
        // by level, and null is returned when none of them holds the UUID.
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * `returns` maps each captured entity's UUID to its return tag. The map stays mutable so
     * recovery and logout can update it while the session runs.
     */
    private record Session(ServerPlayer owner, ManasSkillInstance skill, int mode, long until,
                           Map<UUID, CompoundTag> returns) {}
}
