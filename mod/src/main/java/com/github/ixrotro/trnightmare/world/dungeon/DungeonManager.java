/*
 * Drives the life of dungeon instances, from a tower gate to deletion of the instance's saved
 * region. A gate touch resolves the tower's instance through DungeonData, creating and building
 * one with DungeonGenerator if needed, then teleports the player in or parks them in WAITING until
 * the first board exists. Each server tick feeds the generator the ids that have waiting or
 * present players and flushes WAITING. Once per second it rescans who is inside, counts cleared
 * instances down with a boss bar, collapses them and deletes their files, moving each instance
 * from ACTIVE to CLEARED to COLLAPSING to DELETED. The four static maps are per-server runtime
 * state, emptied by reset() when the server starts and stops.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.world.DungeonConfig;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthEvents;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthGuardians;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthLayout;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthRules;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTheme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Runs tower entry, board formation, player teleports, clears and collapse. */
@EventBusSubscriber(modid = "trnightmare")
public final class DungeonManager {
    /**
     * Measured in server ticks: 60 ticks is three seconds at the normal 20 ticks per second.
     */
    private static final int GATE_COOLDOWN = 60;

    /** Players waiting on an instance whose first board is not built yet. */
    private static final Map<UUID, Integer> WAITING = new HashMap<>();
    /**
     * Player UUID to the server tick count of their last gate touch or teleport; touchGate ignores
     * a new touch within GATE_COOLDOWN of that stamp.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Instance id to its collapse countdown bar, created lazily in bar() and dropped by collapse()
     * and reset().
     */
    private static final Map<Integer, ServerBossEvent> BARS = new HashMap<>();
    /**
     * Instance id to the players found in its region on the last once-per-second scan; second()
     * replaces it wholesale and the tick, bar and deletion checks read it.
     */
    private static final Map<Integer, Set<UUID>> INSIDE = new HashMap<>();

    /**
     * Only static members; never instantiated.
     */
    private DungeonManager() {
    }

    // ---- queries ------------------------------------------------------------------------------

    /** True for the dungeon dimensions. */
    public static boolean isDungeonLevel(Level level) {
        // byDungeonLevel yields null for any dimension that is not a variant's dungeon level.
        return DungeonVariant.byDungeonLevel(level.dimension()) != null;
    }

    private static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    private static long now(MinecraftServer server) {
        // Timers such as expireAt and collapseAt use overworld game time, which is saved with the
        // world, whereas cooldowns use the server tick count, which starts over with each server
        // run.
        return server.overworld().getGameTime();
    }

    /** The instance a position inside a dungeon dimension belongs to. */
    public static DungeonInstance instanceAt(ServerLevel level, BlockPos pos) {
        DungeonVariant variant = DungeonVariant.byDungeonLevel(level.dimension());
        if (variant == null) {
            return null;
        }
        // A position outside every instance's region yields null from DungeonData.
        return DungeonData.get(level.getServer()).at(variant, pos);
    }

    /** The instance a dungeon structure start belongs to. */
    public static DungeonInstance instanceOf(MinecraftServer server, StructureStart start) {
        // The instance id is carried on the entrance piece, so a start whose first piece is
        // anything else belongs to no instance.
        if (server == null || start == null || !start.isValid() || start.getPieces().isEmpty()
                || !(start.getPieces().getFirst() instanceof DungeonEntrancePiece entrance)) {
            return null;
        }
        return DungeonData.get(server).get(entrance.instance());
    }

    /** The layout of the instance at a position, or null when there is none. */
    public static LabyrinthLayout layoutAt(ServerLevel level, BlockPos pos) {
        DungeonInstance instance = instanceAt(level, pos);
        return instance == null ? null : instance.layout();
    }

    /** True unless the start belongs to an instance that is still active. */
    public static boolean cleared(StructureStart start) {
        // With no running server, or a start that maps to no instance, this reports cleared.
        DungeonInstance instance = instanceOf(server(), start);
        return instance == null || instance.state != DungeonInstance.State.ACTIVE;
    }

    /** Players currently standing inside an instance's board. */
    public static Set<UUID> inside(DungeonInstance instance) {
        // Returns an empty immutable set when the instance had nobody inside on the last scan.
        return INSIDE.getOrDefault(instance.id, Set.of());
    }

    // ---- tower entry / sending home -----------------------------------------------------------

    /** A player touched a gate, either at a tower or inside a dungeon. */
    public static void touchGate(ServerPlayer player, ServerLevel level, BlockPos pos) {
        long tick = level.getServer().getTickCount();
        Long last = COOLDOWNS.get(player.getUUID());
        // Example: a stamp of 100 blocks touches at ticks 101 to 159 and lets one through at 160.
        // A stamp greater than the current tick does not block.
        if (last != null && tick - last < GATE_COOLDOWN && tick >= last) {
            return;
        }
        // The stamp is set before any branch, so dormant and silent replies are rate limited too.
        COOLDOWNS.put(player.getUUID(), tick);

        if (isDungeonLevel(level)) {
            // Inside a dungeon the gate leads back to the tower.
            sendHome(player, instanceAt(level, pos),
                    Component.translatable("trnightmare.dungeon.exit").withStyle(ChatFormatting.GRAY));
            return;
        }

        // Finds the tower start owning a piece at the touched block; it is invalid when no tower
        // covers it.
        StructureStart start = level.structureManager()
                .getStructureWithPieceAt(pos, h -> h.value() instanceof DungeonTowerStructure);
        if (!start.isValid() || !(start.getStructure() instanceof DungeonTowerStructure structure)) {
            player.displayClientMessage(Component.translatable("trnightmare.dungeon.dormant")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        enter(player, level, start, structure.variant());
    }

    /**
     * Refuses inert towers, reuses the tower's bound instance or creates one if the variant is
     * enabled and its dimension exists, then teleports the player if a board is built or queues
     * them in WAITING. Returns null only when refused before an instance exists; a closed instance
     * is returned after a silent message.
     */
    public static DungeonInstance enter(ServerPlayer player, ServerLevel level, StructureStart start,
                                        DungeonVariant variant) {
        MinecraftServer server = level.getServer();
        DungeonData data = DungeonData.get(server);
        // The key combines dimension and start chunk, and DungeonData looks the tower's instance
        // up by it.
        String tower = DungeonInstance.towerId(level.dimension(), start.getChunkPos().toLong());
        if (data.inert(tower)) {
            player.displayClientMessage(Component.translatable("trnightmare.dungeon.silent")
                    .withStyle(ChatFormatting.GRAY), true);
            return null;
        }
        DungeonInstance instance = data.byTower(tower);
        if (instance == null) {
            if (!variant.enabled() || server.getLevel(variant.dungeonLevel()) == null) {
                player.displayClientMessage(Component.translatable("trnightmare.dungeon.dormant")
                        .withStyle(ChatFormatting.GRAY), true);
                return null;
            }
            instance = create(server, data, level, start, variant);
        }
        if (!instance.open()) {
            player.displayClientMessage(Component.translatable("trnightmare.dungeon.silent")
                    .withStyle(ChatFormatting.GRAY), true);
            return instance;
        }
        // placed counts built boards; at zero there is nowhere to arrive yet.
        if (instance.placed >= 1) {
            teleportIn(player, instance);
        } else {
            // onServerTick consumes this entry once the first board is placed.
            WAITING.put(player.getUUID(), instance.id);
            player.displayClientMessage(Component.translatable("trnightmare.dungeon.forming")
                    .withStyle(variant.color()), true);
            level.playSound(null, player.blockPosition(), SoundEvents.END_PORTAL_FRAME_FILL,
                    SoundSource.BLOCKS, 1.0F, 0.6F);
        }
        return instance;
    }

    /** Ready a tower's instance without teleporting anyone. */
    public static DungeonInstance prepare(ServerLevel level, StructureStart start, DungeonVariant variant,
                                          boolean full) {
        MinecraftServer server = level.getServer();
        DungeonData data = DungeonData.get(server);
        String tower = DungeonInstance.towerId(level.dimension(), start.getChunkPos().toLong());
        if (data.inert(tower) || server.getLevel(variant.dungeonLevel()) == null) {
            return null;
        }
        DungeonInstance instance = data.byTower(tower);
        if (instance == null) {
            instance = create(server, data, level, start, variant);
        }
        if (full) {
            // Treat every floor as already reached.
            instance.deepest = instance.floors();
            // Marks the saved data changed so the raised deepest survives a save.
            data.setDirty();
        }
        return instance;
    }

    private static DungeonInstance create(MinecraftServer server, DungeonData data, ServerLevel level,
                                          StructureStart start, DungeonVariant variant) {
        DungeonInstance instance = data.create();
        DungeonConfig config = DungeonConfig.get();
        instance.variant = variant;
        instance.towerDim = level.dimension();
        instance.towerKey = start.getChunkPos().toLong();
        instance.grid = config.gridSize;
        instance.perTheme = config.floorsPerTheme;
        // Mixes the world seed with the tower key and the instance id, so a later instance at the
        // same tower gets a different seed.
        instance.seed = level.getSeed() ^ (instance.towerKey * 0x9E3779B97F4A7C15L) ^ (instance.id * 7146057691288625177L);

        // Copy the tower's exit and gate into the instance.
        for (StructurePiece piece : start.getPieces()) {
            // If several tower pieces exist, the last one's exit, yaw and gate win.
            if (piece instanceof DungeonTowerPiece towerPiece) {
                instance.towerExit = towerPiece.exit();
                instance.exitYaw = towerPiece.exitYaw();
                instance.gate = towerPiece.gateBox();
            }
        }

        StructureStart dungeon = DungeonGenerator.build(server, instance);
        // Origin and arrival stay unset unless the generated start opens with an entrance piece.
        if (dungeon.getPieces().getFirst() instanceof DungeonEntrancePiece entrance) {
            instance.originX = entrance.originX();
            instance.originZ = entrance.originZ();
            instance.arrival = entrance.arrival();
        }
        data.bind(instance);
        return instance;
    }

    /**
     * Does nothing if the dungeon dimension is not loaded.
     */
    private static void teleportIn(ServerPlayer player, DungeonInstance instance) {
        ServerLevel target = player.getServer().getLevel(instance.variant.dungeonLevel());
        if (target == null) {
            return;
        }
        BlockPos to = instance.arrival;
        // Stamping the cooldown keeps a gate at the arrival point from sending the player straight
        // back.
        COOLDOWNS.put(player.getUUID(), (long) player.getServer().getTickCount());
        // Riding players are dismounted so the player is teleported on their own.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        // Adds 0.5 to centre the player on the block; yaw 180 faces north.
        LabyrinthRules.permit(() -> player.teleportTo(target, to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 180.0F, 0f));
        // Clears fall distance built up before the teleport so it is not applied after arriving.
        player.resetFallDistance();
        target.playSound(null, to, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.4F, 0.8F);
        player.displayClientMessage(Component.translatable("trnightmare.dungeon.entered",
                instance.variant.title()), true);
    }

    /** Sends a player back to the instance's tower, or to the world spawn when there is none. */
    public static void sendHome(ServerPlayer player, DungeonInstance instance, Component message) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        ServerLevel level = instance == null ? null : server.getLevel(instance.towerDim);
        BlockPos target;
        float yaw;
        if (level == null) {
            level = server.overworld();
            target = level.getSharedSpawnPos();
            yaw = 0.0F;
        } else {
            target = safeSpot(level, instance.towerExit);
            yaw = instance.exitYaw;
        }
        // Effectively final copies for the lambda below.
        ServerLevel to = level;
        BlockPos at = target;
        COOLDOWNS.put(player.getUUID(), (long) server.getTickCount());
        if (player.isPassenger()) {
            player.stopRiding();
        }
        LabyrinthRules.permit(() -> player.teleportTo(to, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0f));
        player.resetFallDistance();
        if (message != null) {
            player.displayClientMessage(message, true);
        }
    }

    /**
     * Loads the chunk so real block states are read, then tries offsets 0, +1, -1, +2, -2 and so
     * on up to ±16, taking the first block with empty collision at feet and head, solid collision
     * below and no fluid at the feet. Example: exit inside a wall with open ground two up returns
     * pos.above(2). If nothing fits within 16 blocks, the original position is returned.
     */
    private static BlockPos safeSpot(ServerLevel level, BlockPos pos) {
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        for (int dy = 0; dy <= 16; dy++) {
            for (int sign : new int[]{1, -1}) {
                BlockPos feet = pos.above(dy * sign);
                if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                        && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                        && level.getFluidState(feet).isEmpty()) {
                    return feet;
                }
            }
        }
        return pos;
    }

    // ---- final bosses -------------------------------------------------------------------------

    public static void spawnBosses(WorldGenLevel level, LabyrinthTheme theme, BlockPos spawn, int floor) {
        // Only themes that map to a dungeon variant have final bosses.
        DungeonVariant variant = DungeonVariant.of(theme);
        if (variant == null) {
            return;
        }
        String[] bosses = variant.finalBosses();
        for (int i = 0; i < bosses.length; i++) {
            // Unparsable ids, unknown types and types that do not create a Mob are skipped without
            // error.
            ResourceLocation id = ResourceLocation.tryParse(bosses[i]);
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (type == null || !(type.create(level.getLevel()) instanceof Mob mob)) {
                continue;
            }
            // Spreads bosses four blocks apart along X, centred on the spawn. Example: three
            // bosses get offsets -4, 0 and +4; two get -2 and +2.
            double offset = bosses.length > 1 ? (i - (bosses.length - 1) * 0.5) * 4.0 : 0.0;
            mob.moveTo(spawn.getX() + 0.5 + offset, spawn.getY(), spawn.getZ() + 0.5, 180.0F, 0f);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
            LabyrinthGuardians.tagGuardian(mob, theme, floor);
            // onDeath uses this tag to find the last surviving boss.
            mob.addTag("trnightmare_dungeon_boss");
            level.addFreshEntityWithPassengers(mob);
        }
    }

    // ---- clear & collapse ---------------------------------------------------------------------

    /** Marks an active instance cleared and starts its collapse countdown. */
    public static boolean clear(MinecraftServer server, DungeonInstance instance) {
        // Only an ACTIVE instance changes; the return says whether it did, so repeat calls are
        // harmless.
        if (instance == null || instance.state != DungeonInstance.State.ACTIVE) {
            return false;
        }
        instance.state = DungeonInstance.State.CLEARED;
        // collapseSeconds is clamped to at least 1 and converted to game ticks. Example: 90
        // seconds gives now + 1800.
        instance.expireAt = now(server) + Math.max(1, DungeonConfig.get().collapseSeconds) * 20L;
        DungeonData.get(server).setDirty();
        // The same clamped seconds are shown as m:ss, so 90 reads 1:30.
        Component message = Component.translatable("trnightmare.dungeon.cleared",
                time(Math.max(1, DungeonConfig.get().collapseSeconds))).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer player : players(server, instance)) {
            player.displayClientMessage(message, false);
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return true;
    }

    /** Ends the collapse countdown now, clearing an active instance first. */
    public static void expire(MinecraftServer server, DungeonInstance instance) {
        // Works on ACTIVE or CLEARED instances; later states are left alone.
        if (instance.state == DungeonInstance.State.ACTIVE) {
            clear(server, instance);
        }
        if (instance.state == DungeonInstance.State.CLEARED) {
            // Collapse on the next check rather than waiting out the stored expireAt.
            instance.expireAt = now(server);
            DungeonData.get(server).setDirty();
        }
    }

    /** Tears an instance down: everyone sent home, entities removed, bar and tracking dropped. */
    public static void collapse(MinecraftServer server, DungeonInstance instance, boolean inert) {
        // Only ACTIVE or CLEARED instances go on; repeat calls return early. Files are not deleted
        // here but later in second(), after deletionDelaySeconds (clamped at 0) and once nobody is
        // inside.
        if (instance.state == DungeonInstance.State.COLLAPSING
                || instance.state == DungeonInstance.State.DELETED) {
            return;
        }
        DungeonData data = DungeonData.get(server);
        instance.state = DungeonInstance.State.COLLAPSING;
        instance.inert = inert;
        instance.collapseAt = now(server) + Math.max(0, DungeonConfig.get().deletionDelaySeconds) * 20L;
        Component message = Component.translatable("trnightmare.dungeon.collapsed")
                .withStyle(ChatFormatting.DARK_PURPLE);

        // Players leave before the entity sweep below.
        for (ServerPlayer player : players(server, instance)) {
            sendHome(player, instance, message);
        }
        ServerLevel dim = server.getLevel(instance.variant.dungeonLevel());
        if (dim != null) {
            // One 512-block square region over the full build height. Example: regionX 2 spans X
            // 1024 to 1536, the same area as deleteFiles' r.2.z.mca.
            AABB region = new AABB(instance.regionX() * 512, dim.getMinBuildHeight(),
                    instance.regionZ() * 512, (instance.regionX() + 1) * 512, dim.getMaxBuildHeight(),
                    (instance.regionZ() + 1) * 512);
            for (Entity entity : dim.getEntities((Entity) null, region, e -> !(e instanceof Player))) {
                entity.discard();
            }
        }
        DungeonGenerator.forget(server, instance);
        ServerBossEvent bar = BARS.remove(instance.id);
        if (bar != null) {
            bar.removeAllPlayers();
        }
        INSIDE.remove(instance.id);

        // Inert keeps the instance bound and marks the tower so enter and prepare refuse it;
        // otherwise unbinding lets the next gate touch create a fresh instance.
        if (inert) {
            // Mark the tower inert and seal its gate so it never reopens.
            data.markInert(instance.towerId());
            ServerLevel tower = server.getLevel(instance.towerDim);
            if (tower != null) {
                BoundingBox gate = instance.gate;
                // Loads the chunks at both gate corners before sealing writes blocks there.
                tower.getChunk(gate.minX() >> 4, gate.minZ() >> 4);
                tower.getChunk(gate.maxX() >> 4, gate.maxZ() >> 4);
                DungeonTowerPiece.seal(tower, instance.variant, gate);
                tower.playSound(null, gate.getCenter(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2.0F, 0.6F);
            }
        } else {
            data.unbind(instance);
        }
        data.setDirty();
    }

    /** Erases the region's chunks and files; false when chunks are still loaded. */
    private static boolean delete(MinecraftServer server, DungeonInstance instance) {
        ServerLevel level = server.getLevel(instance.variant.dungeonLevel());
        if (level != null) {
            for (ChunkPos pos : instance.chunks()) {
                if (level.getChunkSource().getChunkNow(pos.x, pos.z) != null) {
                    return false;
                }
            }
            if (level.getChunkSource().chunkMap.chunkScanner() instanceof IOWorker worker) {
                for (ChunkPos pos : instance.chunks()) {
                    worker.store(pos, null);
                }
                worker.synchronize(true).join();
            }
        }
        deleteFiles(server, instance);
        instance.state = DungeonInstance.State.DELETED;
        DungeonData.get(server).setDirty();
        return true;
    }

    private static void deleteFiles(MinecraftServer server, DungeonInstance instance) {
        Path folder = DimensionType.getStorageFolder(instance.variant.dungeonLevel(), server.getWorldPath(LevelResource.ROOT));
        // Example: regionX -1 and regionZ 3 give r.-1.3.mca.
        String file = "r." + instance.regionX() + "." + instance.regionZ() + ".mca";
        // The same file name is removed from each folder; a failure is logged and the other
        // folders are still tried.
        for (String kind : new String[]{"region", "entities", "poi"}) {
            try {
                Files.deleteIfExists(folder.resolve(kind).resolve(file));
            } catch (Exception exception) {
                TRNightmare.LOGGER.warn("Could not delete dungeon file {}/{}: {}", kind, file, exception.toString());
            }
        }
    }

    // ---- tick loops ---------------------------------------------------------------------------

    private static List<ServerPlayer> players(MinecraftServer server, DungeonInstance instance) {
        // Includes every player in the region regardless of game mode; empty when the dimension is
        // not loaded.
        List<ServerPlayer> out = new ArrayList<>();
        ServerLevel level = server.getLevel(instance.variant.dungeonLevel());
        if (level == null) {
            return out;
        }
        for (ServerPlayer player : level.players()) {
            if (instance.inRegion(player.blockPosition())) {
                out.add(player);
            }
        }
        return out;
    }

    private static String time(int seconds) {
        // Example: 125 seconds formats as 2:05.
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        DungeonData data = DungeonData.get(server);
        Set<Integer> urgent = new HashSet<>(WAITING.values());
        INSIDE.forEach((id, players) -> {
            if (!players.isEmpty()) {
                urgent.add(id);
            }
        });
        DungeonGenerator.tick(server, data, urgent);

        // Players waiting for their first floor are teleported in once it is built.
        if (!WAITING.isEmpty()) {
            // Entries are dropped when the instance is gone or closed, and kept while no board is
            // placed. Once one is, the player is teleported only if online, in the tower's
            // dimension and within 24 blocks of the tower exit, and the entry is removed either
            // way.
            WAITING.entrySet().removeIf(entry -> {
                DungeonInstance instance = data.get(entry.getValue());
                if (instance == null || !instance.open()) {
                    return true;
                }
                if (instance.placed < 1) {
                    return false;
                }
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null && player.level().dimension().equals(instance.towerDim)
                        && player.blockPosition().closerThan(instance.towerExit, 24.0)) {
                    teleportIn(player, instance);
                }
                return true;
            });
        }

        // At 20 ticks per second this runs the slower checks once a second.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        second(server, data);
    }

    /**
     * First rescans every dungeon dimension for players, then advances each instance's timers
     * against overworld game time.
     */
    private static void second(MinecraftServer server, DungeonData data) {
        long now = now(server);
        Map<Integer, Set<UUID>> inside = new HashMap<>();
        for (DungeonVariant variant : DungeonVariant.values()) {
            ServerLevel level = server.getLevel(variant.dungeonLevel());
            if (level == null) {
                continue;
            }
            // Iterates a copy because sendHome moves players out of this level during the loop.
            for (ServerPlayer player : new ArrayList<>(level.players())) {
                DungeonInstance instance = data.at(variant, player.blockPosition());
                // Survival players outside an open instance are sent home.
                if (instance == null || !instance.open()) {
                    // Creative and spectator players may stay outside an open instance.
                    if (!player.isCreative() && !player.isSpectator()) {
                        sendHome(player, instance, Component.translatable(
                                "trnightmare.dungeon.lost").withStyle(ChatFormatting.GRAY));
                    }
                    continue;
                }
                // Example: with a minimum build height of -64, a player below Y -58 is put back at
                // the arrival point. This teleport does not stamp the gate cooldown.
                if (DungeonConfig.get().voidSafetyNet && player.getY() < level.getMinBuildHeight() + 6) {
                    BlockPos to = instance.arrival;
                    LabyrinthRules.permit(() -> player.teleportTo(level, to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 180.0F, 0f));
                    player.resetFallDistance();
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.dungeon.rescued").withStyle(ChatFormatting.GRAY), true);
                }
                inside.computeIfAbsent(instance.id, i -> new HashSet<>()).add(player.getUUID());
                int floor = LabyrinthEvents.floorAt(level, player.blockPosition());
                // deepest only ever rises, and the data is marked dirty only when it does.
                if (floor > instance.deepest) {
                    instance.deepest = floor;
                    data.setDirty();
                }
                DungeonMobs.aggro(level, player);
            }
        }
        // Replaced only after the full scan, so readers see one complete snapshot.
        INSIDE.clear();
        INSIDE.putAll(inside);

        for (DungeonInstance instance : new ArrayList<>(data.all())) {
            switch (instance.state) {
                case ACTIVE -> {
                }
                case CLEARED -> {
                    // Remaining whole seconds, floored at zero. Example: 610 ticks left gives 30.
                    int left = (int) Math.max(0L, (instance.expireAt - now) / 20L);
                    bar(server, instance, left);
                    if (now >= instance.expireAt) {
                        // A collapse from the timer is always inert, so the tower is sealed for
                        // good.
                        collapse(server, instance, true);
                    }
                }
                case COLLAPSING -> {
                    // Deletion waits for both the delay and a scan with nobody inside.
                    if (now >= instance.collapseAt && !inside.containsKey(instance.id)) {
                        delete(server, instance);
                    }
                }
                case DELETED -> {
                }
            }
        }
    }

    /**
     * Keeps one bar per instance, updating its text and progress and syncing its viewers to the
     * last INSIDE snapshot. Progress is left over the clamped collapseSeconds, limited to 0..1; 45
     * of 90 seconds gives 0.5.
     */
    private static void bar(MinecraftServer server, DungeonInstance instance, int left) {
        ServerBossEvent bar = BARS.computeIfAbsent(instance.id, i -> new ServerBossEvent(
                Component.empty(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS));
        bar.setName(Component.translatable("trnightmare.dungeon.collapse", time(left))
                .withStyle(ChatFormatting.RED));
        bar.setProgress(Math.max(0.0F, Math.min(1.0F,
                left / (float) Math.max(1, DungeonConfig.get().collapseSeconds))));
        Set<UUID> inside = INSIDE.getOrDefault(instance.id, Set.of());
        // Iterates a copy because players are removed from the bar inside the loop.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) {
            if (!inside.contains(player.getUUID())) {
                bar.removePlayer(player);
            }
        }
        for (UUID uuid : inside) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                bar.addPlayer(player);
            }
        }
    }

    // ---- login / death / lifecycle ------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players who log in inside a dungeon dimension are checked.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)
                || !isDungeonLevel(level)) {
            return;
        }
        DungeonInstance instance = instanceAt(level, player.blockPosition());
        // Unlike the per-second scan, this also sends creative and spectator players home.
        if (instance == null || !instance.open()) {
            sendHome(player, instance, Component.translatable(
                    "trnightmare.dungeon.lost").withStyle(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // INSIDE is not touched here; the next scan drops the player.
        WAITING.remove(event.getEntity().getUUID());
        COOLDOWNS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only tagged bosses that die in a server level count.
        if (!(event.getEntity() instanceof Mob mob) || !mob.getTags().contains("trnightmare_dungeon_boss")
                || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        DungeonInstance instance = instanceAt(level, mob.blockPosition());
        if (instance == null) {
            return;
        }
        // The last surviving final boss completes the dungeon.
        boolean others = !level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(96.0),
                m -> m != mob && m.isAlive() && m.getTags().contains("trnightmare_dungeon_boss")).isEmpty();
        if (!others) {
            clear(level.getServer(), instance);
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Starting from empty maps keeps runtime state from a previous server in the same process
        // from carrying over.
        reset();
        // Remove any region files still left for deleted instances.
        MinecraftServer server = event.getServer();
        for (DungeonInstance instance : DungeonData.get(server).all()) {
            if (instance.state == DungeonInstance.State.DELETED) {
                deleteFiles(server, instance);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        reset();
    }

    /**
     * Viewers are removed from every bar before the bars are dropped so no client keeps a stale
     * bar.
     */
    private static void reset() {
        WAITING.clear();
        COOLDOWNS.clear();
        BARS.values().forEach(ServerBossEvent::removeAllPlayers);
        BARS.clear();
        INSIDE.clear();
        DungeonGenerator.reset();
    }

}
