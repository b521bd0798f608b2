// Stand-in for Minecraft's ClientboundSetTitleTextPacket: the title screen's title (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(net.minecraft.network.chat.Component text) implements Packet<ClientGamePacketListener> {}
