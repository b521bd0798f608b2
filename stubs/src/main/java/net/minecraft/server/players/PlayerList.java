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
    /**
     * The game's respawn (the death screen's button): the dead player leaves its level and the list, and a new player for the
     * same profile and entity id takes its place at its respawn point (else the level spawn), restored from it (restoreFrom);
     * PlayerEvent.Clone goes from the dead player to the new one, then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        int index = Math.max(0, players.indexOf(old));
        players.remove(old);
        old.serverLevel().removePlayerImmediately(old, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        if (!old.isRemoved()) old.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        net.minecraft.world.level.portal.DimensionTransition to = old.findRespawnPositionAndUseSpawnBlock(false, net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        ServerPlayer fresh = new ServerPlayer(server, to.newLevel(), old.getGameProfile(), net.minecraft.server.level.ClientInformation.createDefault());
        fresh.setId(old.getId());
        fresh.restoreFrom(old);
        fresh.moveTo(to.pos().x, to.pos().y, to.pos().z, to.yRot(), to.xRot());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(fresh, old, true));
        to.newLevel().addFreshEntity(fresh);
        players.add(index, fresh);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }
    public List<ServerPlayer> getPlayers() { return players; }
    /** The game's chat: the line, decorated with the sender's display name as its chat type says, is shown to every player
     *  (the players' clients share this console, so it prints once, as the server logs it). */
    public void broadcastChatMessage(net.minecraft.network.chat.PlayerChatMessage message, ServerPlayer sender, net.minecraft.network.chat.ChatType.Bound bound) {
        System.out.println(Component.translatable("chat.type.text", bound.name(), message.decoratedContent()).getString());
    }
    public int getPlayerCount() { return players.size(); }
    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }
    public ServerPlayer getPlayer(UUID id) { for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p; return null; }
    public UserBanList getBans() { return bans; }
    public boolean isOp(com.mojang.authlib.GameProfile p) { return true; }
    public void broadcastSystemMessage(Component message, boolean overlay) { System.out.println(message.getString()); }
}
