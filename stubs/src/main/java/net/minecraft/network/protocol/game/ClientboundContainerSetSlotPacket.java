// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one menu slot's item (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, net.minecraft.world.item.ItemStack item) implements Packet<ClientGamePacketListener> {}
