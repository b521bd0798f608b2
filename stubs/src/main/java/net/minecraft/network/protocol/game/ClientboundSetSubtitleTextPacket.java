// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: the title screen's subtitle (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(net.minecraft.network.chat.Component text) implements Packet<ClientGamePacketListener> {}
