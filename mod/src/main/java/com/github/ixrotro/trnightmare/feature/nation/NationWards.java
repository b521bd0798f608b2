package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeTowerEntity;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Ward areas of nations whose operator kinds ward. A ward covers every claimed
 * chunk plus a configured margin ring around it, and acts on outsiders only.
 *
 * <ul>
 *   <li>AKASH — teleports out of or into the ward are cancelled, and a sweep
 *       snaps players back after large position jumps.</li>
 *   <li>UNDINE — outsiders in water are pulled down and lose swimming and sprinting.</li>
 *   <li>SYLPHIDE — sprinting is stopped and a slowness effect is kept up.</li>
 *   <li>WAR_GNOME — flying and elytra gliding are stopped.</li>
 *   <li>ORC_DISASTER — outsiders' healing is scaled by the configured factor.</li>
 *   <li>IFRIT — outsiders may not break or place blocks in the ring, and
 *       explosions caused by outsiders leave warded chunks intact.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationWards {
    /** A repeated warding notice is held back this many ticks, so it doesn't flood the client. */
    private static final int NOTICE_TICKS = 60;
    /** Effect duration refreshed per sweep while an outsider stays (the slow). */
    private static final int EFFECT_TICKS = 20;

    /** Per world: every warded zone chunk → the warding nation. */
    private static final Map<ResourceKey<Level>, Map<Long, UUID>> ZONES = new HashMap<>();

    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    private static final Map<UUID, ResourceKey<Level>> LAST_DIM = new HashMap<>();
    private static final Map<UUID, Long> NOTICES = new HashMap<>();

    private NationWards() {}

    public static NightmareExtraSkillConfig.Nation config() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Nation;
    }

    // ──────────────────────────── zone map maintenance ────────────────────────────

    /** Rebuilds the ward map from scratch. */
    static void rebuild(MinecraftServer server, Map<UUID, Set<NationOperators.Kind>> kinds) {
        ZONES.clear();
        NationWorldData data = NationService.data(server);
        // The margin is clamped to 0..4 chunks; 4 gives a 9×9 block around each claim.
        int margin = Math.max(0, Math.min(4, config().wardMarginChunks));
        for (var entry : kinds.entrySet()) {
            if (!warded(entry.getValue())) continue;
            Nation nation = data.byId(entry.getKey());
            if (nation == null) continue;
            for (var claims : nation.claims().entrySet()) {
                Map<Long, UUID> zone = ZONES.computeIfAbsent(claims.getKey(), key -> new HashMap<>());
                for (long packed : claims.getValue()) {
                    int cx = ChunkPos.getX(packed);
                    int cz = ChunkPos.getZ(packed);
                    for (int dx = -margin; dx <= margin; dx++) {
                        for (int dz = -margin; dz <= margin; dz++) {
                            // putIfAbsent keeps the first nation written, so where rings overlap
                            // the owner depends on the iteration order of kinds; claimed chunks
                            // are settled in wardAt instead. Margin 1 around claim (10, -3) covers
                            // x 9..11 and z -4..-2, nine chunks.
                            zone.putIfAbsent(ChunkPos.asLong(cx + dx, cz + dz), nation.id());
                        }
                    }
                }
            }
        }
    }

    private static boolean warded(Set<NationOperators.Kind> kinds) {
        for (NationOperators.Kind kind : kinds) if (kind.ward()) return true;
        return false;
    }

    /** The warding nation of {@code chunk}, claimed or ringed. */
    public static @Nullable Nation wardAt(MinecraftServer server, ResourceKey<Level> dimension, long chunk) {
        NationWorldData data = NationService.data(server);
        // Claimed land is warded only by its own claimant; rings of other
        // nations never cover it.
        Nation claimant = data.nationAt(dimension, chunk);
        // A claimed chunk is judged only by its claimant: if that nation doesn't ward, the chunk
        // is unwarded even where another nation's ring covers it.
        if (claimant != null) return warded(NationOperators.kinds(claimant)) ? claimant : null;
        Map<Long, UUID> zone = ZONES.get(dimension);
        UUID id = zone == null ? null : zone.get(chunk);
        return id == null ? null : data.byId(id);
    }

    private static @Nullable Nation wardAt(MinecraftServer server, ResourceKey<Level> dimension, long chunk, NationOperators.Kind kind) {
        // An empty map means no nation warded at the last rebuild, so the lookup is skipped.
        if (ZONES.isEmpty()) return null;
        Nation nation = wardAt(server, dimension, chunk);
        return nation != null && NationOperators.has(nation, kind) ? nation : null;
    }

    /**
     * Whether the ward acts on {@code entity}: foreign players outside creative
     * and spectator, raiders, mobs owned by a foreign nation and unowned hostiles.
     */
    public static boolean outsider(MinecraftServer server, Nation nation, @Nullable Entity entity) {
        // A null actor counts as an outsider, so an explosion with no source entity is stripped in
        // any IFRIT ward.
        if (entity == null) return true;
        NationWorldData data = NationService.data(server);
        if (entity instanceof ServerPlayer player) {
            if (player.isCreative() || player.isSpectator()) return false;
            return foreign(nation, data.nationOf(player.getUUID()));
        }
        if (NationRaids.isRaider(entity)) return true;
        if (entity instanceof LivingEntity living) {
            UUID owner = NationOperators.ownerOf(living);
            if (owner != null) return foreign(nation, data.nationOf(owner));
        }
        // Without an owner, only hostile mobs count as outsiders.
        return entity instanceof Enemy;
    }

    private static boolean foreign(Nation nation, @Nullable Nation other) {
        return other != nation && !NationDiplomacy.allied(nation, other);
    }

    // ──────────────────────────── grief prevention (IFRIT) ────────────────────────────

    /** Block breaking by outsiders in an IFRIT ward ring is denied. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // LOW priority and the cancelled check let earlier handlers decide first; only server
        // players are handled.
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player)) return;
        if (griefBlocked(player.getServer(), event.getLevel(), event.getPos(), player)) {
            event.setCanceled(true);
        }
    }

    /** Block placing by outsiders in an IFRIT ward ring is denied. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || event.getEntity() == null
                || event.getEntity().getServer() == null) return;
        if (griefBlocked(event.getEntity().getServer(), event.getLevel(), event.getPos(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static boolean griefBlocked(MinecraftServer server, LevelAccessor accessor,
                                        BlockPos pos, Entity actor) {
        if (!config().ifritWard || !(accessor instanceof Level level)) return false;
        long chunk = ChunkPos.asLong(pos);
        Nation ward = wardAt(server, level.dimension(), chunk, NationOperators.Kind.IFRIT);
        // Only the ring is covered here; inside the ward nation's own claims this check denies
        // nothing.
        if (ward == null || ward.owns(level.dimension(), chunk) || !outsider(server, ward, actor)) return false;
        if (actor instanceof ServerPlayer player) {
            notice(player, NationOperators.Kind.IFRIT, ward);
        }
        return true;
    }

    /** Explosions caused by outsiders leave blocks in IFRIT-warded chunks intact. */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!config().ifritWard || ZONES.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        // The indirect source comes first, so the player who lit TNT is judged rather than the TNT
        // entity.
        Entity source = event.getExplosion().getIndirectSourceEntity();
        if (source == null) source = event.getExplosion().getDirectSourceEntity();
        Entity exploder = source;
        // One ward lookup per chunk — explosions carry thousands of positions.
        Map<Long, Boolean> shielded = new HashMap<>();
        // The check is cached per chunk, and a true entry removes every affected block of that
        // chunk, claimed or ring.
        event.getAffectedBlocks().removeIf(pos -> shielded.computeIfAbsent(ChunkPos.asLong(pos), chunk -> {
            Nation ward = wardAt(server, level.dimension(), chunk, NationOperators.Kind.IFRIT);
            return ward != null && outsider(server, ward, exploder);
        }));
    }

    // ──────────────────────────── zone presence effects ────────────────────────────

    /** Applies the regeneration multiplier, and ORC_DISASTER's heal factor to outsiders in its ward. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHeal(LivingHealEvent event) {
        var entity = event.getEntity();
        if (event.isCanceled() || entity.level().isClientSide()
                || entity.getServer() == null) return;
        float amount = event.getAmount() * NationOperators.regenMultiplier(entity);
        if (!ZONES.isEmpty()) {
            Nation ward = wardAt(entity.getServer(), entity.level().dimension(),
                    entity.chunkPosition().toLong(), NationOperators.Kind.ORC_DISASTER);
            if (ward != null && outsider(entity.getServer(), ward, entity)) {
                // Negative factors clamp to 0, turning the heal into 0; a factor of 0.5 turns a
                // heal of 4 into 2.
                amount *= (float) Math.max(0.0, config().orcDisasterHealFactor);
            }
        }
        // Only rewrite when something actually changed.
        if (amount != event.getAmount()) event.setAmount(amount);
    }

    /** AKASH: outsiders' teleports out of or into the ward are cancelled. */
    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        if (event.isCanceled() || ZONES.isEmpty()) return;
        // Command teleports are exempt; the saved position is dropped so the sweep doesn't see a
        // jump.
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            forget(event.getEntity().getUUID());
            return;
        }
        Entity entity = event.getEntity();
        MinecraftServer server = entity.getServer();
        if (server == null) return;
        ResourceKey<Level> dimension = entity.level().dimension();
        // The origin chunk is checked first, the target only when the origin has no AKASH ward.
        // Both use the entity's current dimension.
        Nation ward = wardAt(server, dimension, ChunkPos.asLong(BlockPos.containing(event.getPrev())),
                NationOperators.Kind.AKASH);
        if (ward == null) {
            ward = wardAt(server, dimension, ChunkPos.asLong(BlockPos.containing(event.getTarget())),
                    NationOperators.Kind.AKASH);
        }
        if (ward != null && outsider(server, ward, entity)) {
            event.setCanceled(true);
            if (entity instanceof ServerPlayer player) {
                notice(player, NationOperators.Kind.AKASH, ward);
            }
        }
    }

    /**
     * The presence sweep, run every {@code wardSweepTicks} ticks: AKASH jump
     * snap-back, UNDINE sinking, SYLPHIDE slowing and WAR_GNOME grounding.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Clamped to at least 1 so a zero or negative setting never divides by zero.
        if (server.getTickCount() % Math.max(1, config().wardSweepTicks) != 0) return;
        // With no wards, stored positions are dropped so a later rebuild never compares against
        // positions from before it.
        if (ZONES.isEmpty()) {
            if (!LAST_POS.isEmpty()) {
                LAST_POS.clear();
                LAST_DIM.clear();
            }
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sweep(server, player);
        }
    }

    private static void sweep(MinecraftServer server, ServerPlayer player) {
        NightmareExtraSkillConfig.Nation cfg = config();
        ResourceKey<Level> dimension = player.level().dimension();
        Vec3 now = player.position();
        Vec3 last = LAST_POS.get(player.getUUID());
        // Position and dimension are recorded before the alive and creative check, so a player
        // leaving creative is compared from a current spot, not an old one.
        boolean sameDim = dimension.equals(LAST_DIM.get(player.getUUID()));
        LAST_POS.put(player.getUUID(), now);
        LAST_DIM.put(player.getUUID(), dimension);

        if (!player.isAlive() || player.isCreative() || player.isSpectator()) return;

        // ── AKASH: a large jump since the last sweep snaps back to the last position ──
        if (last != null && sameDim && !player.isPassenger() && !player.hasPermissions(2)
                && now.distanceToSqr(last) > cfg.akashJumpDistance * cfg.akashJumpDistance
                && !SiegeTowerEntity.nearTower(player)) {
            Nation ward = wardAt(server, dimension, ChunkPos.asLong(BlockPos.containing(last)),
                    NationOperators.Kind.AKASH);
            if (ward == null) {
                ward = wardAt(server, dimension, ChunkPos.asLong(BlockPos.containing(now)),
                        NationOperators.Kind.AKASH);
            }
            if (ward != null && outsider(server, ward, player)) {
                player.teleportTo(last.x, last.y, last.z);
                // The restored spot becomes the reference for the next sweep, and the other
                // effects are skipped this sweep.
                LAST_POS.put(player.getUUID(), last);
                notice(player, NationOperators.Kind.AKASH, ward);
                return;
            }
        }

        Nation ward = wardAt(server, dimension, player.chunkPosition().toLong());
        if (ward == null || !outsider(server, ward, player)) return;
        Set<NationOperators.Kind> kinds = NationOperators.kinds(ward);

        // ── UNDINE: sink while in the water ──
        if (kinds.contains(NationOperators.Kind.UNDINE) && player.isInWater()) {
            player.setSwimming(false);
            player.setSprinting(false);
            Vec3 motion = player.getDeltaMovement();
            // Horizontal motion is cut to 30% and upward motion removed before the sink speed is
            // subtracted: y 0.2 with sink 0.1 becomes -0.1, y -0.05 becomes -0.15.
            player.setDeltaMovement(motion.x * 0.3,
                    Math.min(motion.y, 0.0) - Math.max(0.0, cfg.undineSinkSpeed), motion.z * 0.3);
            // Marks the changed motion to be sent to the client.
            player.hurtMarked = true;
            notice(player, NationOperators.Kind.UNDINE, ward);
        }

        // ── SYLPHIDE: sprinting is stopped and slowed harder than walking ──
        if (kinds.contains(NationOperators.Kind.SYLPHIDE)) {
            boolean sprinting = player.isSprinting();
            if (sprinting) {
                player.setSprinting(false);
                notice(player, NationOperators.Kind.SYLPHIDE, ward);
            }
            // sprinting is read before it is cleared, so a player caught sprinting gets the sprint
            // amplifier.
            int amplifier = Math.max(0, sprinting ? cfg.sylphideSprintSlowAmplifier : cfg.sylphideSlowAmplifier);
            MobEffectInstance current = player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            // Reapplied only when missing, weaker, or under 10 ticks left, so the 20-tick effect
            // is topped up rather than replaced every sweep.
            if (current == null || current.getAmplifier() < amplifier || current.getDuration() < 10) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, EFFECT_TICKS,
                        amplifier, true, false, true));
            }
        }

        // ── WAR_GNOME: flying and elytra gliding are stopped ──
        if (kinds.contains(NationOperators.Kind.WAR_GNOME)) {
            boolean grounded = false;
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                grounded = true;
            }
            if (player.isFallFlying()) {
                player.stopFallFlying();
                grounded = true;
            }
            if (grounded) notice(player, NationOperators.Kind.WAR_GNOME, ward);
        }
    }

    // ──────────────────────────── notices & housekeeping ────────────────────────────

    private static void notice(ServerPlayer player, NationOperators.Kind kind, Nation ward) {
        long now = player.level().getGameTime();
        Long last = NOTICES.get(player.getUUID());
        // A notice is held back only while fewer than NOTICE_TICKS have passed since the last; if
        // the current level's game time is behind the stored value, the notice goes out.
        if (last != null && now >= last && now - last < NOTICE_TICKS) return;
        NOTICES.put(player.getUUID(), now);
        player.displayClientMessage(Component.translatable(
                "trnightmare.nation.ward." + kind.key(), ward.name())
                .withStyle(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn and dimension change move the player without a jump, so the saved position is
        // dropped; the notice timer is kept until logout.
        forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().getUUID());
        NOTICES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they are cleared to carry no state into the next server started
        // in the same process.
        ZONES.clear();
        LAST_POS.clear();
        LAST_DIM.clear();
        NOTICES.clear();
    }

    private static void forget(UUID player) {
        LAST_POS.remove(player);
        LAST_DIM.remove(player);
    }
}
