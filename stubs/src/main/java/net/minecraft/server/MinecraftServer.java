// Stand-in for Minecraft's MinecraftServer: levels, players, commands, a task queue and the tick counter; the host drives tick().
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RandomSource random = RandomSource.create();
    private final Path serverDirectory;
    private final Thread serverThread = Thread.currentThread();
    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData() {
        @Override public net.minecraft.world.level.storage.ServerLevelData overworldData() { return (net.minecraft.world.level.storage.ServerLevelData) overworld().getLevelData(); }
        @Override public String getLevelName() { return "world"; }
    };
    private int tickCount;
    /** What level.dat held at start (the game rules, the overworld's game time and day time); empty in a fresh world. */
    private net.minecraft.nbt.CompoundTag levelDatData = new net.minecraft.nbt.CompoundTag();
    private boolean running = true;

    // What the server makes its levels with (the mod reads these by type to make levels at run time).
    private final net.minecraft.server.level.progress.ChunkProgressListenerFactory progressListenerFactory = radius -> new net.minecraft.server.level.progress.ChunkProgressListener() {};
    private final Executor executor = Runnable::run;
    private final net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storageSource;

    /** A server over the run folder, with the data of its packs. */
    public MinecraftServer(Path serverDirectory, net.minecraft.server.packs.resources.ResourceManager resources) {
        this.serverDirectory = serverDirectory;
        this.resourceManager = resources;
        this.storageSource = new net.minecraft.world.level.storage.LevelStorageSource(serverDirectory).new LevelStorageAccess(serverDirectory.resolve("world"), "world");
        Path levelDat = serverDirectory.resolve("world/level.dat");
        if (java.nio.file.Files.exists(levelDat)) try {
            levelDatData = net.minecraft.nbt.NbtIo.readCompressed(levelDat, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).getCompound("Data");
            gameRules.loadFromTag(levelDatData.getCompound("GameRules"));
        } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    /** Makes a level for every dimension of the registry the server has no level for yet, as the game does at start. */
    public void createLevels() {
        for (Map.Entry<ResourceKey<net.minecraft.world.level.dimension.LevelStem>, net.minecraft.world.level.dimension.LevelStem> stem
                : registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.LEVEL_STEM).entrySet()) {
            ResourceKey<Level> key = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, stem.getKey().location());
            if (levels.containsKey(key)) continue;
            addLevel(new ServerLevel(this, executor, storageSource, new net.minecraft.world.level.storage.DerivedLevelData(worldData, worldData.overworldData()),
                    key, stem.getValue(), progressListenerFactory.create(getGameRules().getInt(net.minecraft.world.level.GameRules.RULE_SPAWN_CHUNK_RADIUS)),
                    worldData.isDebugWorld(), overworld().getSeed(), List.of(), false, overworld().getRandomSequences()));
        }
    }

    /** One server tick: queued tasks due by now run, then every level ticks between NeoForge's LevelTickEvent.Pre and Post. */
    public void tickServer() {
        // No ServerTickEvent is posted in this tick, unlike NeoForge's server, which posts
        // ServerTickEvent.Pre and Post around it.
        tickCount++;
        runAllTasks();
        for (ServerLevel l : new ArrayList<>(levels.values())) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(() -> true, l));
            l.tick(() -> true);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(() -> true, l));
        }
    }
    /** Runs the queued tasks due by now (a client's packets among them), as the server does between its ticks too. */
    public void runAllTasks() {
        int n = tasks.size();
        for (int i = 0; i < n; i++) {
            Runnable r = tasks.poll();
            if (r == null) break;
            // A TickTask whose tick is still ahead goes back on the queue, so it runs only once
            // that tick is reached; the game also runs such a task early when the current tick has
            // time to spare.
            if (r instanceof TickTask t && t.getTick() > tickCount) tasks.add(r); else r.run();
        }
    }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public boolean isReady() { return running && !levels.isEmpty(); }
    /**
     * The argument is ignored and nothing stops here; the game stops its server thread and, when
     * asked, waits for it to end.
     */
    public void halt(boolean wait) { running = false; }
    /** Writes every level's saved data to its folder under the world folder, and the game rules and the time to level.dat there. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        // The three flags are ignored, and no chunks are written; only each level's saved data and
        // the three level.dat entries below are saved.
        for (ServerLevel l : levels.values()) l.getDataStorage().save();
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag(), root = new net.minecraft.nbt.CompoundTag();
        data.put("GameRules", gameRules.createTag());
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        root.put("Data", data);
        try { net.minecraft.nbt.NbtIo.writeCompressed(root, serverDirectory.resolve("world/level.dat")); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        return true;
    }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /**
     * This always queues the task, even on the server thread, where the game's server runs it at
     * once.
     */
    @Override public void execute(Runnable r) { tasks.add(r); }
    public void tell(TickTask t) { tasks.add(t); }
    public CompletableFuture<Void> submit(Runnable r) { CompletableFuture<Void> f = new CompletableFuture<>(); tasks.add(() -> { r.run(); f.complete(null); }); return f; }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() { return levels; }
    /** Adds a level to the server (the host's part); the overworld takes the time level.dat kept. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        if (level.dimension() == Level.OVERWORLD) { level.getLevelData().setGameTime(levelDatData.getLong("Time")); level.setDayTime(levelDatData.getLong("DayTime")); }
    }
    public net.minecraft.world.level.GameRules getGameRules() { return gameRules; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    public net.minecraft.world.level.storage.WorldData getWorldData() { return worldData; }
    public void markWorldsDirty() {}
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    /**
     * With no overworld this falls back to the first level added, and throws when there are no
     * levels, whereas the game gives null.
     */
    public ServerLevel overworld() { ServerLevel l = levels.get(Level.OVERWORLD); return l != null ? l : levels.values().iterator().next(); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public String[] getPlayerNames() { return playerList.getPlayerNamesArray(); }
    public Commands getCommands() { return commands; }
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RegistryAccess.Frozen registryAccess() { return REGISTRIES; }
    private static final RegistryAccess.Frozen REGISTRIES = new RegistryAccess.Frozen() {};
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource r) { return serverDirectory.resolve("world").resolve(r.getId()); }
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() { return structureManager; }
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager;
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }
    /** The data packs' recipes fill the recipe manager, then every reload listener the mods add (NeoForge's
     *  AddReloadListenerEvent) reads the server's data packs; then, the tags loaded with them, TagsUpdatedEvent fires. */
    public void loadResources() {
        recipeManager.apply(net.minecraft.resources.RegistryDataLoader.read(resourceManager, "recipe"));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.AddReloadListenerEvent(
                new ReloadableServerResources(recipeManager), registryAccess())).getListeners().forEach(listener -> listener.reload(resourceManager));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.TagsUpdatedEvent(registryAccess(), net.neoforged.neoforge.event.TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
    }
    /** The /reload command: the data packs load again and the players are sent the new data. */
    public void reloadResources() {
        loadResources();
        playerList.reloadResources();
    }
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public boolean isSingleplayer() { return false; }
    public boolean isDedicatedServer() { return true; }
    public boolean isHardcore() { return worldData.isHardcore(); }
    public int getSpawnProtectionRadius() { return 0; }
    /**
     * This goes to standard output, where the game's server writes the message to its log.
     */
    public void sendSystemMessage(Component c) { System.out.println(c.getString()); }
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel l = levels.isEmpty() ? null : overworld();
        // The position is always the origin here; the game uses the overworld's spawn point.
        return new CommandSourceStack(Vec3.ZERO, Vec2.ZERO, l, 4, "Server", Component.literal("Server"), this, null);
    }
    public ServerPlayer getPlayerByUUID(UUID id) { return playerList.getPlayer(id); }
}
