// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity's motion (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityMotionPacket(int id, net.minecraft.world.phys.Vec3 motion) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(net.minecraft.world.entity.Entity e) { this(e.getId(), e.getDeltaMovement()); }
}
