// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's data (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBlockEntityDataPacket(net.minecraft.core.BlockPos pos, net.minecraft.nbt.CompoundTag tag) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(net.minecraft.world.level.block.entity.BlockEntity be) { return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getUpdateTag(be.getLevel() == null ? net.minecraft.core.RegistryAccess.EMPTY : be.getLevel().registryAccess())); }
}
