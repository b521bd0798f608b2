/*
 * Runs a timed arena skill: holding the skill charges it, releasing after the charge time pulls
 * the owner and nearby enemies into a private arena in the theatre dimension, and the session
 * later hurts the guests and sends everyone home. charge and release record the start tick in
 * CHARGING, then validate and begin. begin allocates a slot, builds the arena, stores a return tag
 * on each captured entity and in the Session, and registers the session in ACTIVE. The server tick
 * drives each session through confinement, finale and end, and end moves everyone back. Event
 * handlers use the same RETURN tag and the moving flag to send stragglers home on join, login,
 * logout and respawn, and to block escapes, block edits and misplaced drops in the theatre.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.draco;

import com.github.ixrotro.trnightmare.ability.skill.unique.DracoSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DracoConfig;
import com.github.ixrotro.trnightmare.network.play2client.DracoFxPacket;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Domus Aurea: pulls the owner and nearby enemies into a private arena in the molten theatre
 * dimension and sends everyone back to where they came from when it ends.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DomusAureaSession {
    /**
     * Every inTheatre check compares against this key, and dimension() never returns it as a home,
     * so no one is sent back into the theatre.
     */
    public static final ResourceKey<Level> THEATRE = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("trnightmare", "molten_theatre"));

    /**
     * Persistent-data key for the return tag; its presence is what marks an entity as captured,
     * and the OWNER UUID inside it tells the owner apart from guests.
     */
    private static final String RETURN = "trnightmare_domus_aurea_return";
    private static final String OWNER = "owner";
    private static final String DIMENSION = "dimension";
    private static final String X = "x", Y = "y", Z = "z", YAW = "yaw", PITCH = "pitch";
    /**
     * Return tags used by other dimensions; tagged() checks all three so an entity already away
     * from home in one of them is never captured again.
     */
    private static final String CARCOSA_RETURN = "trnightmare_carcosa_return";
    private static final String INNER_RETURN = "trnightmare_inner_world_return";

    /**
     * Fixed modifier ids, so restore can remove exactly the modifiers that weaken added, whatever
     * path the entity leaves by.
     */
    private static final ResourceLocation SAINT_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "draco/domus_saint_armor");
    private static final ResourceLocation SAINT_TOUGHNESS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "draco/domus_saint_toughness");

    /**
     * Arena centers sit at x = slot * SLOT_SPACING, FLOOR_Y, z = 0; for example slot 3 is at
     * (3072, 64, 0). The arena spans at most 24 blocks from its center, so neighbouring slots
     * never overlap.
     */
    private static final int FLOOR_Y = 64;
    private static final int SLOT_SPACING = 1024;
    /**
     * Caps concurrent sessions; freeSlot returns -1 once all 256 slots are taken.
     */
    private static final int MAX_SLOTS = 256;
    /**
     * Radius at which guests are placed on entry and put back by confine.
     */
    private static final double STAGE_RING = 7.0;
    /**
     * Horizontal limit enforced by confine; it is also the radius sent with the effect packets and
     * the base of the sweep box.
     */
    private static final double BOUND_RADIUS = 21.0;
    /**
     * Height of the barrier ceiling above the floor; confine lets entities rise at most CEILING -
     * 2 above the stage.
     */
    private static final int CEILING = 19;
    /**
     * Delay between the finale and end: 40 ticks, two seconds at 20 ticks per second.
     */
    private static final int FINALE_TICKS = 40;

    /**
     * Live sessions keyed by owner UUID; loops over it take snapshots because end removes entries
     * while they run.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Player UUID to the heldTicks value at which charging started, so the held duration is
     * heldTicks minus this value.
     */
    private static final Map<UUID, Integer> CHARGING = new ConcurrentHashMap<>();
    /**
     * Set only while move runs, so the travel and teleport guards let the session's own teleports
     * through; the finally block clears it even when a teleport throws.
     */
    private static boolean moving;

    /**
     * Per-owner arena state; it is created in begin and dropped from ACTIVE by end.
     */
    private static final class Session {
        private final UUID owner;
        /**
         * Skill instance whose sin value the finale reads and clears.
         */
        private final ManasSkillInstance instance;
        private final int slot;
        private final BlockPos center;
        /**
         * Server tick at which tickSession triggers the finale.
         */
        private final long until;
        /**
         * UUID to a copy of each captured entity's return tag; insertion order puts the owner
         * first.
         */
        private final Map<UUID, CompoundTag> returns = new LinkedHashMap<>();
        /**
         * Stays -1 until the finale runs; after that tickSession only waits for this tick and then
         * calls end.
         */
        private long returnAt = -1L;
        /**
         * Tick of the last applause; starting at 0 lets the first applause play once the server
         * tick count reaches 8.
         */
        private long lastApplause;

        private Session(UUID owner, ManasSkillInstance instance, int slot, BlockPos center, long until) {
            this.owner = owner;
            this.instance = instance;
            this.slot = slot;
            this.center = center;
            this.until = until;
        }

        /**
         * Top-center of the center block; for a center of (1024, 64, 0) the stage is (1024.5,
         * 65.0, 0.5).
         */
        private Vec3 stage() {
            return new Vec3(center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5);
        }
    }

    private DomusAureaSession() {
    }

    public static boolean isActive(UUID owner) {
        return ACTIVE.containsKey(owner);
    }

    public static boolean inTheatre(Entity entity) {
        return entity.level().dimension().equals(THEATRE);
    }

    /** True when the entity is inside the theatre while its own session is active. */
    public static boolean inOwnTheatre(LivingEntity entity) {
        return inTheatre(entity) && ACTIVE.containsKey(entity.getUUID());
    }

    /** True for an entity captured into another owner's active theatre. */
    public static boolean guestInTheatre(LivingEntity entity) {
        // Only entities in the theatre that carry a return tag can be guests.
        if (!inTheatre(entity) || !entity.getPersistentData().contains(RETURN)) {
            return false;
        }
        CompoundTag ret = entity.getPersistentData().getCompound(RETURN);
        // The owner's own tag names the owner, so it is excluded; a guest counts only while that
        // owner's session is still in ACTIVE.
        return ret.hasUUID(OWNER) && !ret.getUUID(OWNER).equals(entity.getUUID())
                && ACTIVE.containsKey(ret.getUUID(OWNER));
    }

    private static int chargeTicks() {
        // Converts seconds to ticks, rounding up, with a minimum of 1; 2.5 s gives 50 ticks, and 0
        // or a negative value gives 1.
        return Math.max(1, Mth.ceil(DracoConfig.get().domusChargeSeconds * 20.0));
    }

    /**
     * Starts or continues charging the domain while the skill is held. Returns false when the
     * domain cannot be charged right now.
     */
    public static boolean charge(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        // An owner already in its own arena skips charging; the following release then triggers
        // the finale.
        if (inOwnTheatre(player)) {
            return true;
        }
        Integer started = CHARGING.get(player.getUUID());
        // Continues an existing charge; a heldTicks of 0 or one below the recorded start means a
        // new press, so charging starts over. With a start of 3 and 50 charge ticks, resonance
        // sounds play at held multiples of 15 with a rising pitch (0.95 at 45), and the ready bell
        // plays exactly at heldTicks 53.
        if (started != null && heldTicks != 0 && heldTicks >= started) {
            int held = heldTicks - started;
            if (held == chargeTicks()) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1.4F, 0.5F);
                DracoSkill.message(player, Component.translatable("trnightmare.draco.domus.ready")
                        .withStyle(ChatFormatting.GOLD));
            } else if (held < chargeTicks() && held % 15 == 0) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8F, 0.5F + held * 0.01F);
            }
            return true;
        }
        // Drops any stale start before validating, so a failed validation leaves no charge behind
        // for release to act on.
        CHARGING.remove(player.getUUID());
        if (!validate(instance, player, true)) {
            return false;
        }
        CHARGING.put(player.getUUID(), heldTicks);
        // Sends the charge-start effect to clients along with the charge length in ticks.
        DracoFxPacket.send(player.level(), 1, player.getId(),
                0, player.position(), player.getViewVector(1.0F), 1.0F, 0, chargeTicks());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    public static void release(DracoSkill skill, ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        Level level = player.level();
        Session active = ACTIVE.get(player.getUUID());
        if (active != null && inTheatre(player)) {
            if (active.returnAt < 0L) {
                finale(active, player.getServer(), player);
            }
            return;
        }
        // Removing the entry means each charge is released at most once; no entry means no charge
        // ever started.
        Integer charging = CHARGING.remove(player.getUUID());
        if (charging == null) {
            return;
        }
        // Sends a clearing effect packet whether or not the release succeeds.
        DracoFxPacket.send(level, 2, player.getId(), 0,
                player.position(), player.position(), 0F, 0, 0);
        // Releasing early cancels; with a start of 3 and 50 charge ticks, a release at tick 40 has
        // held 37 and is cancelled.
        if (heldTicks - charging < chargeTicks()) {
            DracoSkill.message(player, Component.translatable("trnightmare.draco.domus.cancel")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!validate(instance, player, true)) {
            return;
        }
        // Checks the configured cost, floored at 0, through EnergyHelper before anyone is moved.
        if (EnergyHelper.isOutOfEnergy(player, 0.0, Math.max(0.0, DracoConfig.get().domusMagiculeCost))) {
            return;
        }
        begin(instance, player);
    }

    /**
     * Checks run in order and the first failure wins; a cooldown fails silently even when tell is
     * true. Every failure message receives the minimum crown count as its argument.
     */
    private static boolean validate(ManasSkillInstance instance, ServerPlayer player, boolean tell) {
        DracoConfig cfg = DracoConfig.get();
        String fail = null;
        if (!instance.isMastered(player)) {
            fail = "trnightmare.draco.domus.requires_mastery";
        } else if (instance.onCoolDown(DracoSkill.MODE_DOMUS) && !instance.canIgnoreCoolDown(player, DracoSkill.MODE_DOMUS)) {
            return false;
        } else if (!DracoCombat.poculum(instance) || !DracoCombat.holdingGrail(player)) {
            fail = "trnightmare.draco.domus.requires_grail";
        } else if (DracoCrowns.total(instance, player) < Math.max(0, cfg.domusMinCrowns)) {
            fail = "trnightmare.draco.domus.requires_crowns";
        } else if (inTheatre(player) || NightmareDimensions.isPersonalDimension(player.level())
                || NightmareDimensions.isCarcosa(player.level())) {
            fail = "trnightmare.draco.domus.blocked";
        } else {
            var server = player.getServer();
            if (server == null || server.getLevel(THEATRE) == null) {
                fail = "trnightmare.draco.domus.unavailable";
            }
        }
        if (fail != null && tell) {
            DracoSkill.message(player, Component.translatable(fail, Math.max(0, cfg.domusMinCrowns))
                    .withStyle(ChatFormatting.RED));
        }
        return fail == null;
    }

    private static void begin(ManasSkillInstance instance, ServerPlayer owner) {
        MinecraftServer server = owner.getServer();
        // The theatre level can be missing even after validate, so it is checked again before
        // building.
        ServerLevel theatre = server == null ? null : server.getLevel(THEATRE);
        if (theatre == null) {
            return;
        }
        int slot = freeSlot();
        if (slot < 0) {
            DracoSkill.message(owner, Component.translatable("trnightmare.draco.domus.unavailable")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        DracoConfig cfg = DracoConfig.get();
        ServerLevel origin = owner.serverLevel();
        BlockPos center = new BlockPos(slot * SLOT_SPACING, FLOOR_Y, 0);
        // The arena is built, or reused when already standing, before anyone is moved there.
        build(theatre, center);
        double radius = Math.max(1.0, cfg.domusRadius);
        List<LivingEntity> captured = new ArrayList<>();
        captured.add(owner);
        // The box is inflated by the radius and then narrowed to a true sphere with distanceToSqr.
        // Entities with any return tag, spectators and those that cannot change dimension are
        // skipped, so an entity belongs to at most one session.
        captured.addAll(origin.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(radius),
                target -> target != owner && DracoCrowns.enemy(owner, target)
                        && target.distanceToSqr(owner) <= radius * radius && !tagged(target)
                        && target.canChangeDimensions(origin, theatre)
                        && !(target instanceof Player player && player.isSpectator())));

        // Duration in ticks from now, at least one second; 30 s at tick 1000 gives until = 1600.
        Session session = new Session(owner.getUUID(), instance, slot, center,
                server.getTickCount() + Math.max(1, cfg.domusDurationSeconds) * 20L);
        // The session is registered before anyone is moved, so recover and the guest guards
        // already see it active while the teleports happen.
        ACTIVE.put(owner.getUUID(), session);
        Vec3 stage = session.stage();
        // The divisor is at least 1, which avoids a division by zero when the owner is the only
        // one captured.
        int guests = Math.max(1, captured.size() - 1);
        try {
            for (int i = 0; i < captured.size(); i++) {
                LivingEntity living = captured.get(i);
                CompoundTag ret = returnTag(owner.getUUID(), living);
                // The session keeps its own copy of the tag while the original goes into
                // persistent data, so the two can later be changed independently.
                session.returns.put(living.getUUID(), ret.copy());
                living.getPersistentData().put(RETURN, ret);
                // Dismounting first lets each living entity be teleported alone.
                living.stopRiding();
                living.ejectPassengers();
                // The owner stands at the center; guests are spread around the stage ring, facing the center.
                Vec3 at = stage;
                float yaw = 180.0F;
                if (living != owner) {
                    // Guest i takes angle 2π(i-1)/guests + π/2, so the first guest stands 7 blocks
                    // toward +z. The yaw term turns each guest toward the center: a guest at +z
                    // gets atan2(-7, 0) = -90°, and -90 - 90 = -180, which faces -z. The owner's
                    // fixed yaw of 180 also faces -z.
                    double angle = (Mth.TWO_PI * (i - 1) / guests) + Math.PI / 2.0;
                    at = stage.add(Math.cos(angle) * STAGE_RING, 0.0, Math.sin(angle) * STAGE_RING);
                    yaw = (float) (Mth.atan2(stage.z - at.z, stage.x - at.x) * Mth.RAD_TO_DEG) - 90.0F;
                }
                move(living, THEATRE, at.x, at.y, at.z, yaw, 0.0F);
            }
        } catch (RuntimeException ex) {
            // Undo the session if moving anyone fails, sending those already moved back home.
            end(owner.getUUID(), server);
            throw ex;
        }
        for (UUID id : session.returns.keySet()) {
            if (id.equals(owner.getUUID())) {
                continue;
            }
            // Looked up in the theatre after every move, so only saints that actually arrived are
            // weakened.
            if (theatre.getEntity(id) instanceof LivingEntity guest && DracoSaints.isSaint(guest)) {
                weaken(guest, cfg);
            }
        }
        // The cooldown starts when the arena opens, not when it ends.
        instance.setCoolDown(Math.max(0, cfg.domusCooldownSeconds), 2);
        instance.markDirty();
        // The effect lasts the duration plus the finale delay plus one second; 30 s gives 600 + 40
        // + 20 = 660 ticks.
        DracoFxPacket.send(theatre, 3, owner.getId(), 0, stage, stage,
                (float) BOUND_RADIUS, 0, Math.max(1, cfg.domusDurationSeconds) * 20 + FINALE_TICKS + 20);
        theatre.playSound(null, stage.x, stage.y, stage.z, SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 3.0F, 0.4F);
        theatre.playSound(null, stage.x, stage.y, stage.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.0F, 0.6F);
        DracoSkill.message(owner, Component.translatable("trnightmare.draco.domus.open").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Returns the lowest slot not used by an active session, so a slot is reused as soon as its
     * session ends.
     */
    private static int freeSlot() {
        Set<Integer> used = new HashSet<>();
        for (Session session : ACTIVE.values()) {
            used.add(session.slot);
        }
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            if (!used.contains(slot)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * True for an entity already carrying this arena's return tag or either other dimension's
     * return tag.
     */
    private static boolean tagged(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.contains(RETURN) || data.contains(CARCOSA_RETURN) || data.contains(INNER_RETURN);
    }

    private static void weaken(LivingEntity entity, DracoConfig cfg) {
        // A config value of 0.3 becomes -0.3; values at or below 0 clamp to a cut of 0, and then
        // no modifier is added.
        double cut = -Mth.clamp(cfg.domusSaintResistanceCut, 0.0, 1.0);
        if (cut < 0.0) {
            DracoCrowns.modifier(entity, Attributes.ARMOR, SAINT_ARMOR, cut);
            DracoCrowns.modifier(entity, Attributes.ARMOR_TOUGHNESS, SAINT_TOUGHNESS, cut);
        }
    }

    /**
     * Removes both modifiers by id; every exit path calls this, whether or not weaken applied
     * them.
     */
    private static void restore(Entity entity) {
        if (entity instanceof LivingEntity living) {
            DracoCrowns.remove(living, Attributes.ARMOR, SAINT_ARMOR);
            DracoCrowns.remove(living, Attributes.ARMOR_TOUGHNESS, SAINT_TOUGHNESS);
        }
    }

    /** Plays the applause effect in the owner's own theatre, at most once per 8 ticks. */
    public static void applause(LivingEntity owner) {
        Session session = ACTIVE.get(owner.getUUID());
        if (session == null || !inTheatre(owner) || owner.getServer() == null) {
            return;
        }
        // Rate limit: a call within 8 ticks of the last applause does nothing.
        long now = owner.getServer().getTickCount();
        if (now - session.lastApplause < 8L) {
            return;
        }
        session.lastApplause = now;
        Vec3 stage = session.stage();
        DracoFxPacket.send(owner.level(), 5, owner.getId(), 0,
                stage, stage, (float) BOUND_RADIUS, 0, 24);
        owner.level().playSound(null, stage.x, stage.y + 3.0, stage.z,
                SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS,
                1.2F, 0.6F + owner.getRandom().nextFloat() * 0.3F);
    }

    /** Deals the stored sin as damage to every living guest, clears it and schedules the return. */
    private static void finale(Session session, MinecraftServer server, ServerPlayer owner) {
        DracoConfig cfg = DracoConfig.get();
        // Set first so that later ticks wait for the return instead of running the finale again.
        session.returnAt = server.getTickCount() + FINALE_TICKS;
        // Damage is sin times the multiplier, floored at 0; a sin of 120 with a multiplier of 1.5
        // deals 180.
        float damage = (float) (DracoCombat.sin(session.instance) * Math.max(0.0, cfg.domusFinaleSinMultiplier));
        ServerLevel theatre = owner.serverLevel();
        if (damage > 0.0F && session.instance.getSkill() instanceof DracoSkill skill) {
            DamageSource source = skill.createSource(session.instance, owner,
                    TensuraDamageTypes.MAGIC_GENERIC, 2);
            // Loops over a copy because damage may fire handlers such as logout or respawn that
            // remove entries from returns.
            for (UUID id : List.copyOf(session.returns.keySet())) {
                if (id.equals(owner.getUUID()) || !(theatre.getEntity(id) instanceof LivingEntity guest)
                        || !guest.isAlive()) {
                    continue;
                }
                // Clearing the invulnerability frames makes sure a recent hit cannot absorb the
                // finale damage.
                guest.invulnerableTime = 0;
                guest.hurt(source, damage);
            }
        }
        // Sin is cleared even when no damage was dealt.
        DracoCombat.setSin(session.instance, 0.0);
        Vec3 stage = session.stage();
        DracoFxPacket.send(theatre, 6, owner.getId(), 0, stage, stage,
                (float) BOUND_RADIUS, 0, FINALE_TICKS);
        theatre.playSound(null, stage.x, stage.y, stage.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 3.0F, 0.5F);
        theatre.playSound(null, stage.x, stage.y, stage.z, SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 3.0F, 0.3F);
        // The reported damage is truncated to an int.
        DracoSkill.message(owner, Component.translatable("trnightmare.draco.domus.finale", (int) damage)
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Ends the session: it is removed from both maps first, so recover and the guards treat its
     * entities as having no live session, and then everyone recorded is moved out.
     */
    public static void end(UUID ownerId, @Nullable MinecraftServer server) {
        CHARGING.remove(ownerId);
        Session session = ACTIVE.remove(ownerId);
        // Without a server the session is still removed, but no entity is moved or untagged.
        if (session == null || server == null) {
            return;
        }
        DracoCombat.setSin(session.instance, 0.0);
        ServerLevel theatre = server.getLevel(THEATRE);
        CompoundTag ownerReturn = session.returns.get(ownerId);
        if (theatre != null) {
            Vec3 stage = session.stage();
            DracoFxPacket.send(theatre, 4, 0, 0, stage, stage, 0F, 0, 0);
            // The owner's return point is where loose items, orbs and mobs are sent, so the sweep
            // needs that tag.
            if (ownerReturn != null) {
                sweep(theatre, session, ownerReturn, server);
            }
        }
        // Entities that cannot be found, because they are unloaded or offline, keep their tag;
        // recover later sends them home when they join or log in, since their session is gone by
        // then.
        for (Map.Entry<UUID, CompoundTag> entry : session.returns.entrySet()) {
            Entity found = findEntity(server, entry.getKey());
            if (found == null) {
                continue;
            }
            restore(found);
            // Entities still in the theatre are sent home; those already elsewhere only lose the
            // tag.
            if (inTheatre(found)) {
                returnEntity(found, entry.getValue(), server);
            } else {
                found.getPersistentData().remove(RETURN);
            }
        }
    }

    /** Moves loose items, experience orbs and untagged mobs left in the arena to the owner's return point. */
    private static void sweep(ServerLevel theatre, Session session, CompoundTag ownerReturn, MinecraftServer server) {
        // Covers 25 blocks horizontally and 32 vertically around the center, slightly beyond the
        // confinement bounds.
        AABB box = new AABB(session.center).inflate(BOUND_RADIUS + 4.0, 32.0, BOUND_RADIUS + 4.0);
        // Non-player mobs without a return tag, dropped items and experience orbs are the loose
        // entities; captured guests are handled separately by end.
        List<Entity> loose = theatre.getEntitiesOfClass(Entity.class, box,
                e -> e.isAlive() && (e instanceof ItemEntity || e instanceof ExperienceOrb
                        || e instanceof LivingEntity l && !(l instanceof Player)
                        && !l.getPersistentData().contains(RETURN)));
        for (Entity entity : loose) {
            ResourceKey<Level> key = dimension(ownerReturn, server);
            move(entity, key, ownerReturn.getDouble(X), ownerReturn.getDouble(Y),
                    ownerReturn.getDouble(Z), entity.getYRot(), entity.getXRot());
        }
    }

    /**
     * Runs after every server tick and drives all sessions.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        if (!ACTIVE.isEmpty()) {
            // A snapshot, because tickSession may call end, which removes from ACTIVE.
            for (Session session : List.copyOf(ACTIVE.values())) {
                tickSession(session, server, now);
            }
        }
        if (now % 20L == 0L) {
            ServerLevel theatre = server.getLevel(THEATRE);
            if (theatre != null) {
                // Once a second, check every player in the theatre and send home those who don't belong.
                for (ServerPlayer player : List.copyOf(theatre.players())) {
                    recover(player);
                }
            }
        }
    }

    /**
     * Order matters: an invalid owner ends the session at once, a pending return waits for
     * returnAt, an expired session starts its finale, and only a running session confines its
     * members.
     */
    private static void tickSession(Session session, MinecraftServer server, long now) {
        ServerPlayer owner = server.getPlayerList().getPlayer(session.owner);
        // The session ends if the owner logs off, dies, is removed, leaves the theatre or loses
        // the skill.
        boolean valid = owner != null && owner.isAlive() && !owner.isRemoved() && inTheatre(owner)
                && SkillAPI.getSkillsFrom(owner).getSkill(session.instance.getSkill()).isPresent();
        if (!valid) {
            end(session.owner, server);
            return;
        }
        if (session.returnAt >= 0L) {
            if (now >= session.returnAt) {
                end(session.owner, server);
            }
            return;
        }
        if (now >= session.until) {
            finale(session, server, owner);
            return;
        }
        ServerLevel theatre = owner.serverLevel();
        Vec3 stage = session.stage();
        // The full guest audit with its cross-level lookup runs only once every 20 ticks.
        boolean audit = now % 20L == 0L;
        // Keep guests within the bounds; once a second, drop guests that are gone or no longer in the theatre.
        for (UUID id : List.copyOf(session.returns.keySet())) {
            if (id.equals(session.owner)) {
                continue;
            }
            Entity entity = theatre.getEntity(id);
            if (entity instanceof LivingEntity guest && guest.isAlive()) {
                confine(guest, stage, true);
                continue;
            }
            if (audit) {
                Entity elsewhere = findEntity(server, id);
                // A guest not found in the theatre level is dropped from the session when it
                // cannot be found, has left the theatre or is dead, and its tag and modifiers are
                // cleared.
                if (elsewhere == null || !inTheatre(elsewhere) || !elsewhere.isAlive()) {
                    session.returns.remove(id);
                    if (elsewhere != null) {
                        elsewhere.getPersistentData().remove(RETURN);
                        restore(elsewhere);
                    }
                }
            }
        }
        // The owner is confined without grounding, so it keeps flight and elytra.
        confine(owner, stage, false);
    }

    /** Puts an entity back on the stage ring when it leaves the bounds; grounded players also lose flight. */
    private static void confine(LivingEntity entity, Vec3 stage, boolean grounded) {
        // Only survival and adventure players are grounded; creative players and spectators keep
        // their flight.
        if (grounded && entity instanceof Player player && !player.isCreative() && !player.isSpectator()) {
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
            if (player.isFallFlying()) {
                player.stopFallFlying();
            }
        }
        double dx = entity.getX() - stage.x;
        double dz = entity.getZ() - stage.z;
        double dy = entity.getY() - stage.y;
        // Allowed space: within 21 blocks horizontally of the stage, and from 1.5 below the stage
        // to 17 above it. With a stage at y 65, that is y 63.5 to 82.
        if (dx * dx + dz * dz <= BOUND_RADIUS * BOUND_RADIUS && dy >= -1.5 && dy <= CEILING - 2) {
            return;
        }
        // Puts the entity back on the ring on the side where it left: one at dx 30, dz 0 gets
        // angle 0 and lands 7 blocks toward +x of the stage, at stage height.
        double angle = Math.atan2(dz, dx);
        entity.teleportTo(stage.x + Math.cos(angle) * STAGE_RING, stage.y, stage.z + Math.sin(angle) * STAGE_RING);
        // Clears velocity and fall distance, so the put-back neither carries momentum nor causes
        // fall damage.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
    }

    /**
     * Records the owner, the dimension id, the position and the rotation at the moment of capture.
     */
    private static CompoundTag returnTag(UUID ownerId, LivingEntity entity) {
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
     * Falls back to the overworld when the id does not parse, the level is not loaded or the id
     * names the theatre itself.
     */
    private static ResourceKey<Level> dimension(CompoundTag ret, MinecraftServer server) {
        ResourceLocation id = ResourceLocation.tryParse(ret.getString(DIMENSION));
        ResourceKey<Level> key = id == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, id);
        return server.getLevel(key) == null || key.equals(THEATRE) ? Level.OVERWORLD : key;
    }

    /** Cross-dimension teleport that the theatre's own travel and teleport guards let through. */
    private static void move(Entity entity, ResourceKey<Level> key, double x, double y, double z, float yaw, float pitch) {
        moving = true;
        try {
            SpawnPointHelper.teleportToAcrossDimensions(entity, key, x, y, z, yaw, pitch);
        } finally {
            moving = false;
        }
    }

    /**
     * The tag and modifiers are removed before the alive check, so a dead entity is untagged as
     * well; only living entities are moved.
     */
    private static void returnEntity(Entity entity, CompoundTag ret, MinecraftServer server) {
        entity.getPersistentData().remove(RETURN);
        restore(entity);
        if (!entity.isAlive()) {
            return;
        }
        if (entity instanceof LivingEntity living) {
            living.fallDistance = 0.0F;
        }
        move(entity, dimension(ret, server), ret.getDouble(X), ret.getDouble(Y), ret.getDouble(Z),
                ret.getFloat(YAW), ret.getFloat(PITCH));
    }

    /**
     * Sends a player to its respawn point, or to the overworld spawn at heightmap height when it
     * has none, when that level is missing, or when it lies in the theatre.
     */
    private static void evacuate(ServerPlayer player, MinecraftServer server) {
        restore(player);
        ResourceKey<Level> key = player.getRespawnDimension();
        BlockPos pos = player.getRespawnPosition();
        ServerLevel level = key == null ? null : server.getLevel(key);
        if (level == null || pos == null || key.equals(THEATRE)) {
            level = server.overworld();
            BlockPos spawn = level.getSharedSpawnPos();
            pos = new BlockPos(spawn.getX(),
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ()),
                    spawn.getZ());
        }
        // The 0.5 offsets center the player on the block, and 0.1 lifts it just above the surface.
        move(player, level.dimension(), pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5,
                player.getYRot(), player.getXRot());
    }

    /**
     * Sends a tagged entity home when its session is over, or syncs it with its live session;
     * untagged survival players found in the theatre are evacuated to their respawn point.
     */
    private static void recover(Entity entity) {
        // Recover has four outcomes: evacuation of untagged survival players in the theatre,
        // return home when the owner's session is gone, untagging when the entity has left a live
        // session's theatre, and re-registration when it is still inside.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(RETURN)) {
            if (inTheatre(entity) && entity instanceof ServerPlayer player
                    && !player.isCreative() && !player.isSpectator()) {
                evacuate(player, server);
            }
            return;
        }
        CompoundTag ret = data.getCompound(RETURN);
        Session session = ret.hasUUID(OWNER) ? ACTIVE.get(ret.getUUID(OWNER)) : null;
        if (session == null) {
            returnEntity(entity, ret, server);
            return;
        }
        if (!inTheatre(entity)) {
            data.remove(RETURN);
            restore(entity);
            session.returns.remove(entity.getUUID());
            return;
        }
        // Re-adds the entity to its live session, so end will bring it back even if the audit had
        // dropped it while it was unloaded.
        session.returns.put(entity.getUUID(), ret.copy());
    }

    /**
     * Lowest priority, so other handlers see the join first; only tagged entities, and players
     * joining the theatre, are handled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (!entity.getPersistentData().contains(RETURN)
                && !(entity instanceof ServerPlayer && level.dimension().equals(THEATRE))) {
            return;
        }
        // Handled as a server task rather than inside the join event itself.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> {
            if (!entity.isRemoved()) {
                recover(entity);
            }
        }));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Covers players who logged out while tagged and whose session has ended since.
        recover(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A logging-out owner's session ends here, which sends its guests home.
        CHARGING.remove(player.getUUID());
        end(player.getUUID(), player.getServer());
        CompoundTag data = player.getPersistentData();
        if (!data.contains(RETURN)) {
            return;
        }
        CompoundTag ret = data.getCompound(RETURN);
        // A guest is removed from the owner's session and then moved home if it is still in the
        // theatre, so it logs back in at its return point.
        if (ret.hasUUID(OWNER)) {
            Session session = ACTIVE.get(ret.getUUID(OWNER));
            if (session != null) {
                session.returns.remove(player.getUUID());
            }
        }
        if (inTheatre(player)) {
            returnEntity(player, ret, player.getServer());
        } else {
            data.remove(RETURN);
            restore(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (data.contains(RETURN)) {
            CompoundTag ret = data.getCompound(RETURN);
            if (ret.hasUUID(OWNER)) {
                Session session = ACTIVE.get(ret.getUUID(OWNER));
                if (session != null) {
                    session.returns.remove(player.getUUID());
                }
            }
            data.remove(RETURN);
        }
        restore(player);
        if (inTheatre(player) && player.getServer() != null) {
            evacuate(player, player.getServer());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        for (UUID id : List.copyOf(ACTIVE.keySet())) {
            end(id, event.getServer());
        }
        ACTIVE.clear();
        CHARGING.clear();
    }

    /** Captured guests cannot leave the theatre by changing dimension on their own. */
    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        // Blocks guests from leaving by dimension change unless move is running; owners are not
        // guests, so they are not blocked.
        Entity entity = event.getEntity();
        if (!moving && inTheatre(entity) && entity instanceof LivingEntity living && guestInTheatre(living)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void teleport(EntityTeleportEvent event) {
        // Teleports from commands are always allowed.
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            return;
        }
        Entity entity = event.getEntity();
        // Blocks other teleports of guests inside the theatre, such as ender pearls, unless move
        // is running.
        if (!moving && inTheatre(entity) && entity instanceof LivingEntity living && guestInTheatre(living)) {
            event.setCanceled(true);
        }
    }

    /** Drops of tagged entities dying in the theatre are placed at their return point instead. */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        // Only entities tagged for return that die in the theatre are handled.
        LivingEntity entity = event.getEntity();
        if (!inTheatre(entity) || !entity.getPersistentData().contains(RETURN)
                || entity.getServer() == null) {
            return;
        }
        CompoundTag ret = entity.getPersistentData().getCompound(RETURN);
        // When the home level is missing, the drops are left in the theatre as usual.
        ServerLevel home = entity.getServer().getLevel(dimension(ret, entity.getServer()));
        if (home == null) {
            return;
        }
        double x = ret.getDouble(X);
        double y = ret.getDouble(Y);
        double z = ret.getDouble(Z);
        for (ItemEntity drop : event.getDrops()) {
            // Each drop is re-created from a copy of its stack, half a block above the return
            // point, with the default pickup delay; the original drops are then cancelled.
            ItemEntity moved = new ItemEntity(home, x, y + 0.5, z, drop.getItem().copy());
            moved.setDefaultPickUpDelay();
            home.addFreshEntity(moved);
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Non-creative players cannot break blocks in the theatre.
        if (event.getLevel() instanceof Level level && level.dimension().equals(THEATRE)
                && !event.getPlayer().isCreative()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        // Only creative players may place blocks; any other entity, player or not, is cancelled.
        if (event.getLevel() instanceof Level level && level.dimension().equals(THEATRE)
                && !(event.getEntity() instanceof Player player && player.isCreative())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explode(ExplosionEvent.Detonate event) {
        // Explosions still damage entities, but clearing the block list means none of the arena is
        // destroyed.
        if (event.getLevel().dimension().equals(THEATRE)) {
            event.getAffectedBlocks().clear();
        }
    }

    @Nullable
    private static Entity findEntity(MinecraftServer server, UUID id) {
        // The player list is tried first because it is a direct lookup; otherwise every level is
        // scanned.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            return player;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /** Builds the arena around the center, unless it already stands there. */
    private static void build(ServerLevel level, BlockPos center) {
        if (level.getBlockState(center).is(Blocks.GOLD_BLOCK)
                && level.getBlockState(center.above(CEILING)).is(Blocks.BARRIER)
                && level.getBlockState(center.offset(6, 12, -14)).is(Blocks.GOLD_BLOCK)) {
            return;
        }
        BlockState gold = Blocks.GOLD_BLOCK.defaultBlockState();
        BlockState marble = Blocks.QUARTZ_BLOCK.defaultBlockState();
        BlockState marbleSmooth = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        BlockState velvet = Blocks.RED_WOOL.defaultBlockState();
        BlockState velvetDeep = Blocks.RED_CONCRETE.defaultBlockState();
        BlockState stone = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState base = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState lamp = Blocks.GLOWSTONE.defaultBlockState();
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Sends changes to clients without neighbour updates, so placing thousands of blocks
        // triggers no block reactions.
        int flags = net.minecraft.world.level.block.Block.UPDATE_CLIENTS | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cx = center.getX();
        int cy = center.getY();
        int cz = center.getZ();
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                // d is the column's horizontal distance from the center; columns beyond 23.5 are
                // skipped, which makes the arena a disc.
                double d = Math.sqrt(x * x + z * z);
                if (d > BOUND_RADIUS + 2.5) {
                    continue;
                }
                // Every column gets a base block under the floor and a barrier at the ceiling.
                level.setBlock(pos.set(cx + x, cy - 1, cz + z), base, flags);
                level.setBlock(pos.set(cx + x, cy + CEILING, cz + z), barrier, flags);
                // Columns out to 22 are cleared of old blocks; the outer wall band between 22 and
                // 23.5 is filled solid below.
                if (d <= 22.0) {
                    for (int y = 1; y < CEILING; y++) {
                        level.setBlock(pos.set(cx + x, cy + y, cz + z), air, flags);
                    }
                }
                if (d <= 2.5) { // gold center under the stage
                    level.setBlock(pos.set(cx + x, cy, cz + z), gold, flags);
                } else if (d <= STAGE_RING + 3.5) { // marble stage, gilded rim ring
                    // The angle is shifted into 0..2π and split into 16 wedges that alternate
                    // between quartz and smooth quartz; columns with d from 5 up to 6 form a gold
                    // ring.
                    int sector = Math.floorMod((int) Math.floor((Math.atan2(z, x) + Math.PI) * 8.0 / Math.PI), 2);
                    BlockState floor = (d >= STAGE_RING - 2.0 && d < STAGE_RING - 1.0) ? gold
                            : (sector == 0 ? marble : marbleSmooth);
                    level.setBlock(pos.set(cx + x, cy, cz + z), floor, flags);
                } else if (d <= STAGE_RING + 4.5) { // gilded threshold
                    level.setBlock(pos.set(cx + x, cy, cz + z), gold, flags);
                } else if (d <= 14.0) { // velvet floor
                    level.setBlock(pos.set(cx + x, cy, cz + z), velvet, flags);
                } else if (d <= 22.0) { // terraced rising banks
                    // One tier per 2 blocks past 14, capped at 3: d = 19 gives tier 2, so stone
                    // fills y 0 to 2 and velvet caps it at y 3.
                    int tier = Math.min(3, (int) ((d - 14.0) / 2.0));
                    for (int y = 0; y <= tier; y++) {
                        level.setBlock(pos.set(cx + x, cy + y, cz + z), stone, flags);
                    }
                    level.setBlock(pos.set(cx + x, cy + tier + 1, cz + z), velvet, flags);
                } else { // the wall: gilded bands, lamps in between
                    for (int y = 0; y < CEILING; y++) {
                        // Gold bands at heights 6 and 12, and glowstone at height 9 where x + z is
                        // a multiple of 4.
                        BlockState wall = (y == 6 || y == 12) ? gold
                                : (y == 9 && Math.floorMod(x + z, 4) == 0) ? lamp : stone;
                        level.setBlock(pos.set(cx + x, cy + y, cz + z), wall, flags);
                    }
                }
            }
        }
        // Marble aisle through the seating on the north side, with a curtain and lintel on the wall behind it.
        for (int x = -6; x <= 6; x++) {
            for (int z = -21; z <= -14; z++) {
                // The aisle covers x -6 to 6 and z -21 to -14 with gold edges, and clears the
                // terraces above it.
                level.setBlock(pos.set(cx + x, cy, cz + z), Math.abs(x) == 6 ? gold : marble, flags);
                for (int y = 1; y < CEILING; y++) {
                    level.setBlock(pos.set(cx + x, cy + y, cz + z), air, flags);
                }
            }
            // striped velvet curtain on the wall at the end of the aisle
            for (int y = 1; y <= 11; y++) {
                // The curtain alternates wool and concrete by column parity at z -22.
                level.setBlock(pos.set(cx + x, cy + y, cz - 22), Math.floorMod(x, 2) == 0 ? velvet : velvetDeep, flags);
            }
            for (int y = 12; y < CEILING; y++) { // gold band above the curtain, stone up to the ceiling
                level.setBlock(pos.set(cx + x, cy + y, cz - 22), y == 12 ? gold : stone, flags);
            }
        }
        // Quartz pillars on both sides of the aisle entrance.
        for (int side : new int[]{-1, 1}) {
            for (int z = -15; z <= -14; z++) {
                for (int y = 1; y <= 11; y++) {
                    // Pillars stand at x = ±7, z -15 to -14, from height 1 to 11.
                    level.setBlock(pos.set(cx + side * 7, cy + y, cz + z), pillar, flags);
                }
            }
        }
        // Gold beam resting on the pillars.
        for (int x = -7; x <= 7; x++) {
            // The beam fills heights 12 to 13 (CEILING - 1 - 5 = 13) at z -14; its block at x 6,
            // height 12 is one of build's markers.
            for (int y = 12; y <= CEILING - 1 - 5; y++) {
                level.setBlock(pos.set(cx + x, cy + y, cz - 14), gold, flags);
            }
        }
    }

    /**
     * Static, so it is initialized when the class loads, before build can run.
     */
    private static final BlockState pillar = Blocks.QUARTZ_PILLAR.defaultBlockState();
}
