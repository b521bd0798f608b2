// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: players joining the tab list (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(java.util.List<net.minecraft.server.level.ServerPlayer> entries) implements Packet<ClientGamePacketListener> {
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(java.util.Collection<net.minecraft.server.level.ServerPlayer> players) { return new ClientboundPlayerInfoUpdatePacket(java.util.List.copyOf(players)); }
}
