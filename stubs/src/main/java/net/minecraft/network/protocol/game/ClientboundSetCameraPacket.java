// Stand-in for Minecraft's ClientboundSetCameraPacket: the entity the client views from (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetCameraPacket(int cameraId) implements Packet<ClientGamePacketListener> {
    public ClientboundSetCameraPacket(net.minecraft.world.entity.Entity e) { this(e.getId()); }
}
