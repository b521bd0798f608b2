/*
 * Runs inner-world sessions, in which a caster pulls living entities into their own inner-world
 * dimension, records where each one came from, and later sends them back. Each cast method makes
 * sure the dimension exists, stores a return point for every guest and then for the owner,
 * teleports them, applies the temptation effects, and registers a Session. The server tick handler
 * counts each session down and calls endSession, which drops the owner's marked set, return map
 * and session, and teleports any guests still alive back to where they were. collapseDimension
 * deals spiritual damage first and then ends the session the same way. All state lives in static
 * in-memory maps keyed by UUID, and the entity tick handler frees single imprisoned targets once
 * their release tick passes.
 */
package com.github.ixrotro.trnightmare.ability.session;

import com.github.ixrotro.trnightmare.ability.flame.NihilisticWorldSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AzazelSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TempterSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.InnerWorldReturnAnchorHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shared logic for Tempter and Azazel inner-world sessions.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TemptationSessionHelper
{
    /**
     * Both pull methods inflate the owner's bounding box by this many blocks on every side, so the
     * search box is about 32 blocks wide plus the owner's own width.
     */
    public static final int REALITY_EXCHANGE_RADIUS = 16;
    /**
     * Passed as the radius to TemptationHelper.applyTempterTemptationWorldField by
     * castTemptationWorld.
     */
    public static final int TEMPTATION_WORLD_RADIUS = 16;
    /** NBT marker on player's skill instance while their inner world is open to marked targets. */
    public static final String TAG_INNER_ACTIVE = "trnightmare_inner_active";

    public static final int REQUIEM_MISS_COOLDOWN = 600;
    /**
     * 1200 ticks is one minute at 20 ticks per second. It is the starting countdown for pull
     * sessions and the base of the effect duration in applyTemptationEffects.
     */
    public static final int SESSION_TICKS = 1200;
    public static final int END_OF_WORLD_COOLDOWN = 500;
    /** Severed Realm missed cast cooldown. */
    public static final int SEVERED_REALM_FAIL_CD = 5;
    /** Severed Realm success cooldown. */
    public static final int SEVERED_REALM_SUCCESS_CD = 25;
    /** Severed Realm: target trapped 4 minutes before auto-release. */
    public static final int SEVERED_REALM_RELEASE_TICKS = 4800;

    /**
     * Holds one Session per owner UUID. hasTemptationSession tests this map, and onServerTick
     * decrements every entry in it.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    /** Entities pulled into this owner's session. */
    private static final Map<UUID, Set<UUID>> MARKED_BY_SESSION = new ConcurrentHashMap<>();
    /** Return positions per session owner, keyed by guest. */
    private static final Map<UUID, Map<UUID, GuestReturn>> RETURNS = new ConcurrentHashMap<>();
    /**
     * Keyed by the imprisoned entity's UUID, not the owner's. Each value is an absolute server
     * tick count, and onEntityTick removes the entry once that tick is reached.
     */
    private static final Map<UUID, Long> SEVERED_RELEASE_AT = new ConcurrentHashMap<>();

    private TemptationSessionHelper() {}

    /**
     * Dimension, position and rotation recorded before an entity is teleported in, so returnEntity
     * can restore all of them.
     */
    public record GuestReturn(ResourceKey<Level> dimension, double x, double y, double z, float yRot, float xRot) {}

    /**
     * ticksLeft is mutable and only changes in onServerTick. azazel decides whether guests in this
     * owner's world keep magic jamming.
     */
    public static final class Session
    {
        public final UUID ownerId;
        public int ticksLeft;
        /** Azazel upgrade (magic jamming). */
        public final boolean azazel;

        public Session(UUID ownerId, int ticksLeft, boolean azazel)
        {
            this.ownerId = ownerId;
            this.ticksLeft = ticksLeft;
            this.azazel = azazel;
        }
    }

    /**
     * Teleports no one. It delegates the field to TemptationHelper and plays the cast sound only
     * when at least one entity was affected, which is also the return value.
     */
    public static boolean castTemptationWorld(ServerPlayer owner, ManasSkillInstance instance, boolean azazelJamming)
    {
        int count = TemptationHelper.applyTempterTemptationWorldField(owner, instance, TEMPTATION_WORLD_RADIUS, azazelJamming);
        if (count > 0)
            owner.serverLevel().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1f, 1f);
        return count > 0;
    }

    /** Pull all nearby marked targets into the caster's inner world. */
    public static boolean pullMarkedIntoInnerWorld(ServerPlayer owner)
    {
        MinecraftServer server = owner.getServer();
        if (server == null) return false;
        // A missing inner world is created here and the owner is told about it. The dimension is
        // fetched again with getOrCreate below once there is something to pull.
        if (!InnerWorldAccess.hasInnerWorld(owner))
        {
            InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
            owner.sendSystemMessage(Component.translatable("trnightmare.temptation.no_inner_world.created")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        Set<UUID> marked = getMarkedNear(owner, REALITY_EXCHANGE_RADIUS);
        // With no marked entity nearby, the method returns false, although the dimension may
        // already have been created above.
        if (marked.isEmpty()) return false;

        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
        double sx = InnerWorldDimensionService.spawnX();
        double sy = InnerWorldDimensionService.spawnY();
        double sz = InnerWorldDimensionService.spawnZ();

        // computeIfAbsent reuses an existing set, so repeated pulls during one session add to the
        // same group that endSession later clears.
        Set<UUID> sessionMarked = MARKED_BY_SESSION.computeIfAbsent(owner.getUUID(), k -> new HashSet<>());
        for (UUID id : marked)
        {
            // The UUIDs come from the owner's level, but each one is looked up across all levels.
            // The first living match is handled and the search stops with break.
            for (ServerLevel level : server.getAllLevels())
            {
                if (level.getEntity(id) instanceof LivingEntity entity && entity.isAlive())
                {
                    // The return point must be stored before teleporting, or the recorded position
                    // would be the inner-world spawn.
                    storeReturn(owner.getUUID(), entity);
                    teleportToInner(entity, inner, sx, sy, sz);
                    sessionMarked.add(id);
                    applyTemptationEffects(owner, entity, false);
                    break;
                }
            }
        }

        // The owner's own return point goes into the same RETURNS map as the guests', so
        // endSession sends the owner back out along with them.
        storeReturn(owner.getUUID(), owner);
        teleportToInner(owner, inner, sx, sy, sz);
        setInnerWorldActive(owner, true);

        // An existing session is not replaced, so its remaining ticks and azazel flag carry over.
        // A new one starts at 1200 ticks as non-Azazel.
        if (!ACTIVE.containsKey(owner.getUUID()))
            ACTIVE.put(owner.getUUID(), new Session(owner.getUUID(), SESSION_TICKS, false));
        owner.serverLevel().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1f, 1f);
        return true;
    }

    /** Azazel reality exchange: pull nearby non-allies (not owner) into caster's inner world. */
    public static boolean pullNearbyNonAlliesIntoInnerWorld(ServerPlayer owner, boolean azazel)
    {
        MinecraftServer server = owner.getServer();
        if (server == null) return false;
        if (!InnerWorldAccess.hasInnerWorld(owner))
        {
            InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
            owner.sendSystemMessage(Component.translatable("trnightmare.temptation.no_inner_world.created")
                    .withStyle(ChatFormatting.YELLOW), false);
        }

        AABB box = owner.getBoundingBox().inflate(REALITY_EXCHANGE_RADIUS);
        // Creative-mode players, allies of the owner and the owner itself are left out. Marking is
        // not required here, unlike pullMarkedIntoInnerWorld.
        List<LivingEntity> targets = owner.serverLevel().getEntitiesOfClass(LivingEntity.class, box, entity ->
                entity.isAlive()
                        && entity != owner
                        && !entity.isAlliedTo(owner)
                        && !(entity instanceof ServerPlayer p && p.isCreative()));

        if (targets.isEmpty()) return false;

        UUID ownerId = owner.getUUID();
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, ownerId);
        double sx = InnerWorldDimensionService.spawnX();
        double sy = InnerWorldDimensionService.spawnY();
        double sz = InnerWorldDimensionService.spawnZ();

        Set<UUID> sessionMarked = MARKED_BY_SESSION.computeIfAbsent(ownerId, k -> new HashSet<>());
        for (LivingEntity entity : targets)
        {
            storeReturn(ownerId, entity);
            teleportToInner(entity, inner, sx, sy, sz);
            sessionMarked.add(entity.getUUID());
            applyTemptationEffects(owner, entity, azazel);
        }

        storeReturn(ownerId, owner);
        teleportToInner(owner, inner, sx, sy, sz);
        setInnerWorldActive(owner, true);
        // Unlike the marked pull, this always replaces any existing session, which resets the
        // countdown to 1200 ticks and sets the azazel flag from the argument.
        ACTIVE.put(ownerId, new Session(ownerId, SESSION_TICKS, azazel));
        owner.serverLevel().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1f, 1f);
        return true;
    }

    /** Severed Realm: trap a single target in the caster's inner world for 4 minutes. */
    public static boolean imprisonTarget(ServerPlayer owner, LivingEntity target)
    {
        // A null or dead target fails before anything else, and in that case no dimension is
        // created.
        if (target == null || !target.isAlive()) return false;
        MinecraftServer server = owner.getServer();
        if (server == null) return false;
        if (!InnerWorldAccess.hasInnerWorld(owner))
        {
            InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
            owner.sendSystemMessage(Component.translatable("trnightmare.temptation.no_inner_world.created")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        // canAffect is only checked after the dimension may have been created and the message
        // sent.
        if (!TemptationHelper.canAffect(owner, target)) return false;

        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
        // Only the target is moved. The owner stays where they are, and no return point is stored
        // for the owner.
        storeReturn(owner.getUUID(), target);
        teleportToInner(target, inner, InnerWorldDimensionService.spawnX(), InnerWorldDimensionService.spawnY(),
                InnerWorldDimensionService.spawnZ());
        MARKED_BY_SESSION.computeIfAbsent(owner.getUUID(), k -> new HashSet<>()).add(target.getUUID());
        applyTemptationEffects(owner, target, true);
        // The tick count is widened to long before the addition. For example, a cast at server
        // tick 10000 sets the release tick to 14800.
        SEVERED_RELEASE_AT.put(target.getUUID(), server.getTickCount() + (long) SEVERED_REALM_RELEASE_TICKS);
        setInnerWorldActive(owner, true);
        // A new session here lasts 4800 ticks and is marked azazel, so
        // refreshMagicJammingInForeignWorld keeps jamming on entities inside. An existing session
        // is kept as it is.
        if (!ACTIVE.containsKey(owner.getUUID()))
            ACTIVE.put(owner.getUUID(), new Session(owner.getUUID(), SEVERED_REALM_RELEASE_TICKS, true));
        return true;
    }

    /**
     * Every learned Tempter or Azazel skill instance gets the flag set or removed, and each one is
     * marked dirty so the tag change is picked up.
     */
    public static void setInnerWorldActive(ServerPlayer owner, boolean active)
    {
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(owner).getLearnedSkills())
        {
            ManasSkill skill = inst.getSkill();
            if (!(skill instanceof TempterSkill) && !(skill instanceof AzazelSkill)) continue;
            if (active)
                inst.getOrCreateTag().putBoolean(TAG_INNER_ACTIVE, true);
            else
                inst.getOrCreateTag().remove(TAG_INNER_ACTIVE);
            inst.markDirty();
        }
    }

    public static boolean hasInnerWorldActive(ManasSkillInstance instance)
    {
        // getBoolean yields false when the key is absent, so instances that were never flagged
        // read as inactive.
        return instance.getOrCreateTag().getBoolean(TAG_INNER_ACTIVE);
    }

    /** True while a Tempter/Azazel inner-world session is live (not Nihilistic Appearance). */
    public static boolean hasTemptationSession(UUID ownerId)
    {
        return ACTIVE.containsKey(ownerId);
    }

    /**
     * The flag is cleared only when no Temptation, Nihilistic World or Death World session is live
     * for this owner.
     */
    public static void clearInnerWorldActiveIfIdle(ServerPlayer owner)
    {
        UUID ownerId = owner.getUUID();
        if (hasTemptationSession(ownerId)
                || NihilisticWorldSessionHelper.isActive(ownerId)
                || DeathWorldSessionHelper.isSessionActive(ownerId))
            return;
        setInnerWorldActive(owner, false);
    }

    /** Collapse inner world: apply end-of-world spiritual damage, return guests, tear down session. */
    public static void collapseDimension(ServerPlayer owner, float spiritualDamage, float halfEpSpiritual,
                                         float instantKillEpRatio)
    {
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        UUID ownerId = owner.getUUID();

        // The particle flash is sent even when the owner is outside an inner world and no damage
        // follows.
        flashCollapse(owner);

        // Damage applies only while the owner stands in an inner world. It reaches every living
        // entity other than the owner within 128 blocks on each axis, and it runs before endSession
        // so the targets are hit while still inside.
        if (NightmareDimensions.isInnerWorld(owner.level()))
        {
            AABB box = owner.getBoundingBox().inflate(128.0);
            for (LivingEntity t : owner.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != owner))
                applyEndOfWorldDamage(owner, t, spiritualDamage, halfEpSpiritual, instantKillEpRatio);
        }

        // Effects are removed here, unlike when a session simply times out.
        endSession(ownerId, server, true);
    }

    /** Azazel variant; behaves the same as {@link #collapseDimension}. */
    public static void collapseDimensionAzazel(ServerPlayer owner, float spiritualDamage, float halfEpSpiritual,
                                               float instantKillEpRatio)
    {
        collapseDimension(owner, spiritualDamage, halfEpSpiritual, instantKillEpRatio);
    }

    /**
     * Example with owner EP 1000 and instantKillRatio 0.1: a target with EP 50 is under 100 and is
     * killed outright. A target with EP 600 is at least 500 and takes halfEpSpiritual. A target
     * with EP 200 takes baseSpiritual.
     */
    private static void applyEndOfWorldDamage(LivingEntity owner, LivingEntity target, float baseSpiritual,
                                              float halfEpSpiritual, float instantKillRatio)
    {
        IExistence ownerEx = TensuraStorages.getExistenceFrom(owner);
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        double ownerEp = ownerEx.getEP();
        double targetEp = targetEx.getEP();
        // The kill check comes first, so a target that is killed takes no spiritual damage on top.
        if (targetEp < ownerEp * instantKillRatio)
        {
            target.kill();
            return;
        }
        float dmg = baseSpiritual;
        if (targetEp >= ownerEp * 0.5)
            dmg = halfEpSpiritual;
        TemptationHelper.dealSpiritualDamage(target, owner, dmg);
    }

    private static void flashCollapse(ServerPlayer owner)
    {
        var level = owner.level();
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Sends 80 END_ROD particles one block above the owner's feet, spread 6, 4 and 6 blocks on
        // the three axes, with speed 0.15.
        serverLevel.sendParticles(ParticleTypes.END_ROD, owner.getX(), owner.getY() + 1.0, owner.getZ(),
                80, 6.0, 4.0, 6.0, 0.15);
    }

    /**
     * True only when the player stands in an inner world whose owner UUID is the player's own.
     */
    public static boolean isOwnerInnerWorld(Player player)
    {
        if (!NightmareDimensions.isInnerWorld(player.level())) return false;
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(player.level());
        return ownerId != null && ownerId.equals(player.getUUID());
    }

    /**
     * True for any entity in an inner world owned by someone else, whether or not that owner has
     * an entry in ACTIVE.
     */
    public static boolean isInForeignTemptationWorld(LivingEntity entity)
    {
        if (!NightmareDimensions.isInnerWorld(entity.level())) return false;
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(entity.level());
        return ownerId != null && !ownerId.equals(entity.getUUID());
    }

    /**
     * Collects the UUIDs of living entities other than the owner that carry TEMPTATION_MARKED
     * inside the inflated box in the owner's current level.
     */
    private static Set<UUID> getMarkedNear(ServerPlayer owner, double radius)
    {
        Set<UUID> out = new HashSet<>();
        AABB box = owner.getBoundingBox().inflate(radius);
        for (LivingEntity entity : owner.serverLevel().getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive))
        {
            if (entity == owner) continue;
            if (entity.hasEffect(NightmareMobEffects.TEMPTATION_MARKED))
                out.add(entity.getUUID());
        }
        return out;
    }

    /**
     * True when the target has Tensura mind control or fear. The owner argument is not consulted.
     */
    private static boolean hasCharmOrFear(ServerPlayer owner, LivingEntity target)
    {
        return target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))
            || target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
    }

    public static void applyTemptationEffects(ServerPlayer owner, LivingEntity target, boolean azazel)
    {
        // 1200 + 40 = 1240 ticks, 40 ticks longer than a standard session. The same duration is
        // used for imprisoned targets even though their session can run 4800 ticks.
        int dur = SESSION_TICKS + 40;
        // Effects go through TensuraMobEffect.addEffect with the owner as the source. They are
        // non-ambient and hidden in the world, but their icon is shown.
        TensuraMobEffect.addEffect(target, new MobEffectInstance(NightmareMobEffects.TEMPTATION_MARKED, dur, 0, false, false, true), owner, null, 0);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(NightmareMobEffects.NIHILISTIC_VISION, dur, 0, false, false, true), owner, null, 0);
        if (azazel)
            TensuraMobEffect.addEffect(target, new MobEffectInstance(NightmareMobEffects.TEMPTATION_MAGIC_JAMMING, dur, 0, false, false, true), owner, null, 0);
    }

    /** Foreign-world targets: magic jamming upgrade only for Azazel sessions. */
    public static void refreshMagicJammingInForeignWorld(LivingEntity entity)
    {
        // Called for every server-side living entity each tick. It does nothing outside another
        // owner's inner world.
        if (!isInForeignTemptationWorld(entity)) return;
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(entity.level());
        if (ownerId == null) return;
        Session session = ACTIVE.get(ownerId);
        // With no session, or a non-Azazel one, any jamming is stripped, including jamming applied
        // at pull time by an Azazel pull.
        if (session == null || !session.azazel)
        {
            if (entity.hasEffect(NightmareMobEffects.TEMPTATION_MAGIC_JAMMING))
                entity.removeEffect(NightmareMobEffects.TEMPTATION_MAGIC_JAMMING);
            return;
        }
        // An 80-tick effect is added only when none is present, so it is re-added each time it
        // runs out for as long as the Azazel session lasts.
        if (!entity.hasEffect(NightmareMobEffects.TEMPTATION_MAGIC_JAMMING))
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.TEMPTATION_MAGIC_JAMMING, 80, 0, false, false, true));
    }

    private static void storeReturn(UUID sessionOwner, LivingEntity entity)
    {
        // Each owner gets its own concurrent map of guest UUID to return point, created on first
        // use.
        Map<UUID, GuestReturn> returns = RETURNS.computeIfAbsent(sessionOwner, k -> new ConcurrentHashMap<>());
        // An entity already inside an inner world keeps the return point it was given on entry.
        if (NightmareDimensions.isInnerWorld(entity.level()) && returns.containsKey(entity.getUUID())) return;
        // The return is also recorded with InnerWorldReturnAnchorHelper, which returnEntity clears
        // again later.
        InnerWorldReturnAnchorHelper.rememberReturn(sessionOwner, entity);
        // The per-owner map is concurrent. A later store for the same entity from outside an
        // inner world overwrites its earlier return point.
        returns.put(entity.getUUID(), new GuestReturn(entity.level().dimension(),
                entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()));
    }

    private static void teleportToInner(LivingEntity entity, ServerLevel inner, double x, double y, double z)
    {
        // The entity keeps its current rotation while moving to the given spawn coordinates in the
        // inner dimension.
        SpawnPointHelper.teleportToAcrossDimensions(entity, inner.dimension(), x, y, z, entity.getYRot(), entity.getXRot());
    }

    /**
     * The anchor is cleared first. If the stored dimension is no longer loaded, the stored
     * coordinates are used in the overworld instead.
     */
    private static void returnEntity(LivingEntity entity, GuestReturn ret, MinecraftServer server)
    {
        InnerWorldReturnAnchorHelper.clearReturn(entity);
        ResourceKey<Level> key = ret.dimension();
        ServerLevel level = server.getLevel(key);
        if (level == null)
        {
            level = server.overworld();
            key = Level.OVERWORLD;
        }
        SpawnPointHelper.teleportToAcrossDimensions(entity, key, ret.x(), ret.y(), ret.z(), ret.yRot(), ret.xRot());
    }

    /**
     * All three owner entries are removed before anything else, so a second call for the same
     * owner finds no guests and returns early.
     */
    private static void endSession(UUID ownerId, MinecraftServer server, boolean removeEffects)
    {
        Set<UUID> marked = MARKED_BY_SESSION.remove(ownerId);
        Map<UUID, GuestReturn> guests = RETURNS.remove(ownerId);
        ACTIVE.remove(ownerId);
        // This runs after the ACTIVE removal, so hasTemptationSession is already false when the
        // idle check is made. It runs only if the owner is online.
        if (server.getPlayerList().getPlayer(ownerId) instanceof ServerPlayer owner)
            clearInnerWorldActiveIfIdle(owner);
        if (guests == null) return;
        for (var entry : guests.entrySet())
        {
            // Each guest, the owner included, is looked up across every level. Guests that are
            // unloaded or dead are skipped, and their return point is discarded along with the
            // map.
            for (ServerLevel level : server.getAllLevels())
            {
                if (level.getEntity(entry.getKey()) instanceof LivingEntity entity && entity.isAlive())
                {
                    // With removeEffects false, as on a timeout, the effects stay until their own
                    // 1240-tick duration expires.
                    if (removeEffects)
                    {
                        entity.removeEffect(NightmareMobEffects.TEMPTATION_MARKED);
                        entity.removeEffect(NightmareMobEffects.NIHILISTIC_VISION);
                        entity.removeEffect(NightmareMobEffects.TEMPTATION_MAGIC_JAMMING);
                    }
                    returnEntity(entity, entry.getValue(), server);
                    break;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event)
    {
        // Only server-side living entities are processed.
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        refreshMagicJammingInForeignWorld(living);
        Long releaseAt = SEVERED_RELEASE_AT.get(living.getUUID());
        // The release fires on the first tick the server tick count reaches the stored value, and
        // the entry is removed before any other check.
        if (releaseAt != null && living.level().getServer() != null
                && living.level().getServer().getTickCount() >= releaseAt)
        {
            SEVERED_RELEASE_AT.remove(living.getUUID());
            // The entity is sent back only if it is still in an inner world and that world's owner
            // holds a return point for it. Otherwise the release just lapses.
            if (NightmareDimensions.isInnerWorld(living.level()))
            {
                UUID ownerId = NightmareDimensions.ownerFromInnerWorld(living.level());
                if (ownerId != null)
                {
                    Map<UUID, GuestReturn> guests = RETURNS.get(ownerId);
                    if (guests != null && guests.containsKey(living.getUUID()))
                    {
                        returnEntity(living, guests.get(living.getUUID()), living.level().getServer());
                        living.removeEffect(NightmareMobEffects.TEMPTATION_MARKED);
                        living.removeEffect(NightmareMobEffects.NIHILISTIC_VISION);
                        living.removeEffect(NightmareMobEffects.TEMPTATION_MAGIC_JAMMING);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event)
    {
        // Returns at once when there are no sessions, so idle servers skip the snapshot copy.
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // The values are copied so endSession can remove entries from ACTIVE while the loop runs.
        List<Session> snapshot = new ArrayList<>(ACTIVE.values());
        for (Session session : snapshot)
        {
            ServerPlayer owner = server.getPlayerList().getPlayer(session.ownerId);
            // A session whose owner is offline ends at once, and its guests' effects are removed.
            if (owner == null)
            {
                endSession(session.ownerId, server, true);
                continue;
            }
            // The decrement comes before the test, so a session starting at 1200 ends on its
            // 1200th server tick, with effects kept.
            if (--session.ticksLeft <= 0)
                endSession(owner.getUUID(), owner.getServer(), false);
        }
    }

    /**
     * Ends the owner's session right away, with effects removed or kept as the caller chooses. A
     * null owner or one without a server is ignored.
     */
    public static void forceEndSession(ServerPlayer owner, boolean removeEffects)
    {
        if (owner != null && owner.getServer() != null)
            endSession(owner.getUUID(), owner.getServer(), removeEffects);
    }
}
