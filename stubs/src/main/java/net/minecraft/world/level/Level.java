// Stand-in for Minecraft's Level: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private static ResourceKey<Level> key(String n) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(n)); }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private DimensionType dimensionType;
    protected final LevelData levelData;
    private RegistryAccess registryAccess = new RegistryAccess.Frozen() {};
    private DamageSources damageSources;
    protected MinecraftServer server;
    private final GameRules gameRules;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private DimensionDataStorage dataStorage;
    private final RecipeManager recipeManager = new RecipeManager();
    private final StructureManager structureManager = new StructureManager(this);
    private Holder<Biome> biome = Holder.direct(new Biome());
    protected float rainLevel, thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType type, LevelData levelData, boolean clientSide, GameRules rules) {
        this.dimension = dimension; this.dimensionType = type == null ? DimensionType.DEFAULT_OVERWORLD : type; this.levelData = levelData == null ? new LevelData.Simple() : levelData;
        this.isClientSide = clientSide; this.gameRules = rules == null ? new GameRules() : rules;
    }
    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this(dimension, null, null, clientSide, null); }

    // identity and environment
    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public void setRegistryAccess(RegistryAccess r) { registryAccess = r; damageSources = null; }
    public DamageSources damageSources() { if (damageSources == null) damageSources = new DamageSources(registryAccess); return damageSources; }
    public MinecraftServer getServer() { return server; }
    public void setServer(MinecraftServer s) { server = s; }
    public GameRules getGameRules() { return gameRules; }
    public LevelData getLevelData() { return levelData; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    /** The level's saved data; a server's level keeps it in the {@code data} folder of its dimension under the world folder. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) dataStorage = server == null ? new DimensionDataStorage() : new DimensionDataStorage(
                DimensionType.getStorageFolder(dimension, server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)).resolve("data").toFile(), registryAccess);
        return dataStorage;
    }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public StructureManager structureManager() { return structureManager; }
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public int getSeaLevel() { return 63; }
    public int getMinBuildHeight() { return dimensionType.minY(); }
    public int getHeight() { return dimensionType.height(); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000; }
    /**
     * Every position counts as loaded and ticking; a Minecraft server level answers these from its
     * chunks.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public boolean shouldTickBlocksAt(long chunkPos) { return true; }
    public boolean shouldTickBlocksAt(BlockPos pos) { return true; }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }
    public void close() {}
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return server != null ? server.getScoreboard() : scoreboard; }
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS; }
    public <T> net.minecraft.core.HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, C ctx) { return cap.getCapability(this, pos, null, null, ctx); }
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, BlockState state, BlockEntity be, C ctx) { return cap.getCapability(this, pos, state, be, ctx); }

    // time and weather
    public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    public void setDayTime(long t) { levelData.setDayTime(t); }
    /** One tick of the clock; block entities with a ticker tick with it. */
    public void tickTime() {
        levelData.setGameTime(levelData.getGameTime() + 1);
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) levelData.setDayTime(levelData.getDayTime() + 1);
        // The clock tick also runs block entity tickers and due block ticks here; Minecraft runs
        // these in the level's tick, not in tickTime.
        tickBlockEntities();
        if (this instanceof net.minecraft.server.level.ServerLevel sl && !scheduledTicks.isEmpty()) {
            long now = getGameTime();
            // Due ticks run in scheduling order; Minecraft orders them by due time, then priority.
            for (ScheduledTick t : List.copyOf(scheduledTicks)) if (t.due() <= now) {
                scheduledTicks.remove(t);
                BlockState s = getBlockState(t.pos());
                if (s.getBlock() == t.block()) s.tick(sl, t.pos(), random);
            }
        }
    }
    private record ScheduledTick(BlockPos pos, net.minecraft.world.level.block.Block block, long due) {}
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + Math.max(1, delay))); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved()) continue;
            net.minecraft.world.level.block.entity.BlockEntityTicker t = be.getBlockState().getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (t != null) t.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }
    /**
     * A fixed-time dimension still follows the day time here; Minecraft uses the fixed time when
     * the dimension has one.
     */
    public float getTimeOfDay(float partial) { double d = ((getDayTime() % 24000L) / 24000.0 - 0.25) % 1.0; if (d < 0) d += 1; double e = 0.5 - Math.cos(d * Math.PI) / 2.0; return (float) (d * 2.0 + e) / 3f; }
    public int getMoonPhase() { return (int) (getDayTime() / 24000L % 8L + 8L) % 8; }
    public float getMoonBrightness() { return DimensionType.MOON_BRIGHTNESS_PER_PHASE[getMoonPhase()]; }
    /**
     * A step in place of Minecraft's curve: 11 from tick 13000 to 22999 of the day, else 0, at
     * least 3 in rain and 5 in thunder; Minecraft derives it from the sun angle, weighted by the
     * rain and thunder levels.
     */
    public int getSkyDarken() { if (dimensionType.hasFixedTime()) return 0; long t = getDayTime() % 24000L; int d = t >= 13000 && t < 23000 ? 11 : 0; if (isRaining()) d = Math.max(d, 3); if (isThundering()) d = Math.max(d, 5); return d; }
    public boolean isDay() { return !dimensionType.hasFixedTime() && getSkyDarken() < 4; }
    public boolean isNight() { return !dimensionType.hasFixedTime() && !isDay(); }
    public float getThunderLevel(float partial) { return thunderLevel * rainLevel; }
    public void setRainLevel(float v) { rainLevel = v; }
    public void setThunderLevel(float v) { thunderLevel = v; }
    public boolean isRaining() { return rainLevel > 0.2f; }
    public boolean isThundering() { return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && getThunderLevel(1f) > 0.9f; }
    /**
     * Minecraft also needs the position at or above the motion-blocking height and the biome's
     * precipitation there to be rain.
     */
    public boolean isRainingAt(BlockPos pos) { return isRaining() && canSeeSky(pos); }
    public Difficulty getDifficulty() { return levelData.getDifficulty(); }
    /**
     * Inhabited time is always 0; Minecraft takes it from the chunk at the position when loaded.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness()); }

    // entities
    public boolean addFreshEntity(Entity e) {
        if (e == null) return false;
        purgeRemoved();
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(e, this)).isCanceled()) return false;
        // An id or UUID already held is overwritten; Minecraft's server level refuses an entity
        // whose UUID is already present.
        entitiesById.put(e.getId(), e); entitiesByUuid.put(e.getUUID(), e); return true;
    }
    public void addDuringTeleport(Entity e) { addFreshEntity(e); }
    /**
     * Only the entity itself is added; Minecraft's also adds its passengers.
     */
    public boolean tryAddFreshEntityWithPassengers(Entity e) { return addFreshEntity(e); }
    public void removeEntity(Entity e) {
        if (entitiesById.remove(e.getId()) != null) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(e, this));
        entitiesByUuid.remove(e.getUUID());
    }
    private boolean live(Entity e) { return !e.isRemoved() && e.level() == this; }
    private void purgeRemoved() { for (Entity e : List.copyOf(entitiesById.values())) if (!live(e)) removeEntity(e); }
    public Entity getEntity(int id) { Entity e = entitiesById.get(id); return e != null && live(e) ? e : null; }
    public Entity getEntity(UUID uuid) { Entity e = entitiesByUuid.get(uuid); return e != null && live(e) ? e : null; }
    public Iterable<Entity> getAllEntities() { purgeRemoved(); return new ArrayList<>(entitiesById.values()); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entitiesById.values())) if (e != except && live(e) && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entitiesById.values())) if (cls.isInstance(e) && live(e) && e.getBoundingBox().intersects(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entitiesById.values())) { T t = test.tryCast(e); if (t != null && live(e) && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t); }
        return out;
    }
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entitiesById.values())) { T t = test.tryCast(e); if (t != null && live(e) && filter.test(t)) out.add(t); }
        return out;
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(net.minecraft.world.entity.EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entitiesById.values())) if (e.getType() == type && live(e) && e.getBoundingBox().intersects(box) && filter.test((T) e)) out.add((T) e);
        return out;
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(net.minecraft.world.entity.EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entitiesById.values())) if (e.getType() == type && live(e) && filter.test((T) e)) out.add((T) e);
        return out;
    }
    public <T extends Entity> T getNearestEntity(Class<? extends T> cls, net.minecraft.world.entity.ai.targeting.TargetingConditions cond, net.minecraft.world.entity.LivingEntity source, double x, double y, double z, AABB box) {
        return getNearestEntity(getEntitiesOfClass(cls, box, e -> true), cond, source, x, y, z);
    }
    public <T extends Entity> T getNearestEntity(List<? extends T> list, net.minecraft.world.entity.ai.targeting.TargetingConditions cond, net.minecraft.world.entity.LivingEntity source, double x, double y, double z) {
        T best = null; double bd = Double.MAX_VALUE;
        for (T e : list) { double d = e.distanceToSqr(x, y, z); if (d < bd && (!(e instanceof net.minecraft.world.entity.LivingEntity l) || cond.test(source, l))) { bd = d; best = e; } }
        return best;
    }
    public List<? extends Player> players() { List<Player> l = new ArrayList<>(); for (Entity e : entitiesById.values()) if (e instanceof Player p && live(p)) l.add(p); return l; }
    public Player getPlayerByUUID(UUID uuid) { for (Player p : players()) if (p.getUUID().equals(uuid)) return p; return null; }
    public Player getNearestPlayer(double x, double y, double z, double maxDist, Predicate<Entity> filter) {
        Player best = null; double bd = Double.MAX_VALUE;
        for (Player p : players()) { if (filter != null && !filter.test(p)) continue; double d = p.distanceToSqr(x, y, z); if ((maxDist < 0 || d < maxDist * maxDist) && d < bd) { bd = d; best = p; } }
        return best;
    }
    /**
     * True lets every player through, spectators too; in Minecraft true skips creative and
     * spectator players and false skips only spectators.
     */
    public Player getNearestPlayer(double x, double y, double z, double maxDist, boolean creativeToo) { return getNearestPlayer(x, y, z, maxDist, e -> creativeToo || !e.isSpectator()); }
    public Player getNearestPlayer(Entity e, double maxDist) { return getNearestPlayer(e.getX(), e.getY(), e.getZ(), maxDist, false); }
    public List<Player> getNearbyPlayers(net.minecraft.world.entity.ai.targeting.TargetingConditions cond, net.minecraft.world.entity.LivingEntity source, AABB box) {
        List<Player> l = new ArrayList<>(); for (Player p : players()) if (box.contains(p.getX(), p.getY(), p.getZ()) && cond.test(source, p)) l.add(p); return l;
    }
    public void broadcastEntityEvent(Entity e, byte event) {}

    // blocks
    private static long key(BlockPos p) { return BlockPos.asLong(p.getX(), p.getY(), p.getZ()); }
    private List<BlockState> ground = List.of();
    private int groundY;
    /** Flat layers of blocks under every column, one a height from y up (the host's ground, a flat level's layers); a block set there replaces it. */
    public void setGround(int y, List<BlockState> layers) { groundY = y; ground = layers; }
    private boolean inGround(int y) { return y >= groundY && y < groundY + ground.size(); }
    private BlockState stored(long k, int y) { BlockState s = blocks.get(k); return s == null && inGround(y) ? ground.get(y - groundY) : s; }
    public BlockState getBlockState(BlockPos pos) { BlockState s = stored(key(pos), pos.getY()); return s != null ? s : Blocks.AIR.defaultBlockState(); }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        long k = key(pos); BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir() && !inGround(pos.getY())) blocks.remove(k); else blocks.put(k, state);
        if (old.getBlock() != state.getBlock()) {
            // Flag 64 is ignored: onRemove and onPlace always get false for moving, where
            // Minecraft passes true when flag 64 is set.
            if (!isClientSide) old.onRemove(this, pos, state, false);
            BlockEntity be = blockEntities.get(k);
            if (be != null && !state.hasBlockEntity()) { be.setRemoved(); blockEntities.remove(k); }
            if (state.getBlock() instanceof EntityBlock eb && !blockEntities.containsKey(k)) { BlockEntity nb = eb.newBlockEntity(pos.immutable(), state); if (nb != null) setBlockEntity(nb); }
            if (!isClientSide) state.onPlace(this, pos, old, false);
        } else { BlockEntity be = blockEntities.get(k); if (be != null) be.setBlockState(state); }
        // Flag 1 is not acted on; Minecraft calls neighborChanged on the neighbours for it.
        if ((flags & 16) == 0) for (Direction d : Direction.values()) { // the neighbours' shapes follow the change, e.g. a door's other half
            BlockPos n = pos.relative(d); BlockState ns = getBlockState(n), shaped = ns.updateShape(d.getOpposite(), state, this, n, pos);
            if (shaped != ns) setBlock(n, shaped, flags & ~33);
        }
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (moving ? 64 : 0)); }
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursion) {
        BlockState s = getBlockState(pos); if (s.isAir()) return false;
        if (drop) net.minecraft.world.level.block.Block.dropResources(s, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        // Recursion is ignored and no block-destroy game event is sent; Minecraft's destroyBlock
        // sends one.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(key(pos)); }
    public void setBlockEntity(BlockEntity be) { be.setLevel(this); be.clearRemoved(); blockEntities.put(key(be.getBlockPos()), be); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity be = blockEntities.remove(key(pos)); if (be != null) be.setRemoved(); }
    public Iterable<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = stored(BlockPos.asLong(x, y, z), y);
            if (s != null && type.isOpaque().test(s)) return y + 1;
        }
        return getMinBuildHeight();
    }
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Light does not spread: sky light is 15 or 0 and block light is only the block's own
        // emission; Minecraft's light engine spreads both, one level less per block.
        if (layer == LightLayer.SKY) return dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        return getBlockState(pos).getLightEmission();
    }
    public boolean noCollision(AABB box) { return noCollision(null, box); }
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1e-7), y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1e-7), z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1e-7);
        // A box over 65536 block cells is reported free unchecked.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 65536) return true;
        // Any block that blocks motion counts as a full cube, and entities and the world border
        // are not checked; Minecraft tests collision shapes, hard-colliding entities and the
        // border.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockState s = stored(BlockPos.asLong(x, y, z), y);
            if (s != null && s.blocksMotion()) return false;
        }
        return true;
    }
    public boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
            if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
        return false;
    }
    /**
     * Always true; Minecraft's is false when another entity that blocks building overlaps this
     * one.
     */
    public boolean isUnobstructed(Entity entity) { return true; }
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) {
        net.minecraft.world.phys.shapes.VoxelShape s = state.getCollisionShape(this, pos, ctx);
        if (s.isEmpty()) return true;
        // Any non-spectator whose box meets the shape's bounds counts; Minecraft counts only
        // entities that block building, tested against the shape itself.
        return getEntities((Entity) null, s.bounds().move(pos.getX(), pos.getY(), pos.getZ()), e -> !e.isSpectator()).isEmpty();
    }
    /** The game's block pick: the blocks the ray crosses in turn, the first it hits named with the face the ray crossed into it by. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo(); Vec3 d = to.subtract(from);
        Direction face = Direction.getNearest(-d.x, -d.y, -d.z), missFace = face;
        if (d.length() < 1e-7) return BlockHitResult.miss(to, face, BlockPos.containing(to));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = d.x > 0 ? 1 : -1, sy = d.y > 0 ? 1 : -1, sz = d.z > 0 ? 1 : -1;
        double tx = d.x == 0 ? Double.MAX_VALUE : (x + (sx > 0 ? 1 : 0) - from.x) / d.x, ty = d.y == 0 ? Double.MAX_VALUE : (y + (sy > 0 ? 1 : 0) - from.y) / d.y,
            tz = d.z == 0 ? Double.MAX_VALUE : (z + (sz > 0 ? 1 : 0) - from.z) / d.z;
        for (double t = 0; t <= 1; ) {
            BlockPos bp = new BlockPos(x, y, z); BlockState s = getBlockState(bp);
            // Blocks count as full cubes and the hit point is where the ray enters the cell;
            // Minecraft clips against the block's and fluid's shapes.
            if (ctx.hitsBlock(s) || ctx.fluid().canPick(s.getFluidState())) return new BlockHitResult(from.add(d.scale(t)), face, bp, false);
            if (tx <= ty && tx <= tz) { t = tx; x += sx; tx += sx / d.x; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; y += sy; ty += sy / d.y; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; z += sz; tz += sz / d.z; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
    }
    /** The chunks the level holds so far. */
    public java.util.Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) { return getChunk(x, z); }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status) { return getChunk(x, z); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    // effects: nothing to draw or hear
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    /** A game event is posted as NeoForge's VanillaGameEvent; the game's own listeners of it (sculk and the like) are not stood in for. */
    @Override public void gameEvent(Holder<net.minecraft.world.level.gameevent.GameEvent> event, Vec3 pos, net.minecraft.world.level.gameevent.GameEvent.Context ctx) { net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.VanillaGameEvent(this, event, pos, ctx)); }
    @Override public void gameEvent(Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos, net.minecraft.world.level.gameevent.GameEvent.Context ctx) { gameEvent(event, Vec3.atCenterOf(pos), ctx); }
    @Override public void gameEvent(Entity entity, Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) { gameEvent(event, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(entity)); }
    @Override public void gameEvent(Entity entity, Holder<net.minecraft.world.level.gameevent.GameEvent> event, Vec3 pos) { gameEvent(event, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(entity)); }
    public void addAlwaysVisibleParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    /**
     * Does nothing; Minecraft's calls neighborChanged on the six neighbours.
     */
    public void updateNeighborsAt(BlockPos pos, net.minecraft.world.level.block.Block block) {}

    // explosions: Start (cancelled: none), then the explosion's own steps (Detonate, entities hurt and pushed, blocks removed)
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { return explode(source, null, null, x, y, z, radius, false, interaction); }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) { return explode(source, null, null, x, y, z, radius, fire, interaction); }
    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calc, Vec3 pos, float radius, boolean fire, ExplosionInteraction interaction) { return explode(source, damage, calc, pos.x, pos.y, pos.z, radius, fire, interaction); }
    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calc, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // BLOCK, MOB and TNT all give DESTROY; Minecraft gives DESTROY_WITH_DECAY for them when
        // their explosion drop decay game rule is on, by default for BLOCK and MOB.
        Explosion.BlockInteraction bi = switch (interaction) { case NONE -> Explosion.BlockInteraction.KEEP; case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK; case MOB -> gameRules.getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP; default -> Explosion.BlockInteraction.DESTROY; };
        Explosion explosion = new Explosion(this, source, damage, calc, x, y, z, radius, fire, bi);
        if (!isClientSide && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, explosion)).isCanceled()) explosion.explode();
        return explosion;
    }
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
