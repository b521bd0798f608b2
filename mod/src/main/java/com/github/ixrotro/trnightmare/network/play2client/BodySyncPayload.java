/*
 * Delivers one entity's packed body state from server to client, where it is passed by entity id
 * to the client body state on the main thread. Only the id and one packed int travel; unpacking
 * happens entirely on the receiving side.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.BodyClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: one entity's packed body state, handed to
 * {@link BodyClientState}.
 */
public record BodySyncPayload(int entityId, int packed) implements CustomPacketPayload {

	public static final Type<BodySyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "body_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BodySyncPayload> STREAM_CODEC = StreamCodec.of(
			(buf, pkt) -> {
				buf.writeVarInt(pkt.entityId());
				// As a VarInt, small non-negative values take one or two bytes, while a packed
				// value with the top bit set always takes five.
				buf.writeVarInt(pkt.packed());
			},
			buf -> new BodySyncPayload(buf.readVarInt(), buf.readVarInt())
	);

	public void handle(IPayloadContext ctx) {
		// The raw id and packed int are passed on, so resolving the entity and decoding the bits
		// stay with the receiver.
		ctx.enqueueWork(() -> BodyClientState.onSync(entityId, packed));
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
