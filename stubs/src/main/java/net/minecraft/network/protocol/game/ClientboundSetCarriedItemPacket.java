// Stand-in for Minecraft's ClientboundSetCarriedItemPacket: the selected hotbar slot (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int slot) implements Packet<ClientGamePacketListener> {}
