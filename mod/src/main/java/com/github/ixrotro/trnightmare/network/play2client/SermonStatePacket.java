/*
 * Sends a Sermon entity's state to clients: its entity id, a mode number, a flying flag, a start
 * value and up to 16 weapon stacks. handle passes the result to SermonClient.receive on the main
 * thread. The codec is written by hand so it can cap the weapon list on both write and read.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SermonClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server → client Sermon state for SermonClient. */
public record SermonStatePacket(int entityId, int mode, boolean flying, long start, List<ItemStack> weapons) implements CustomPacketPayload {

	public static final Type<SermonStatePacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "sermon_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SermonStatePacket> STREAM_CODEC =
			StreamCodec.of((buf, p) -> {
				buf.writeVarInt(p.entityId);
				buf.writeVarInt(p.mode);
				buf.writeBoolean(p.flying);
				buf.writeLong(p.start);
				// The decoder reads at most 16 weapons, so never write more than that
				int count = Math.min(16, p.weapons.size());
				buf.writeVarInt(count);
				// Each stack uses the optional codec, so empty stacks are allowed in the list. For
				// example, 20 weapons give a count of 16, and only the first 16 are written.
				for (int i = 0; i < count; i++) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.weapons.get(i));
			}, buf -> {
				int entityId = buf.readVarInt();
				int mode = buf.readVarInt();
				boolean flying = buf.readBoolean();
				long start = buf.readLong();
				int size = Math.min(16, buf.readVarInt());
				// The decoded list is a new mutable ArrayList, filled in the order the stacks were
				// written.
				List<ItemStack> weapons = new ArrayList<>();
				for (int i = 0; i < size; i++) weapons.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
				return new SermonStatePacket(entityId, mode, flying, start, weapons);
			});

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> SermonClient.receive(this));
	}

	@NotNull
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
