// Stand-in for NeoForge's ClientPlayerNetworkEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /**
     * Stored with no getter; NeoForge exposes it through getMultiPlayerGameMode.
     */
    private final net.minecraft.client.multiplayer.MultiPlayerGameMode multiPlayerController;
    private final LocalPlayer player;
    private final net.minecraft.network.Connection connection;
    public ClientPlayerNetworkEvent(net.minecraft.client.multiplayer.MultiPlayerGameMode multiPlayerController, LocalPlayer player, net.minecraft.network.Connection connection) { this.multiPlayerController = multiPlayerController; this.player = player; this.connection = connection; }
    public LocalPlayer getPlayer() { return player; }
    public net.minecraft.network.Connection getConnection() { return connection; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(net.minecraft.client.multiplayer.MultiPlayerGameMode multiPlayerController, LocalPlayer player, net.minecraft.network.Connection connection) { super(multiPlayerController, player, connection); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(net.minecraft.client.multiplayer.MultiPlayerGameMode multiPlayerController, LocalPlayer player, net.minecraft.network.Connection connection) { super(multiPlayerController, player, connection); }
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        private final LocalPlayer oldPlayer;
        private final LocalPlayer newPlayer;
        /**
         * Both players are stored but have no getters; NeoForge offers getOldPlayer and
         * getNewPlayer.
         */
        public Clone(net.minecraft.client.multiplayer.MultiPlayerGameMode pc, LocalPlayer oldPlayer, LocalPlayer newPlayer, net.minecraft.network.Connection connection) { super(pc, newPlayer, connection); this.oldPlayer = oldPlayer; this.newPlayer = newPlayer; }
    }
}
