// Stand-in for Minecraft's ClientboundAnimatePacket: the swing/hurt animation of an entity (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundAnimatePacket(int id, int action) implements Packet<ClientGamePacketListener> {
    public ClientboundAnimatePacket(net.minecraft.world.entity.Entity e, int action) { this(e.getId(), action); }
}
