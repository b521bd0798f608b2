// Stand-in for NeoForge's ServerChatEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;
    private final String username;
    private final String rawText;
    private Component message;
    public ServerChatEvent(ServerPlayer player, String rawText, Component message) { this.player = player; this.username = player.getGameProfile().getName(); this.rawText = rawText; this.message = message; }
    public ServerPlayer getPlayer() { return player; }
    public String getUsername() { return username; }
    public String getRawText() { return rawText; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
}
