// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelResource;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final UserBanList bans = new UserBanList();
    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
    /** Logs a player in (the host's part): its saved data is read back, the level keeps the entity and the player is sent the data packs' data. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addFreshEntity(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, player));
    }
    /** After a data pack reload every player is sent the new data (NeoForge's OnDatapackSyncEvent with no player). */
    public void reloadResources() { net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, null)); }
    /** Logs a player out: its data is saved, then it leaves the list and the level. */
    public void remove(ServerPlayer player) { save(player); players.remove(player); player.serverLevel().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER); }
    private Path dataFile(ServerPlayer player) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat"); }
    private Path statsFile(ServerPlayer player) { return server.getWorldPath(LevelResource.ROOT).resolve("stats").resolve(player.getStringUUID() + ".json"); }
    /** Reads the player's saved data (world/playerdata/UUID.dat) and stats (world/stats/UUID.json), if it has any. */
    private void load(ServerPlayer player) {
        Path file = dataFile(player);
        try {
            player.getStats().load(statsFile(player));
            if (!Files.exists(file)) return;
            player.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    protected void save(ServerPlayer player) {
        Path file = dataFile(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
            player.getStats().save(statsFile(player));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }
    public ServerPlayer getPlayer(UUID id) { for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p; return null; }
    public UserBanList getBans() { return bans; }
    public boolean isOp(com.mojang.authlib.GameProfile p) { return true; }
    public void broadcastSystemMessage(Component message, boolean overlay) { System.out.println(message.getString()); }
}
