// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: players leaving the tab list (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(java.util.List<java.util.UUID> profileIds) implements Packet<ClientGamePacketListener> {}
