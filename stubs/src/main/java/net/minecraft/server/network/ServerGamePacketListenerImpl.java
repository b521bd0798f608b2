// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; sent packets are kept, not transmitted.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import java.util.ArrayList;
import java.util.List;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();
    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }
    /**
     * Only stores the packet; the game's listener sends it to the client.
     */
    public void send(Packet<?> packet) { sent.add(packet); }
    public void disconnect(Component reason) { System.out.println(player.getGameProfile().getName() + " was disconnected: " + reason.getString()); }
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }
}
