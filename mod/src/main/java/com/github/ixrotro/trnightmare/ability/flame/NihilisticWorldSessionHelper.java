/*
 * Runs a timed session that pulls nearby living entities to a player, moves them and the player
 * into that player's inner-world dimension, and sends them back when it ends. begin records each
 * entity's return point in RETURNS and the afflicted guest ids, then registers a Session in
 * ACTIVE. The server tick handler counts each session down, strips concealment and refreshes
 * Nihilistic Vision once per second, and calls endSession at zero; forceEnd ends a session early
 * through the same endSession path. All state sits in static concurrent maps keyed by owner UUID,
 * so a second begin for the same owner replaces its ACTIVE and AFFLICTED_BY_SESSION entries while
 * RETURNS entries are overwritten per entity.
 */
package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.ability.session.TemptationSessionHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.InnerWorldReturnAnchorHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Belial ultimate: hard pull, Nihilistic Vision debuff, 60s inner-world session, mutual return. */
@EventBusSubscriber(modid = "trnightmare")
public final class NihilisticWorldSessionHelper {
    /**
     * 1200 ticks, 60 seconds at 20 ticks per second; decremented once per server tick in
     * onServerTick.
     */
    public static final int DURATION_TICKS = 20 * 60;
    public static final int COOLDOWN_SECONDS = 50;
    @Deprecated
    public static final int COOLDOWN_TICKS = COOLDOWN_SECONDS;

    /**
     * Inflation applied to the owner's bounding box, so the scan is a box reaching 32 blocks past
     * each face, not a sphere; corners reach further than 32.
     */
    private static final double PULL_RANGE = 32.0;

    /**
     * Owner UUID to running session; isActive only tests for the key. ConcurrentHashMap lets
     * onServerTick put new records while iterating over the same map without a
     * ConcurrentModificationException.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Owner UUID to the ids of non-owner entities given Nihilistic Vision in begin; read each
     * second to reapply it and at the end to remove it.
     */
    private static final Map<UUID, Set<UUID>> AFFLICTED_BY_SESSION = new ConcurrentHashMap<>();

    private NihilisticWorldSessionHelper() {
    }

    /**
     * Dimension, position and rotation captured before an entity is moved into the inner world,
     * replayed by returnEntity.
     */
    public record GuestReturn(ResourceKey<Level> dimension, double x, double y, double z, float yRot, float xRot) {
    }

    /**
     * ticksLeft starts at DURATION_TICKS and is replaced, not mutated, each tick; ownerId repeats
     * the map key.
     */
    public record Session(UUID ownerId, int ticksLeft) {
    }

    /**
     * False when the owner has no recorded set; endSession removes the set, so after a session
     * ends this is false for every entity.
     */
    public static boolean wasAfflictedBySession(UUID sessionOwnerId, UUID entityId) {
        Set<UUID> afflicted = AFFLICTED_BY_SESSION.get(sessionOwnerId);
        return afflicted != null && afflicted.contains(entityId);
    }

    /**
     * Returns false with nothing changed when the owner has no inner world or no server; past
     * those checks it always returns true. The pull runs before the transfer so that the second
     * scan, using the same box, finds the pulled entities at the owner's position.
     */
    public static boolean begin(ServerPlayer owner) {
        if (!InnerWorldAccess.hasInnerWorld(owner)) {
            owner.sendSystemMessage(Component.translatable("trnightmare.belial.nihilistic_world.no_inner_world")
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return false;
        }

        ServerLevel origin = owner.serverLevel();
        Vec3 center = owner.position();

        // Phase 1 — pull every living entity within PULL_RANGE to the owner (creative players
        // excepted) and strip their concealment effects.
        for (LivingEntity entity : origin.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(PULL_RANGE), LivingEntity::isAlive)) {
            // Creative players are neither pulled nor stripped of concealment.
            if (entity == owner || entity instanceof Player p && p.isCreative()) {
                continue;
            }
            // Same-dimension teleport onto the owner's exact position.
            entity.teleportTo(center.x, center.y, center.z);
            stripConcealment(entity);
        }

        // Phase 2 — inner world. Rebuild the in-range list after the pull, then teleport each
        // entity and apply Nihilistic Vision to non-owners.
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
        double sx = InnerWorldDimensionService.spawnX();
        double sy = InnerWorldDimensionService.spawnY();
        double sz = InnerWorldDimensionService.spawnZ();
        // Built fresh on each call and stored whole, replacing any earlier set for this owner.
        Set<UUID> afflicted = new HashSet<>();
        for (LivingEntity entity : origin.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(PULL_RANGE), LivingEntity::isAlive)) {
            if (entity == owner) {
                // The owner's return point is stored like a guest's, so endSession also sends the
                // owner back; the owner gets no vision and is not in the afflicted set.
                storeReturn(owner.getUUID(), owner);
                teleportToInner(entity, inner, sx, sy, sz);
                continue;
            }
            if (entity instanceof Player p && p.isCreative()) {
                continue;
            }
            // Must run before teleporting, because storeReturn reads the entity's current
            // dimension and position.
            storeReturn(owner.getUUID(), entity);
            teleportToInner(entity, inner, sx, sy, sz);
            afflicted.add(entity.getUUID());
            applyNihilisticVision(owner, entity);
        }
        // The maps are filled only after every teleport; the countdown starts on the next server
        // tick.
        AFFLICTED_BY_SESSION.put(owner.getUUID(), afflicted);
        ACTIVE.put(owner.getUUID(), new Session(owner.getUUID(), DURATION_TICKS));
        TemptationSessionHelper.setInnerWorldActive(owner, true);
        VirtualWorldHelper.onNihilisticSessionStarted(owner);
        origin.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    public static boolean isActive(UUID ownerId) {
        return ACTIVE.containsKey(ownerId);
    }

    /** Active session when {@code entity} is currently inside this owner's inner world. */
    public static Session sessionFor(LivingEntity entity) {
        // Null when the entity is outside any inner world, the world has no owner id, or that
        // owner has no running session; it depends on where the entity is, not on whether begin
        // moved it.
        if (!NightmareDimensions.isInnerWorld(entity.level())) {
            return null;
        }
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(entity.level());
        if (ownerId == null) {
            return null;
        }
        return ACTIVE.get(ownerId);
    }

    /** Owner is currently inside their own inner-world dimension. */
    public static boolean isOwnerInnerWorld(Player player) {
        if (!NightmareDimensions.isInnerWorld(player.level())) {
            return false;
        }
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(player.level());
        // True only when the dimension's owner id matches the player's own UUID.
        return ownerId != null && ownerId.equals(player.getUUID());
    }

    /**
     * Owner UUID to (entity UUID to GuestReturn); removed as a whole in endSession.
     */
    private static final Map<UUID, Map<UUID, GuestReturn>> RETURNS = new ConcurrentHashMap<>();

    /**
     * Records the return both with InnerWorldReturnAnchorHelper and in RETURNS; a repeat call for
     * the same entity overwrites its earlier entry.
     */
    private static void storeReturn(UUID sessionOwner, LivingEntity entity) {
        InnerWorldReturnAnchorHelper.rememberReturn(sessionOwner, entity);
        RETURNS.computeIfAbsent(sessionOwner, k -> new ConcurrentHashMap<>())
                .put(entity.getUUID(), new GuestReturn(entity.level().dimension(),
                        entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()));
    }

    private static void applyNihilisticVision(ServerPlayer owner, LivingEntity target) {
        // 1240 ticks is 40 more than DURATION_TICKS; amplifier 0, not ambient, particles hidden,
        // icon shown.
        MobEffectInstance vision = new MobEffectInstance(NightmareMobEffects.NIHILISTIC_VISION,
                1240, 0, false, false, true);
        TensuraMobEffect.addEffect(target, vision, owner, null, 0);
    }

    private static void teleportToInner(LivingEntity entity, ServerLevel inner, double x, double y, double z) {
        SpawnPointHelper.teleportToAcrossDimensions(entity, inner.dimension(), x, y, z,
                entity.getYRot(), entity.getXRot());
    }

    private static void returnEntity(LivingEntity entity, GuestReturn ret, MinecraftServer server) {
        InnerWorldReturnAnchorHelper.clearReturn(entity);
        ResourceKey<Level> key = ret.dimension();
        // When the saved dimension no longer resolves, the entity goes to the overworld at the
        // saved coordinates.
        ServerLevel level = server.getLevel(key);
        if (level == null) {
            level = server.overworld();
            key = Level.OVERWORLD;
        }
        SpawnPointHelper.teleportToAcrossDimensions(entity, key, ret.x(), ret.y(), ret.z(),
                ret.yRot(), ret.xRot());
    }

    private static void endSession(UUID ownerId, Session session, MinecraftServer server) {
        // endSession never touches ACTIVE; callers remove that entry themselves (the tick
        // iterator, or forceEnd before calling).
        Set<UUID> afflicted = AFFLICTED_BY_SESSION.remove(ownerId);
        Map<UUID, GuestReturn> guests = RETURNS.remove(ownerId);
        if (guests != null) {
            for (Map.Entry<UUID, GuestReturn> entry : guests.entrySet()) {
                // Every level is searched because a guest may have left the inner world; the break
                // stops after the first match. Dead or unloaded guests are skipped and their
                // return point is lost with the removed map.
                for (ServerLevel level : server.getAllLevels()) {
                    if (!(level.getEntity(entry.getKey()) instanceof LivingEntity entity) || !entity.isAlive()) {
                        continue;
                    }
                    // Vision is removed only from afflicted ids, so the owner's own effects are
                    // untouched.
                    if (afflicted != null && afflicted.contains(entry.getKey())) {
                        entity.removeEffect(NightmareMobEffects.NIHILISTIC_VISION);
                    }
                    restoreConcealment(entity);
                    returnEntity(entity, entry.getValue(), server);
                    break;
                }
            }
        }
        // If the owner is offline, the concealment modifier and both session-end hooks are skipped
        // for them.
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            restoreConcealment(owner);
            TemptationSessionHelper.clearInnerWorldActiveIfIdle(owner);
            VirtualWorldHelper.onNihilisticSessionEnded(owner);
        }
    }

    /** Re-apply Nihilistic Vision to guests in the inner world that lost it. */
    private static void refreshAfflictedVision(ServerPlayer owner, Set<UUID> afflicted, MinecraftServer server) {
        if (afflicted.isEmpty()) {
            return;
        }
        ServerLevel inner = server.getLevel(NightmareDimensions.innerWorld(owner.getUUID()));
        if (inner == null) {
            return;
        }
        for (UUID guestId : afflicted) {
            // Guests that left the inner world are not found in this level and do not get the
            // effect back.
            if (!(inner.getEntity(guestId) instanceof LivingEntity guest) || !guest.isAlive()) {
                continue;
            }
            if (!guest.hasEffect(NightmareMobEffects.NIHILISTIC_VISION)) {
                applyNihilisticVision(owner, guest);
            }
        }
    }

    /** Keep the session dimension clear of cloak effects / invisibility while the session is live. */
    private static void suppressConcealment(ServerPlayer owner, MinecraftServer server) {
        ServerLevel inner = server.getLevel(NightmareDimensions.innerWorld(owner.getUUID()));
        if (inner == null) {
            return;
        }
        // Scan a box reaching 256 blocks in every direction from the inner-world spawn.
        double sx = InnerWorldDimensionService.spawnX();
        double sy = InnerWorldDimensionService.spawnY();
        double sz = InnerWorldDimensionService.spawnZ();
        // A 512-block cube centred on the spawn; living entities outside it keep their
        // concealment.
        AABB scan = new AABB(sx - 256, sy - 256, sz - 256, sx + 256, sy + 256, sz + 256);
        for (LivingEntity living : inner.getEntitiesOfClass(LivingEntity.class, scan, LivingEntity::isAlive)) {
            stripConcealment(living);
        }
    }

    /** Transient attribute modifier zeroing {@link TensuraAttributes#PRESENCE_CONCEALMENT}. */
    private static final ResourceLocation CONCEALMENT_NULLIFIED = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "nihilistic_concealment_nullified");

    /**
     * Remove invisibility, Complete Concealment and Presence Concealment effects and nullify the
     * Presence Concealment attribute. Safe to call on any {@link LivingEntity}; the method is
     * idempotent.
     */
    private static void stripConcealment(LivingEntity living) {
        living.removeEffect(NightmareMobEffects.COMPLETE_CONCEALMENT);
        living.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        living.removeEffect(MobEffects.INVISIBILITY);
        AttributeInstance attribute = living.getAttribute(TensuraAttributes.PRESENCE_CONCEALMENT);
        // The lookup keeps repeat calls from stacking modifiers. With ADD_MULTIPLIED_TOTAL, -1.0
        // multiplies the final value by (1 - 1), so a concealment of 5 becomes 0.
        if (attribute != null && attribute.getModifier(CONCEALMENT_NULLIFIED) == null) {
            attribute.addTransientModifier(new AttributeModifier(CONCEALMENT_NULLIFIED, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Reverse the transient concealment-nullifier modifier applied by {@link #stripConcealment}. */
    private static void restoreConcealment(LivingEntity living) {
        AttributeInstance attribute = living.getAttribute(TensuraAttributes.PRESENCE_CONCEALMENT);
        if (attribute != null) {
            attribute.removeModifier(CONCEALMENT_NULLIFIED);
        }
    }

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
            // A new session holds 1200, so the first tick stores 1199 and the session ends on the
            // tick that computes 0, the 1200th after begin.
            int left = session.ticksLeft() - 1;
            if (left <= 0) {
                endSession(entry.getKey(), session, server);
                // endSession runs first; the entry is then removed through the iterator, not by
                // key.
                it.remove();
                continue;
            }
            // Session records are immutable; store a new one with the decremented count.
            ACTIVE.put(entry.getKey(), new Session(session.ownerId(), left));

            ServerPlayer owner = server.getPlayerList().getPlayer(session.ownerId());
            if (owner != null) {
                // Runs every tick while the owner is online, wherever the owner is.
                VirtualWorldHelper.applyOwnerRegen(owner);
                // Once per second: strip concealment inside the inner world and re-apply
                // Nihilistic Vision on guests who lost it.
                if (left % 20 == 0) {
                    suppressConcealment(owner, server);
                    Set<UUID> afflicted = AFFLICTED_BY_SESSION.get(session.ownerId());
                    if (afflicted != null) {
                        refreshAfflictedVision(owner, afflicted, server);
                    }
                }
            }
        }
    }

    public static void forceEnd(ServerPlayer owner) {
        if (owner == null || owner.getServer() == null) {
            return;
        }
        UUID ownerId = owner.getUUID();
        // Removed before endSession so the tick handler cannot also end it; no-op when no session
        // is running.
        Session session = ACTIVE.remove(ownerId);
        if (session != null) {
            endSession(ownerId, session, owner.getServer());
        }
    }
}
