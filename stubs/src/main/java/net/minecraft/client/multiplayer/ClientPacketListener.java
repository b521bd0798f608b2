// Stand-in for Minecraft's ClientPacketListener: the tab list (by UUID) and packets sent to the server, kept in a list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    public final List<Packet<?>> sent = new ArrayList<>();
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public void addPlayer(PlayerInfo info) { players.put(info.getProfile().getId(), info); }
    public void send(Packet<?> packet) { sent.add(packet); }
}
