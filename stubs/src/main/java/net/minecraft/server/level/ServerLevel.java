// Stand-in for Minecraft's ServerLevel: a server-side level (Level keeps entities and blocks); particles are counted, not drawn.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class ServerLevel extends Level implements WorldGenLevel {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);
    private final ServerChunkCache chunkSource;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final long seed;
    private final RandomSequences randomSequences;
    private int clearWeatherTime;
    public boolean noSave;

    /** The host's level: plain level data, the server's game rules, flat ground just under the spawn height. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, null, new Data(), false, server.getGameRules());
        setServer(server); setRegistryAccess(server.registryAccess());
        this.seed = 0L; this.randomSequences = new RandomSequences(0L); this.chunkSource = new ServerChunkCache(this, null);
        setGround(getSharedSpawnPos().getY() - 1, List.of(net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState()));
    }
    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage, ServerLevelData levelData,
                       ResourceKey<Level> dimension, LevelStem stem, ChunkProgressListener progress, boolean debug, long seed,
                       List<CustomSpawner> spawners, boolean tickTime, RandomSequences randomSequences) {
        super(dimension, stem.type().value(), levelData, false, server.getGameRules());
        setServer(server); setRegistryAccess(server.registryAccess());
        this.seed = seed; this.randomSequences = randomSequences == null ? new RandomSequences(seed) : randomSequences;
        // A flat stem's layers are the level's ground; the chunk source's own generator reads the level's blocks.
        if (stem.generator() instanceof FlatLevelSource flat) setGround(getMinBuildHeight(), flat.getLayers());
        this.chunkSource = new ServerChunkCache(this, null);
    }

    /** One tick: time moves on and every entity in the level ticks. */
    public void tick(BooleanSupplier hasTime) {
        // Unlike the game, no weather cycle, block ticks, mob spawning or raids run here, and
        // hasTime is ignored.
        tickTime();
        if (clearWeatherTime > 0) clearWeatherTime--;
        for (Entity e : getAllEntities()) if (!e.isRemoved() && !e.isPassenger()) tickEntity(e);
    }
    /** An entity's tick between EntityTickEvent.Pre (cancelled: no tick) and Post; its passengers ride along the same way. */
    private void tickEntity(Entity e) {
        tickOne(e, false);
        for (Entity p : List.copyOf(e.getPassengers())) if (!p.isRemoved() && p.getVehicle() == e) tickOne(p, true);
    }
    private void tickOne(Entity e, boolean riding) {
        try {
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) return;
            if (riding) e.rideTick(); else e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        } catch (RuntimeException ex) { System.err.println("Error ticking " + e + ": " + ex); ex.printStackTrace(); }
    }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    public RandomSequences getRandomSequences() { return randomSequences; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    private final net.minecraft.world.level.dimension.end.EndDragonFight dragonFight = new net.minecraft.world.level.dimension.end.EndDragonFight();
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager();
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() { return getServer().getStructureManager(); }
    /** The server's recipes, loaded from its data packs. */
    @Override public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return getServer().getRecipeManager(); }
    public net.minecraft.world.level.dimension.end.EndDragonFight getDragonFight() { return dimension() == Level.END ? dragonFight : null; }
    public List<net.minecraft.world.entity.boss.enderdragon.EnderDragon> getDragons() {
        List<net.minecraft.world.entity.boss.enderdragon.EnderDragon> l = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon d && d.isAlive()) l.add(d);
        return l;
    }
    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }
    /**
     * Builds a new list from the entities on each call, unlike the game's live player list.
     */
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> l = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) l.add(p);
        return l;
    }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) { List<ServerPlayer> l = players(); l.removeIf(p -> !filter.test(p)); return l; }
    /** An entity that joins starts to be tracked by the players in this level (PlayerEvent.StartTracking); a player that
     *  joins (at login, respawn or a change of level) starts tracking every entity here. */
    @Override public boolean addFreshEntity(Entity e) {
        if (!super.addFreshEntity(e)) return false;
        for (Entity other : getAllEntities()) {
            if (other == e) continue;
            // Every player here is told at once, whatever the distance, where the game waits for
            // the entity to come into tracking range.
            if (other instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(p, e));
            if (e instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(p, other));
        }
        return true;
    }
    public void removePlayerImmediately(ServerPlayer p, Entity.RemovalReason reason) { removeEntity(p); }
    /** The nearest start of a structure in the tag among the loaded chunks within radius chunks (its chunk's
     *  middle column at the asked height), or null when there is none. */
    public BlockPos findNearestMapStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag, BlockPos pos, int radius, boolean skipKnown) {
        Registry<net.minecraft.world.level.levelgen.structure.Structure> structures = registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        net.minecraft.world.level.ChunkPos from = new net.minecraft.world.level.ChunkPos(pos);
        BlockPos nearest = null;
        long best = Long.MAX_VALUE;
        // The game searches the generator's structure placements, ungenerated chunks included;
        // here only loaded chunks count and skipKnown is ignored.
        for (net.minecraft.world.level.chunk.LevelChunk chunk : loadedChunks()) {
            net.minecraft.world.level.ChunkPos at = chunk.getPos();
            long dx = at.x - from.x, dz = at.z - from.z;
            if (Math.abs(dx) > radius || Math.abs(dz) > radius || dx * dx + dz * dz >= best) continue;
            for (var start : chunk.getAllStarts().entrySet()) {
                if (start.getValue().isValid() && structures.wrapAsHolder(start.getKey()).is(tag)) {
                    best = dx * dx + dz * dz;
                    nearest = new BlockPos(at.getMiddleBlockX(), pos.getY(), at.getMiddleBlockZ());
                }
            }
        }
        return nearest;
    }
    public int getLogicalHeight() { return dimensionType().logicalHeight(); }
    public float getSharedSpawnAngle() { return getLevelData().getSpawnAngle(); }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long k = net.minecraft.world.level.ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(k) : forcedChunks.remove(k);
    }
    public Set<Long> getForcedChunks() { return forcedChunks; }
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // The game stores these timers and fades rain and thunder in over ticks; here weatherTime
        // is ignored and both levels jump at once.
        clearWeatherTime = clearTime;
        setRainLevel(raining ? 1f : 0f);
        setThunderLevel(thundering ? 1f : 0f);
    }
    /**
     * Sends nothing; the game returns how many players got the packet, while this returns count.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return count; }
    /**
     * Always true; the game sends only to a player within 32 blocks, or 512 when forced.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return true; }

    /** Level data the host's levels start with. */
    public static class Data extends LevelData.Simple implements ServerLevelData {
        @Override public String getLevelName() { return "world"; }
        @Override public GameType getGameType() { return GameType.SURVIVAL; }
    }
}
