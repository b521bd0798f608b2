package com.github.ixrotro.trnightmare.main.astaroth;

import com.github.ixrotro.trnightmare.ability.session.TemptationSessionHelper;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Glue between the {@code astaroth.fallen_world} skill and the
 * {@link CloneEntity CloneEntity system}.
 *
 * <p>Casting starts a session: every living non-ally inside a radius around the
 * caster is dragged into the Inner World, the caster and 10 caster-copy clones
 * walk in with them, and for the duration all physical attacks against anything
 * inside that Inner World are cancelled.
 *
 * <p>When the session ends, all clones are discarded and every held guest (and
 * the caster) is teleported back to where they were taken from.
 */
@EventBusSubscriber(
        modid = "trnightmare"
)
public final class FallenWorldSessionHelper {

    /** Tag set on held guests so they can be recognized. */
    public static final String TAG_GUEST = "trnightmare_fallen_world_guest";
    /** Tag set on summoned session clones. */
    public static final String TAG_CLONE = "trnightmare_fallen_world_clone";

    /** Number of caster-copy clones summoned per session. */
    private static final int CLONE_COUNT = 10;
    /** Fraction of the caster's EP each copy is bounded to — same as Body Double. */
    private static final double CLONE_EP_FRACTION = BodyDoubleSkill.CONFIG.cloneEP;

    /** Active sessions keyed by caster UUID. */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    /** Where each held entity is taken back to when the session ends, per caster. */
    private static final Map<UUID, Map<UUID, TemptationSessionHelper.GuestReturn>> RETURNS =
            new ConcurrentHashMap<>();

    /** One active session: its caster, remaining ticks, the summoned clones and the chosen sub-mode. */
    public record Session(UUID ownerId, int ticksLeft, List<UUID> cloneIds, int subMode) {}

    private FallenWorldSessionHelper() {}

    private static void storeReturn(UUID ownerId, LivingEntity entity) {
        RETURNS.computeIfAbsent(ownerId, k -> new ConcurrentHashMap<>())
                .put(entity.getUUID(), new TemptationSessionHelper.GuestReturn(
                        entity.level().dimension(), entity.getX(), entity.getY(), entity.getZ(),
                        entity.getYRot(), entity.getXRot()));
    }

    private static void teleportToInner(LivingEntity entity, ServerLevel inner, double x, double y, double z) {
        SpawnPointHelper.teleportToAcrossDimensions(
                entity, inner.dimension(), x, y, z, entity.getYRot(), entity.getXRot());
    }

    // =========================================================================
    //   Cast
    // =========================================================================

    /**
     * Cast the Fallen World session: drag living non-allied guests within {@code radius}
     * of the caster into the Inner World alongside the caster, summon
     * {@link #CLONE_COUNT} caster-copy clones, and start the session timer.
     *
     * {@code subMode} is the Fallen World sub-mode chosen by the caster, kept with the session.
     *
     * @return true if the session started
     */
    public static boolean castFallenWorld(ServerPlayer owner, ManasSkillInstance astaroth,
                                          int radius, int durationTicks, int subMode) {
        // Casting needs an Inner World. Without one the caster gets a red message and nothing is
        // pulled or stored.
        if (!InnerWorldAccess.hasInnerWorld(owner)) {
            owner.sendSystemMessage(
                    Component.translatable("trnightmare.temptation.no_inner_world")
                            .withStyle(ChatFormatting.RED), false);
            return false;
        }
        MinecraftServer server = owner.getServer();
        // With no server the cast fails before any return point is stored or anyone is moved.
        if (server == null) return false;

        // Everyone is placed around this Inner World's single spawn point, which the service
        // provides.
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, owner.getUUID());
        double sx = InnerWorldDimensionService.spawnX();
        double sy = InnerWorldDimensionService.spawnY();
        double sz = InnerWorldDimensionService.spawnZ();

        // Drag every living, distinct guest within radius.
        AABB box = owner.getBoundingBox().inflate(radius);
        int pulled = 0;
        for (LivingEntity entity : owner.serverLevel().getEntitiesOfClass(
                LivingEntity.class, box, LivingEntity::isAlive)) {
            // The caster's own box is inside the inflated box, so the caster would be caught as a
            // guest. The caster's return point is stored separately below.
            if (entity == owner) continue;
            if (entity.isAlliedTo(owner)) continue; // keep allies out of the pull
            // The return point is read from the entity's current position, so it must be stored
            // before the teleport.
            storeReturn(owner.getUUID(), entity);
            // Tagged before the teleport, which may replace the entity with a copy of its data.
            entity.getPersistentData().putBoolean(TAG_GUEST, true);
            // Guests land up to 4 blocks either side of spawn on x and z, at spawn height. For
            // example, nextDouble 0.9 gives (0.9 - 0.5) * 8 = +3.2.
            teleportToInner(entity, inner,
                    sx + (entity.getRandom().nextDouble() - 0.5) * 8.0, sy,
                    sz + (entity.getRandom().nextDouble() - 0.5) * 8.0);
            pulled++;
        }

        // The caster joins and holds center stage.
        storeReturn(owner.getUUID(), owner);
        // The caster lands exactly on spawn, with the guests and clones scattered around.
        teleportToInner(owner, inner, sx, sy, sz);

        // 10 caster-copy clones.
        List<UUID> clones = spawnFallenWorldClones(owner, astaroth, inner, sx, sy, sz);

        // durationTicks becomes ticksLeft. A later cast by the same caster replaces this entry.
        ACTIVE.put(owner.getUUID(), new Session(owner.getUUID(), durationTicks, clones, subMode));
        owner.serverLevel().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    // =========================================================================
    //   Query
    // =========================================================================

    /** True while the caster owns a live Fallen World session. */
    public static boolean hasActiveSession(UUID ownerId) {
        return ACTIVE.containsKey(ownerId);
    }

    /** The sub-mode the caster's live session was cast with, or -1 with no session. */
    public static int getSubMode(UUID ownerId) {
        Session session = ACTIVE.get(ownerId);
        return session == null ? -1 : session.subMode();
    }

    /** True if the entity is a guest currently held inside a Fallen World session. */
    public static boolean isFallenWorldGuest(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(TAG_GUEST);
    }

    /**
     * True while the player is inside their own Inner World and owns a live
     * Fallen World session.
     */
    public static boolean isOwnerFallenWorld(Player player) {
        // Both conditions are required: standing in an Inner World owned by this player, and
        // having an active session.
        if (!NightmareDimensions.isInnerWorld(player.level())) return false;
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(player.level());
        return ownerId != null && ownerId.equals(player.getUUID()) && ACTIVE.containsKey(ownerId);
    }

    // =========================================================================
    //   Damage gate — physical attacks are cancelled during a session
    // =========================================================================

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // The gate covers every living entity in that Inner World while the session runs, not only
        // tagged guests.
        if (!NightmareDimensions.isInnerWorld(victim.level())) return;
        // Only gate victims inside an Inner World whose owner has an active session.
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(victim.level());
        if (ownerId == null || !ACTIVE.containsKey(ownerId)) return; // passive-only inner world

        // Only "physical" attacks are blocked; other damage still applies.
        DamageSource source = event.getSource();
        // Only physical attacks are cancelled; any other damage source still applies.
        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            event.setCanceled(true);
        }
    }

    // =========================================================================
    //   Tick — count down and end the session at zero
    // =========================================================================

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // The countdown runs on the owner's own tick. If the owner is not ticking, the session
        // time does not decrease.
        if (!(event.getEntity() instanceof ServerPlayer owner)) return;
        Session session = ACTIVE.get(owner.getUUID());
        if (session == null) return;
        // Count down in 1-second strides.
        if (owner.tickCount % 20 != 0) return;
        // Session is an immutable record, so each stride builds a new one and puts it back.
        session = new Session(session.ownerId(), session.ticksLeft() - 20, session.cloneIds(), session.subMode());
        if (session.ticksLeft() <= 0) {
            // endSession removes the entry, so the new record is not stored.
            endSession(owner);
            return;
        }
        ACTIVE.put(owner.getUUID(), session);
    }

    // =========================================================================
    //   Clone summoning + cleanup
    // =========================================================================

    private static List<UUID> spawnFallenWorldClones(ServerPlayer owner, ManasSkillInstance astaroth,
                                                     ServerLevel inner, double sx, double sy, double sz) {
        // Both budgets scale by the Body Double fraction. For example, a fraction of 0.5 on 10000
        // base max magicule gives each clone 5000.
        double ep = EnergyHelper.getBaseMaxMagicule(owner) * CLONE_EP_FRACTION;
        double magicule = TensuraStorages.getExistenceFrom(owner).getMagicule() * CLONE_EP_FRACTION;
        List<UUID> ids = new ArrayList<>(CLONE_COUNT);
        for (int i = 0; i < CLONE_COUNT; i++) {
            // Clones spread up to 8 blocks either side of spawn, twice the guest spread.
            double ox = (owner.getRandom().nextDouble() - 0.5) * 16.0;
            double oz = (owner.getRandom().nextDouble() - 0.5) * 16.0;
            Vec3 pos = new Vec3(sx + ox, sy, sz + oz);
            CloneEntity clone = BodyDoubleSkill.summonClone(astaroth, owner, inner,
                    ep, magicule, CloneEntity.CopySkill.ALL, pos);
            clone.getPersistentData().putBoolean(TAG_CLONE, true);
            CloneEntity.copyEffects(owner, clone);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Each slot gets its own copy of the owner's stack, so changes to the clone's
                // items do not reach the owner's inventory.
                clone.addFakeItem(slot, owner.getItemBySlot(slot).copy());
            }
            ids.add(clone.getUUID());
        }
        // This list becomes part of the immutable Session record.
        return Collections.unmodifiableList(ids);
    }

    private static void despawnFallenWorldClones(MinecraftServer server, UUID ownerId, List<UUID> cloneIds) {
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, ownerId);
        for (UUID cloneId : cloneIds) {
            // Clones that are gone or not loaded come back null and are skipped here.
            Entity entity = inner.getEntity(cloneId);
            if (entity != null) entity.discard();
        }
        // Sweep for any tagged clones of this owner that were not found by UUID.
        for (CloneEntity clone : inner.getEntitiesOfClass(CloneEntity.class,
                new AABB(-512, -64, -512, 512, 320, 512))) {
            // This fallback sweep only covers x/z -512..512 and y -64..320. It discards tagged
            // clones owned by this caster only.
            if (!clone.getPersistentData().getBoolean(TAG_CLONE)) continue;
            Entity cloneOwner = clone.getOwner();
            if (cloneOwner != null && cloneOwner.getUUID().equals(ownerId)) clone.discard();
        }
    }

    // =========================================================================
    //   End
    // =========================================================================

    /**
     * End the caster's Fallen World session if one is active.
     *
     * @return true if a session was ended
     */
    public static boolean endSessionIfActive(ServerPlayer owner) {
        // With no session active, nothing runs and no end message is sent.
        if (!ACTIVE.containsKey(owner.getUUID())) return false;
        endSession(owner);
        owner.displayClientMessage(
                Component.translatable("trnightmare.skill.astaroth.fallen_world.end")
                        .withStyle(ChatFormatting.GRAY), true);
        return true;
    }

    private static void endSession(ServerPlayer owner) {
        UUID ownerId = owner.getUUID();
        // Removing the session first stops the countdown and the damage gate, even if the server
        // is null below.
        Session session = ACTIVE.remove(ownerId);
        MinecraftServer server = owner.getServer();
        if (server == null) return;

        // Clones are discarded before anyone is sent back.
        if (session != null) despawnFallenWorldClones(server, ownerId, session.cloneIds());

        // Removing the returns map means a second end finds nothing to return.
        Map<UUID, TemptationSessionHelper.GuestReturn> returns = RETURNS.remove(ownerId);
        if (returns == null) return;
        for (Map.Entry<UUID, TemptationSessionHelper.GuestReturn> entry : returns.entrySet()) {
            // Held entities may have left the Inner World, so every level is searched. The first
            // match is used. Entities not loaded anywhere keep their tag, and their return point
            // is dropped.
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(entry.getKey()) instanceof LivingEntity le) {
                    // The tag is cleared on this instance before the teleport moves it.
                    le.getPersistentData().remove(TAG_GUEST);
                    returnEntity(le, entry.getValue(), server);
                    break;
                }
            }
        }
    }

    private static void returnEntity(LivingEntity entity, TemptationSessionHelper.GuestReturn ret, MinecraftServer server) {
        ResourceKey<Level> key = ret.dimension();
        ServerLevel level = server.getLevel(key);
        // If the saved dimension no longer resolves, the entity goes to the same coordinates in
        // the overworld.
        if (level == null) {
            level = server.overworld();
            key = Level.OVERWORLD;
        }
        SpawnPointHelper.teleportToAcrossDimensions(entity, key, ret.x(), ret.y(), ret.z(), ret.yRot(), ret.xRot());
    }
}
