/*
 * Runs the labyrinth's drop-trap arenas from two entry points: trigger, called when a trap floor
 * is sprung, and the server tick. trigger finds the drop piece under the position through the
 * level's structure manager, fetches or creates that piece's State in the per-level Data, opens
 * the floor and, for an idle trap, rolls the waves and seals the hatch. Every server tick first
 * runs due tasks from the static PENDING queue; every fifth tick, each level that has saved arena
 * data has its ACTIVE states advanced. An ACTIVE state moves through floor restore, empty-arena
 * reset, escape deadline, pruning dead mobs and spawning the next wave, until clear marks it
 * CLEARED. Status goes IDLE to ACTIVE to CLEARED, reset returns it to IDLE, and resetFloor removes
 * it entirely.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The drop traps of the nightmare labyrinth.
 *
 * <p>Each trap is one {@link com.github.ixrotro.trnightmare.world.structure.LabyrinthDropPiece}.
 * Triggering it opens the trap floor and seals the hatch; the arena then runs a number of
 * mob waves. Once all waves are cleared the floor is settled, the hatch opens and a vault
 * chest is placed. If the escape deadline passes, the hatch opens early; if the arena stays
 * empty too long, the trap resets.</p>
 *
 * <p>All live state is kept in a {@link SavedData} keyed by the piece's key, so an arena
 * survives server restarts. The fight itself is driven from the server tick.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthArenas {

    /**
     * Status codes stored in State.status and saved under "Status"; IDLE is 0, so a new State and
     * one loaded from a tag without that key are both idle.
     */
    private static final int IDLE = 0;
    private static final int ACTIVE = 1;
    private static final int CLEARED = 2;

    /** Ticks after the drop before the floor closes again. */
    private static final int RESTORE_AFTER = 30;

    /**
     * Kept in memory only, outside Data, and drained on every server tick by onServerTick.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private LabyrinthArenas() {
    }

    /** Queues a one-shot task for {@code delay} ticks from now, in {@code level}. */
    public static void schedule(ServerLevel level, int delay, Runnable task) {
        // The delay is clamped to at least one tick, so a delay of 0 at game time 1000 runs once
        // the game time reaches 1001.
        PENDING.add(new Pending(level.dimension(), level.getGameTime() + Math.max(1, delay), task));
    }

    /**
     * Holds the dimension key, not the level, so the level is looked up again when the task comes
     * due.
     */
    private record Pending(ResourceKey<Level> dimension, long at, Runnable task) {
    }

    /** The drop piece containing {@code pos}, or {@code null} if {@code pos} isn't inside one. */
    static LabyrinthDropPiece piece(ServerLevel level, BlockPos pos) {
        // Finds a labyrinth start with a piece covering pos; when there is none the returned start
        // is invalid.
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, holder -> holder.value() instanceof LabyrinthStructure);
        if (!start.isValid()) {
            return null;
        }
        // A labyrinth has many pieces; a pos inside the labyrinth but outside every drop piece's
        // bounding box still gives null.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof LabyrinthDropPiece drop && piece.getBoundingBox().isInside(pos)) {
                return drop;
            }
        }
        return null;
    }

    /**
     * Springs the trap at {@code floorPos}: the trap floor opens and closes again
     * {@link #RESTORE_AFTER} ticks later. An idle trap starts its arena fight; a cleared
     * one just settles into a solid floor.
     */
    public static void trigger(ServerLevel level, BlockPos floorPos, Player player) {
        // A trigger outside any drop piece does nothing and leaves no state.
        LabyrinthDropPiece piece = piece(level, floorPos);
        if (piece == null) {
            return;
        }
        Data data = Data.get(level);
        // A fresh State has status 0, so a trap never triggered before starts as IDLE.
        State state = data.states.computeIfAbsent(piece.key(), key -> new State());
        long now = level.getGameTime();
        // A cleared trap never reopens; springing it again only makes its floor solid.
        if (state.status == CLEARED) {
            settle(level, piece);
            return;
        }
        // An ACTIVE trap that is triggered again reopens and pushes back the restore time, but
        // keeps its wave counters, which only the IDLE branch sets.
        openFloor(level, piece);
        state.restoreAt = now + RESTORE_AFTER;
        if (state.status == IDLE) {
            LabyrinthConfig config = LabyrinthConfig.get();
            // Minimum waves is at least 1 and maximum at least that minimum; with min 2 and max 4,
            // waves is 2 + nextInt(3), so 2 to 4, and a max below min gives exactly min waves.
            int min = Math.max(1, config.arenaMinWaves);
            int max = Math.max(min, config.arenaMaxWaves);
            state.status = ACTIVE;
            state.wave = 0;
            state.waves = min + level.random.nextInt(max - min + 1);
            // The first wave waits at least 40 ticks; because nextWaveAt is non-zero, tick spawns
            // it at that time instead of adding the wave delay.
            state.nextWaveAt = now + 40L;
            // The escape window is at least 30 seconds; 90 configured seconds gives now + 1800
            // ticks.
            state.deadline = now + Math.max(30, config.arenaEscapeSeconds) * 20L;
            state.lastSeen = now;
            state.escaped = false;
            state.mobs.clear();
            hatch(level, piece, true);
            tell(level, piece.shaft(), Component.translatable("trnightmare.labyrinth.arena.drop").withStyle(piece.theme().color()), false);
        }
        // Marked dirty on re-triggers too, since restoreAt changed.
        data.setDirty();
    }

    /** Drops the floor: every trap tile in the zone breaks into air. */
    private static void openFloor(ServerLevel level, LabyrinthDropPiece piece) {
        Block trap = NightmareBlocks.LABYRINTH_TRAP.get();
        int i = 0;
        for (int[] cell : piece.zone()) {
            BlockPos tile = piece.at(cell[0], 0, cell[1]);
            BlockState state = level.getBlockState(tile);
            if (state.is(trap)) {
                // The counter advances only on trap tiles, so the break effect is sent for the
                // 1st, 3rd, 5th… removed tile, not for every one.
                if ((i++ & 1) == 0) {
                    level.levelEvent(2001, tile, Block.getId(state));
                }
                level.setBlock(tile, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        BlockPos center = piece.at(5, 0, 5);
        level.playSound(null, center, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 2.0F, 0.5F);
        level.playSound(null, center, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.6F, 0.5F);
        VoidFxEntity.spawn(level, 15, Vec3.atBottomCenterOf(center), new Vec3(11.0, 0.0, 0.0), 3.5F, 26);
    }

    /** Closes the floor: a drop tile goes into every empty cell no one stands in. Returns whether the floor is shut. */
    private static boolean restoreFloor(ServerLevel level, LabyrinthDropPiece piece) {
        boolean done = true;
        for (int[] cell : piece.zone()) {
            BlockPos tile = piece.at(cell[0], 0, cell[1]);
            if (!level.getBlockState(tile).isAir()) {
                continue; // already solid (restored, or never opened)
            }
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(tile)).isEmpty()) {
                done = false; // someone is in the drop — leave it open until they move
                continue;
            }
            level.setBlock(tile, piece.dropTile(cell[0], cell[1]), Block.UPDATE_ALL);
        }
        if (done) {
            // The closing sound plays only once the whole floor is shut.
            level.playSound(null, piece.at(5, 0, 5), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 2.0F, 0.5F);
        }
        return done;
    }

    /** Makes the floor permanently solid: plain tiles over every trap tile and every unoccupied empty cell. */
    private static void settle(ServerLevel level, LabyrinthDropPiece piece) {
        Block trap = NightmareBlocks.LABYRINTH_TRAP.get();
        for (int[] cell : piece.zone()) {
            BlockPos tile = piece.at(cell[0], 0, cell[1]);
            BlockState state = level.getBlockState(tile);
            if (state.is(trap) || (state.isAir() && level.getEntitiesOfClass(LivingEntity.class, new AABB(tile)).isEmpty())) {
                level.setBlock(tile, piece.plainTile(cell[0], cell[1]), Block.UPDATE_ALL);
            }
        }
        // Settling also opens the hatch, so both a re-trigger of a cleared trap and clear() end
        // with the hatch open.
        hatch(level, piece, false);
    }

    /**
     * Seals or opens the hatch cells: sealing fills empty cells with seal blocks,
     * opening breaks only the seal blocks.
     */
    private static void hatch(ServerLevel level, LabyrinthDropPiece piece, boolean seal) {
        // Sealing fills only air, so other blocks in hatch cells stay; opening removes only seal
        // blocks.
        Block sealBlock = NightmareBlocks.LABYRINTH_SEAL.get();
        for (BlockPos at : piece.hatch()) {
            BlockState state = level.getBlockState(at);
            if (seal && state.isAir()) {
                level.setBlock(at, sealBlock.defaultBlockState(), Block.UPDATE_ALL);
            } else if (!seal && state.is(sealBlock)) {
                level.levelEvent(2001, at, Block.getId(state));
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (!seal) {
            // The hatch list must have at least one entry; the sound plays whether or not any seal
            // block was removed.
            level.playSound(null, piece.hatch().get(0), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 1.6F, 0.6F);
        }
    }

    /**
     * Reaches players in the box grown by 2 blocks on every side; actionBar selects the action bar
     * over chat.
     */
    private static void tell(ServerLevel level, AABB box, Component message, boolean actionBar) {
        for (Player player : level.getEntitiesOfClass(Player.class, box.inflate(2.0))) {
            player.displayClientMessage(message, actionBar);
        }
    }

    private static void spawnWave(ServerLevel level, LabyrinthDropPiece piece, State state) {
        LabyrinthConfig config = LabyrinthConfig.get();
        String[] spawnerMobs = piece.theme().spawnerMobs();
        // Mobs per wave is perWave + floor(perTier × tier), at least 1; perWave 3, perTier 1.5 and
        // tier 2 give 3 + 3 = 6.
        int count = Math.max(1, config.arenaMobsPerWave + (int) Math.floor(config.arenaMobsPerTier * piece.tier()));
        RandomSource random = level.random;
        for (int i = 0; i < count; i++) {
            // Each mob draws a random id from the theme's list; an id not found in the entity
            // registry falls back to a zombie.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ResourceLocation.parse(spawnerMobs[random.nextInt(spawnerMobs.length)]))
                    .orElse(EntityType.ZOMBIE);
            // A type that does not create a Mob is skipped without a retry, so a wave can hold
            // fewer than count mobs.
            if (!(type.create(level) instanceof Mob mob)) {
                continue;
            }
            BlockPos spot = piece.spawnSpot(random);
            mob.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            mob.addTag(LabyrinthMobBuffs.floorTag(piece.floor()));
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.MOB_SUMMONED, null);
            // Persistence keeps wave mobs from despawning, so the arena counts them until they are
            // killed.
            mob.setPersistenceRequired();
            // Targets the nearest player within 20 blocks, unless that player is in creative or
            // spectator mode.
            Player target = level.getNearestPlayer(mob, 20.0);
            if (target != null && !target.isCreative() && !target.isSpectator()) {
                mob.setTarget(target);
            }
            level.addFreshEntityWithPassengers(mob);
            // The UUID is recorded so tick can tell when the wave is dead.
            state.mobs.add(mob.getUUID());
            VoidFxEntity.spawn(level, 15, Vec3.atBottomCenterOf(spot), new Vec3(6.0, 0.0, 0.0), 1.4F, 26);
        }
        level.playSound(null, piece.chestPos(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.6F, 0.7F);
        // Shown 1-based: wave is incremented only after spawnWave returns, so the first wave reads
        // as 1 of waves.
        tell(level, piece.arena(), Component.translatable("trnightmare.labyrinth.arena.wave", state.wave + 1, state.waves).withStyle(piece.theme().color()), true);
    }

    private static void clear(ServerLevel level, LabyrinthDropPiece piece, State state) {
        // Zeroing restoreAt stops a pending restore, since the state leaves ACTIVE and is no
        // longer ticked.
        state.status = CLEARED;
        state.mobs.clear();
        state.restoreAt = 0L;
        settle(level, piece);
        BlockPos chest = piece.chestPos();
        // A block already at the chest spot is kept, and no chest is placed over it.
        if (level.getBlockState(chest).isAir()) {
            // The loot table name carries the piece's tier; tier 3 gives "labyrinth_tier3_vault".
            LabyrinthPiece.chest(level, chest, level.random, Direction.NORTH, false, "labyrinth_tier" + piece.tier() + "_vault");
        }
        VoidFxEntity.spawn(level, 15, Vec3.atBottomCenterOf(chest), new Vec3(11.0, 0.0, 0.0), 2.5F, 26);
        level.playSound(null, chest, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0F, 1.0F);
        tell(level, piece.shaft(), Component.translatable("trnightmare.labyrinth.arena.cleared").withStyle(ChatFormatting.GOLD), false);
    }

    private static void reset(ServerLevel level, LabyrinthDropPiece piece, State state) {
        // Only tracked mobs the level can resolve by UUID are discarded.
        for (UUID uuid : state.mobs) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                entity.discard();
            }
        }
        state.mobs.clear();
        // The state stays in the map as IDLE, so the next trigger rolls a fresh fight; tick skips
        // idle states, so this is the only restoreFloor pass.
        state.status = IDLE;
        state.restoreAt = 0L;
        restoreFloor(level, piece);
        hatch(level, piece, false);
    }

    /**
     * Restores every trap of one floor to its sealed initial state and discards its wave
     * state. Returns whether anything changed.
     */
    static boolean resetFloor(ServerLevel level, StructureStart start, int floor) {
        // Unlike reset, the whole State is removed from the map, not kept as IDLE.
        Data data = Data.get(level);
        boolean changed = false;
        Block trap = NightmareBlocks.LABYRINTH_TRAP.get();
        Block seal = NightmareBlocks.LABYRINTH_SEAL.get();
        for (StructurePiece structurePiece : start.getPieces()) {
            // Only drop pieces on the requested floor are touched.
            if (!(structurePiece instanceof LabyrinthDropPiece piece) || piece.floor() != floor) {
                continue;
            }
            State state = data.states.remove(piece.key());
            if (state != null) {
                for (UUID uuid : state.mobs) {
                    Entity entity = level.getEntity(uuid);
                    if (entity != null) {
                        entity.discard();
                    }
                }
                data.setDirty();
                changed = true;
            }
            for (int[] cell : piece.zone()) {
                BlockPos tile = piece.at(cell[0], 0, cell[1]);
                BlockState current = level.getBlockState(tile);
                // only empty or plain-tile cells turn back into drop tiles; other blocks are left alone
                if (!current.is(trap) && (current.isAir() || current.equals(piece.plainTile(cell[0], cell[1])))
                        && level.getEntitiesOfClass(LivingEntity.class, new AABB(tile)).isEmpty()) {
                    level.setBlock(tile, piece.dropTile(cell[0], cell[1]), Block.UPDATE_ALL);
                    changed = true;
                }
            }
            // Empty hatch cells are resealed; blocks already there, seal or not, are kept.
            for (BlockPos at : piece.hatch()) {
                if (level.getBlockState(at).isAir()) {
                    level.setBlock(at, seal.defaultBlockState(), Block.UPDATE_ALL);
                    changed = true;
                }
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- ticking

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!PENDING.isEmpty()) {
            // Due tasks are collected during the scan and removed from PENDING before any runs.
            List<Runnable> due = new ArrayList<>();
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending pending = it.next();
                ServerLevel level = server.getLevel(pending.dimension());
                // A task whose level no longer exists is dropped without running.
                if (level == null) {
                    it.remove();
                } else if (level.getGameTime() >= pending.at()) {
                    it.remove();
                    due.add(pending.task());
                }
            }
            due.forEach(Runnable::run); // after the scan, so tasks may schedule more
        }
        if (server.getTickCount() % 5 != 0) { // arenas tick every fifth server tick
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            // get, not computeIfAbsent, so a level without arena data gets none created just by
            // ticking.
            Data data = level.getDataStorage().get(Data.factory(), Data.NAME);
            if (data == null || data.states.isEmpty()) {
                continue;
            }
            tick(level, data);
        }
    }

    /**
     * Advances every ACTIVE arena in one level; it runs every fifth server tick, so each check
     * here sees the game time in jumps of about 5.
     */
    private static void tick(ServerLevel level, Data data) {
        LabyrinthConfig config = LabyrinthConfig.get();
        long now = level.getGameTime();
        Iterator<Map.Entry<Long, State>> it = data.states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, State> entry = it.next();
            State state = entry.getValue();
            // IDLE and CLEARED states stay in the map but are never advanced here.
            if (state.status != ACTIVE) {
                continue;
            }
            // The map key is decoded as a packed BlockPos; the loaded-area check spans x and z
            // from one block before it to 11 blocks past it.
            BlockPos floor = BlockPos.of(entry.getKey());
            // tick only arenas whose chunks and entities are loaded, without forcing chunks in
            if (!level.hasChunksAt(floor.getX() - 1, floor.getZ() - 1, floor.getX() + 11, floor.getZ() + 11)
                    || !entitiesLoaded(level, floor)) {
                continue;
            }
            LabyrinthDropPiece piece = piece(level, floor);
            if (piece == null) { // the trap was deleted: drop its state with it
                it.remove();
                data.setDirty();
                continue;
            }
            // restoreAt of 0 means no restore is pending; a restore blocked by an entity is
            // retried 10 ticks later.
            if (state.restoreAt > 0 && now >= state.restoreAt) {
                state.restoreAt = restoreFloor(level, piece) ? 0L : now + 10L;
            }
            AABB arena = piece.arena();
            // Only living, non-spectator players inside the arena box count as presence.
            boolean occupied = !level.getEntitiesOfClass(Player.class, arena, p -> p.isAlive() && !p.isSpectator()).isEmpty();
            if (occupied) {
                state.lastSeen = now;
            } else if (now - state.lastSeen > Math.max(5, config.arenaEmptyResetSeconds) * 20L) {
                reset(level, piece, state);
                data.setDirty();
                continue;
            }
            // The escape happens once: the hatch opens but the fight goes on.
            if (!state.escaped && now >= state.deadline) {
                state.escaped = true;
                hatch(level, piece, false);
                tell(level, arena, Component.translatable("trnightmare.labyrinth.arena.escape").withStyle(ChatFormatting.GRAY), false);
            }
            // A mob the level cannot return by UUID counts as gone along with dead ones.
            state.mobs.removeIf(id -> {
                Entity entity = level.getEntity(id);
                return entity == null || !entity.isAlive();
            });
            // Example with 3 waves: wave goes 0, 1, 2, 3 as each spawns, and once the third wave's
            // mobs are gone with wave equal to waves, the arena is cleared.
            if (state.mobs.isEmpty()) {
                if (state.wave < state.waves) {
                    // Zero means the next wave is not yet scheduled; it is set to at least 10
                    // ticks ahead, and the wave spawns only on a later pass with a player present.
                    if (state.nextWaveAt == 0L) {
                        state.nextWaveAt = now + Math.max(10, config.arenaWaveDelayTicks);
                    } else if (now >= state.nextWaveAt && occupied) {
                        spawnWave(level, piece, state);
                        state.wave++;
                        state.nextWaveAt = 0L;
                    }
                } else {
                    clear(level, piece, state);
                }
            }
            // Every ACTIVE arena that gets this far is marked dirty on each pass.
            data.setDirty();
        }
    }

    /**
     * Floor coordinates are shifted right by 4 to get chunk coordinates; floor x 30 covers blocks
     * 29 to 41, so chunks 1 to 2.
     */
    private static boolean entitiesLoaded(ServerLevel level, BlockPos floor) {
        for (int cx = (floor.getX() - 1) >> 4; cx <= (floor.getX() + 11) >> 4; cx++) {
            for (int cz = (floor.getZ() - 1) >> 4; cz <= (floor.getZ() + 11) >> 4; cz++) {
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Players falling into a drop arena take no fall damage. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Only players who fell at least 3 blocks, on a server level, are considered.
        if (!(event.getEntity() instanceof Player) || event.getDistance() < 3.0F
                || !(((Player) event.getEntity()).level() instanceof ServerLevel level)) {
            return;
        }
        LabyrinthDropPiece piece = piece(level, event.getEntity().blockPosition());
        // The arena box is grown one block up and down for the position test; a multiplier of 0
        // removes the fall damage.
        if (piece != null && piece.arena().inflate(0.0, 1.0, 0.0).contains(event.getEntity().position())) {
            event.setDamageMultiplier(0.0F);
        }
    }

    /** One trap's runtime state. Mobs are tracked by UUID and resolved through the level each tick. */
    private static final class State {
        int status;
        int wave;
        int waves;
        /**
         * Game time for the next wave; 0 means none is scheduled yet.
         */
        long nextWaveAt;
        /**
         * Game time to close the floor again; 0 means no restore is pending.
         */
        long restoreAt;
        /**
         * Game time after which the hatch opens early.
         */
        long deadline;
        /**
         * Last game time a player was seen in the arena, used for the empty-arena reset.
         */
        long lastSeen;
        boolean escaped;
        final List<UUID> mobs = new ArrayList<>();

        /**
         * UUIDs are written as int-array tags, the element type that load reads back.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Status", status);
            tag.putInt("Wave", wave);
            tag.putInt("Waves", waves);
            tag.putLong("NextWave", nextWaveAt);
            tag.putLong("Restore", restoreAt);
            tag.putLong("Deadline", deadline);
            tag.putLong("LastSeen", lastSeen);
            tag.putBoolean("Escaped", escaped);
            ListTag mobs = new ListTag();
            for (UUID uuid : this.mobs) {
                mobs.add(NbtUtils.createUUID(uuid));
            }
            tag.put("Mobs", mobs);
            return tag;
        }

        static State load(CompoundTag tag) {
            State state = new State();
            state.status = tag.getInt("Status");
            state.wave = tag.getInt("Wave");
            state.waves = tag.getInt("Waves");
            state.nextWaveAt = tag.getLong("NextWave");
            state.restoreAt = tag.getLong("Restore");
            state.deadline = tag.getLong("Deadline");
            state.lastSeen = tag.getLong("LastSeen");
            state.escaped = tag.getBoolean("Escaped");
            // The list is read as int arrays; a list of another element type reads as empty,
            // leaving no tracked mobs.
            for (Tag id : tag.getList("Mobs", Tag.TAG_INT_ARRAY)) {
                state.mobs.add(NbtUtils.loadUUID(id));
            }
            return state;
        }
    }

    /** Per-trap state, keyed by the drop piece's packed position key. */
    public static final class Data extends SavedData {

        /**
         * Name the level's data storage uses for this saved data.
         */
        static final String NAME = "trnightmare_labyrinth_arenas";

        /**
         * Keys come from the piece's key(); tick decodes each one with BlockPos.of to locate the
         * arena.
         */
        private final Map<Long, State> states = new HashMap<>();

        static SavedData.Factory<Data> factory() {
            // No data-fixer type is given, so the saved tag is loaded as written.
            return new SavedData.Factory<>(Data::new, Data::load, null);
        }

        static Data get(ServerLevel level) {
            // Creates empty data if none exists, unlike the tick, which only reads existing data.
            return level.getDataStorage().computeIfAbsent(factory(), NAME);
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            CompoundTag all = tag.getCompound("Arenas");
            // Keys are decimal longs; a key that fails to parse is skipped without error.
            for (String key : all.getAllKeys()) {
                try {
                    data.states.put(Long.parseLong(key), State.load(all.getCompound(key)));
                } catch (NumberFormatException ignored) {
                }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag all = new CompoundTag();
            // Keys are written with Long.toString, matching the Long.parseLong in load.
            states.forEach((key, state) -> all.put(Long.toString(key), state.save()));
            tag.put("Arenas", all);
            return tag;
        }
    }
}
