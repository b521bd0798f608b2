// Stand-in for Minecraft's MinecraftServer: levels, players, commands, a task queue and the tick counter; the host drives tick().
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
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
    private boolean running = true;

    public MinecraftServer(Path serverDirectory) { this.serverDirectory = serverDirectory; }

    /** One server tick: queued tasks due by now run, then every level ticks. */
    public void tickServer() {
        tickCount++;
        int n = tasks.size();
        for (int i = 0; i < n; i++) {
            Runnable r = tasks.poll();
            if (r == null) break;
            if (r instanceof TickTask t && t.getTick() > tickCount) tasks.add(r); else r.run();
        }
        for (ServerLevel l : new ArrayList<>(levels.values())) l.tick(() -> true);
    }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public boolean isReady() { return running && !levels.isEmpty(); }
    public void halt(boolean wait) { running = false; }
    /** Writes every level's saved data to its folder under the world folder. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel l : levels.values()) l.getDataStorage().save();
        return true;
    }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    @Override public void execute(Runnable r) { tasks.add(r); }
    public void tell(TickTask t) { tasks.add(t); }
    public CompletableFuture<Void> submit(Runnable r) { CompletableFuture<Void> f = new CompletableFuture<>(); tasks.add(() -> { r.run(); f.complete(null); }); return f; }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() { return levels; }
    /** Adds a level to the server (the host's part). */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public net.minecraft.world.level.GameRules getGameRules() { return gameRules; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    public net.minecraft.world.level.storage.WorldData getWorldData() { return worldData; }
    public void markWorldsDirty() {}
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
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
    private net.minecraft.server.packs.resources.ResourceManager resourceManager = net.minecraft.server.packs.resources.ResourceManager.Empty.INSTANCE;
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public boolean isSingleplayer() { return false; }
    public boolean isDedicatedServer() { return true; }
    public boolean isHardcore() { return worldData.isHardcore(); }
    public int getSpawnProtectionRadius() { return 0; }
    public void sendSystemMessage(Component c) { System.out.println(c.getString()); }
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel l = levels.isEmpty() ? null : overworld();
        return new CommandSourceStack(Vec3.ZERO, Vec2.ZERO, l, 4, "Server", Component.literal("Server"), this, null);
    }
    public ServerPlayer getPlayerByUUID(UUID id) { return playerList.getPlayer(id); }
}
