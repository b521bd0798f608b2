/*
 * Runs a timed death-world session. Casting pulls nearby living entities that are not allied to
 * the owner, and then the owner, into the owner's inner world; it flags the others as guests and
 * curses them. Two static maps keyed by owner UUID hold the state: ACTIVE_TICKS holds the
 * remaining ticks and RETURNS holds each pulled entity's original position. A server tick handler
 * counts the time down and re-curses guests once a second. An entity tick handler damages or kills
 * each guest once a second, and endSession sends every recorded entity back.
 */
package com.github.ixrotro.trnightmare.ability.session;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SamaelHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.InnerWorldReturnAnchorHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class DeathWorldSessionHelper {

    /**
     * Persistent-data flag that marks an entity as a guest of a session. The tick handlers act
     * only on flagged entities. The flag is removed when the entity dies or is returned.
     */
    public static final String TAG_GUEST = "trnightmare_death_world_guest";

    /**
     * Remaining session ticks per owner; a session counts as active exactly while its owner has a
     * key here.
     */
    private static final Map<UUID, Integer> ACTIVE_TICKS = new ConcurrentHashMap<>();
    /**
     * For each owner, maps an entity UUID to the dimension, position and rotation it had before
     * teleporting.
     */
    private static final Map<UUID, Map<UUID, TemptationSessionHelper.GuestReturn>> RETURNS =
            new ConcurrentHashMap<>();

    private DeathWorldSessionHelper() {
    }

    public static boolean isSessionActive(UUID ownerId) {
        return ACTIVE_TICKS.containsKey(ownerId);
    }

    /**
     * Works as a toggle: casting while a session runs ends it and returns true. Otherwise the
     * lethal dose must be at least 100 and the owner must have an inner world before anyone is
     * moved.
     */
    public static boolean castDeathWorld(ServerPlayer owner, ManasSkillInstance samael) {
        UUID ownerId = owner.getUUID();
        if (isSessionActive(ownerId)) {
            endSession(owner);
            owner.displayClientMessage(Component.translatable("trnightmare.skill.samael.death_world.ended")
                    .withStyle(ChatFormatting.GRAY), true);
            return true;
        }

        ManasSkillInstance doseInst = DeadlyPoisonHelper.resolvePoisonInstance(owner);
        if (doseInst == null || DeadlyPoisonHelper.getLethalDose(doseInst) < 100.0) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.deadly_poison.domain.not_ready")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        if (!InnerWorldAccess.hasInnerWorld(owner)) {
            owner.displayClientMessage(Component.translatable("trnightmare.temptation.no_inner_world")
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }

        MinecraftServer server = owner.getServer();
        if (server == null) {
            return false;
        }
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, ownerId);
        double sx = InnerWorldDimensionService.spawnX();
        double sy = InnerWorldDimensionService.spawnY();
        double sz = InnerWorldDimensionService.spawnZ();
        int radius = 16;
        // Inflating the owner's box by 16 on every side scans a cube around the owner, not a
        // sphere.
        AABB box = owner.getBoundingBox().inflate(radius);
        for (LivingEntity entity : owner.serverLevel().getEntitiesOfClass(
                LivingEntity.class, box, LivingEntity::isAlive)) {
            // Only the owner and allies are left behind; any other living entity in the box is
            // pulled in, including players.
            if (entity == owner || entity.isAlliedTo(owner)) {
                continue;
            }
            storeReturn(ownerId, entity);
            entity.getPersistentData().putBoolean(TAG_GUEST, true);
            // Each guest lands within 6 blocks of spawn on x and z, because (nextDouble() - 0.5) *
            // 12 lies in [-6, 6).
            teleportToInner(entity, inner, sx + (entity.getRandom().nextDouble() - 0.5) * 12.0,
                    sy, sz + (entity.getRandom().nextDouble() - 0.5) * 12.0);
            applyDeathWorldCurse(entity, owner, samael);
        }

        // The owner's return point is stored as well, so endSession brings the owner back along
        // with the guests.
        storeReturn(ownerId, owner);
        teleportToInner(owner, inner, sx, sy, sz);
        // Casting spends the whole lethal dose, so the dose must climb back to 100 before the next
        // cast.
        DeadlyPoisonHelper.setLethalDoseForOwner(owner, 0.0);
        TemptationSessionHelper.setInnerWorldActive(owner, true);
        ACTIVE_TICKS.put(ownerId, SamaelHelper.cfg().deathWorldDurationTicks);

        owner.displayClientMessage(Component.translatable("trnightmare.skill.samael.death_world.started")
                .withStyle(ChatFormatting.DARK_GREEN), true);
        return true;
    }

    /**
     * Holders of Samael are immune. Others get cursed poison for 1200 ticks (60 seconds) at
     * amplifier 2, visible and shown with an icon.
     */
    private static void applyDeathWorldCurse(LivingEntity entity, LivingEntity owner, ManasSkillInstance samael) {
        if (SkillUtils.hasSkill(entity, (ManasSkill) UltimateSkills.SAMAEL.get())) {
            return;
        }
        MobEffectInstance curse = new MobEffectInstance(
                NightmareMobEffects.CURSED_POISON, 1200, 2, false, true, true);
        TensuraMobEffect.addEffect(entity, curse, owner, samael.getSkill(), 2);
    }

    /**
     * Records the return point both with the shared anchor helper and in RETURNS; storing the same
     * entity again overwrites its earlier point.
     */
    private static void storeReturn(UUID ownerId, LivingEntity entity) {
        InnerWorldReturnAnchorHelper.rememberReturn(ownerId, entity);
        RETURNS.computeIfAbsent(ownerId, k -> new ConcurrentHashMap<>())
                .put(entity.getUUID(), new TemptationSessionHelper.GuestReturn(
                        entity.level().dimension(), entity.getX(), entity.getY(), entity.getZ(),
                        entity.getYRot(), entity.getXRot()));
    }

    private static void teleportToInner(LivingEntity entity, ServerLevel inner, double x, double y, double z) {
        SpawnPointHelper.teleportToAcrossDimensions(entity, inner.dimension(), x, y, z,
                entity.getYRot(), entity.getXRot());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Work runs only on server ticks divisible by 20. Depending on when it was cast, a session
        // can end up to 19 ticks before its configured duration.
        if (ACTIVE_TICKS.isEmpty() || event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Loops over a copy of the keys because endSession removes entries from ACTIVE_TICKS
        // during the loop.
        for (UUID ownerId : new ArrayList<>(ACTIVE_TICKS.keySet())) {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            // If the owner is offline, the session ends at once, and any guests still loaded are
            // returned.
            if (owner == null) {
                endSession(ownerId, server);
                continue;
            }
            // Example: with a 200-tick duration the counter goes 180, 160, ..., 20, and the tenth
            // check computes 0 and ends the session.
            int left = ACTIVE_TICKS.getOrDefault(ownerId, 0) - 20;
            if (left <= 0) {
                endSession(ownerId, server);
                owner.displayClientMessage(Component.translatable("trnightmare.skill.samael.death_world.ended")
                        .withStyle(ChatFormatting.GRAY), true);
                continue;
            }
            ACTIVE_TICKS.put(ownerId, left);
            refreshInnerWorldGuests(server, ownerId, owner);
        }
    }

    /**
     * Once a second, re-applies the curse to every flagged guest within 256 blocks of spawn in
     * this owner's inner world. This keeps the 60-second effect topped up for the whole session.
     * It does nothing if the owner no longer has Samael.
     */
    private static void refreshInnerWorldGuests(MinecraftServer server, UUID ownerId, ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        Optional<ManasSkillInstance> samaelOpt = SkillAPI.getSkillsFrom(owner)
                .getSkill((ManasSkill) UltimateSkills.SAMAEL.get());
        if (samaelOpt.isEmpty()) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (!NightmareDimensions.isInnerWorld(level)
                    || !ownerId.equals(NightmareDimensions.ownerFromInnerWorld(level))) {
                continue;
            }
            double sx = InnerWorldDimensionService.spawnX();
            double sy = InnerWorldDimensionService.spawnY();
            double sz = InnerWorldDimensionService.spawnZ();
            AABB scan = new AABB(sx - 256, sy - 256, sz - 256, sx + 256, sy + 256, sz + 256);
            for (LivingEntity guest : level.getEntitiesOfClass(LivingEntity.class, scan)) {
                if (!guest.getPersistentData().getBoolean(TAG_GUEST)) {
                    continue;
                }
                applyDeathWorldCurse(guest, owner, samaelOpt.get());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity guest) || guest.level().isClientSide()) {
            return;
        }
        if (!guest.getPersistentData().getBoolean(TAG_GUEST)) {
            return;
        }
        if (!NightmareDimensions.isInnerWorld(guest.level())) {
            return;
        }
        UUID ownerId = NightmareDimensions.ownerFromInnerWorld(guest.level());
        if (ownerId == null || !ACTIVE_TICKS.containsKey(ownerId)) {
            return;
        }
        if (guest.tickCount % 20 != 0) {
            return;
        }
        MinecraftServer server = guest.level().getServer();
        if (server == null) {
            return;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return;
        }
        if (SkillUtils.hasSkill(guest, (ManasSkill) UltimateSkills.SAMAEL.get())) {
            return;
        }
        boolean spiritual = DeadlyPoisonHelper.isSpiritualLifeform(guest);
        boolean hasUlt = hasUltimateSkill(guest);
        // Spiritual lifeforms with an ultimate skill take spiritual and void damage each second instead of dying outright
        if (spiritual && hasUlt) {
            Optional<ManasSkillInstance> samaelOpt = SkillAPI.getSkillsFrom(owner)
                    .getSkill((ManasSkill) UltimateSkills.SAMAEL.get());
            if (samaelOpt.isEmpty()) {
                return;
            }
            // Example: nihility 100 with a void fraction of 0.2 gives extra 20. The guest then
            // takes the base spiritual damage plus 10, and 10 void damage.
            double extra = NihilityHelper.get(owner) * SamaelHelper.cfg().deathWorldNihilityVoidFraction;
            float spirit = SamaelHelper.cfg().deathWorldSpiritualPerSecond + (float) (extra * 0.5);
            double voidDmg = extra * 0.5;
            TensuraDamageHelper.directSpiritualHurt(
                    guest,
                    owner,
                    VoidDamageHelper.markAntiSkillBypass(
                            DeadlyPoisonHelper.damageSource(samaelOpt.get(), owner, SamaelHelper.MODE_DEATH_WORLD)),
                    spirit);
            VoidDamageHelper.dealVoidDamage(guest, owner, voidDmg);
            return;
        }
        Optional<ManasSkillInstance> samaelOptKill = SkillAPI.getSkillsFrom(owner)
                .getSkill((ManasSkill) UltimateSkills.SAMAEL.get());
        // Falls back to the out-of-world damage source when the owner lacks Samael, so the kill
        // still goes ahead.
        DamageSource killSrc = samaelOptKill
                .map(s -> VoidDamageHelper.markAntiSkillBypass(
                        DeadlyPoisonHelper.damageSource(s, owner, SamaelHelper.MODE_DEATH_WORLD)))
                .orElse(guest.damageSources().fellOutOfWorld());
        guest.hurt(killSrc, Float.MAX_VALUE);
        // kill() follows in case the maximal hurt left the guest alive.
        if (guest.isAlive()) {
            guest.kill();
        }
    }

    @SubscribeEvent
    public static void onGuestDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!dead.getPersistentData().getBoolean(TAG_GUEST)) {
            return;
        }
        // Clearing the flag on death stops the entity from being treated as a guest afterwards.
        dead.getPersistentData().remove(TAG_GUEST);
    }

    private static boolean hasUltimateSkill(LivingEntity entity) {
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // True as soon as any learned skill is of the ultimate type.
            if (inst.getSkill() instanceof Skill sk && sk.getType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if owner is null; otherwise passes on the owner's UUID and server.
     */
    public static void endSession(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        endSession(owner.getUUID(), owner.getServer());
    }

    public static void endSession(UUID ownerId, MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The timer is removed first, so isSessionActive turns false at once; the inner-world flag
        // goes only through clearInnerWorldActiveIfIdle.
        ACTIVE_TICKS.remove(ownerId);
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            TemptationSessionHelper.clearInnerWorldActiveIfIdle(owner);
        }
        // RETURNS loses this owner's whole record here. An entity that is not loaded in any level
        // at this moment is not returned by this session and keeps its guest flag.
        Map<UUID, TemptationSessionHelper.GuestReturn> returns = RETURNS.remove(ownerId);
        if (returns == null) {
            return;
        }
        for (Map.Entry<UUID, TemptationSessionHelper.GuestReturn> entry : returns.entrySet()) {
            for (ServerLevel level : server.getAllLevels()) {
                // Searches every loaded level because an entity may have changed dimension; the
                // first match is returned and the search stops.
                if (level.getEntity(entry.getKey()) instanceof LivingEntity entity) {
                    entity.getPersistentData().remove(TAG_GUEST);
                    returnEntity(entity, entry.getValue(), server);
                    break;
                }
            }
        }
    }

    /**
     * Clears the anchor, then teleports with the saved rotation. If the saved dimension is not
     * loaded, the entity goes to the same coordinates in the overworld.
     */
    private static void returnEntity(LivingEntity entity, TemptationSessionHelper.GuestReturn ret,
                                      MinecraftServer server) {
        InnerWorldReturnAnchorHelper.clearReturn(entity);
        ResourceKey<Level> key = ret.dimension();
        ServerLevel level = server.getLevel(key);
        if (level == null) {
            level = server.overworld();
            key = Level.OVERWORLD;
        }
        SpawnPointHelper.teleportToAcrossDimensions(entity, key, ret.x(), ret.y(), ret.z(),
                ret.yRot(), ret.xRot());
    }
}
