// Stand-in for NeoForge's OnDatapackSyncEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final net.minecraft.server.players.PlayerList playerList;
    private final ServerPlayer player;
    public OnDatapackSyncEvent(net.minecraft.server.players.PlayerList playerList, ServerPlayer player) { this.playerList = playerList; this.player = player; }
    public net.minecraft.server.players.PlayerList getPlayerList() { return playerList; }
    public ServerPlayer getPlayer() { return player; }
}
