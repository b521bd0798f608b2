/*
 * Carries one blueprint preview from server to client and hands the whole record to the client
 * placement code on the main thread. The codec writes fields in a fixed order that the decoder
 * reads back in the same order, so the two lambdas must change together.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.BlueprintPlacementClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: the blueprint placement preview, handed to
 * {@link BlueprintPlacementClient}; carries the blueprint's id, name,
 * grid size, vertical offset and the encoded {@code cells}/{@code colors}.
 */
public record BlueprintPreviewPayload(String blueprintId, String name, int sizeX, int sizeY, int sizeZ,
									  int yOffset, int[] cells, int[] colors) implements CustomPacketPayload {

	public static final Type<BlueprintPreviewPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "blueprint_preview"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintPreviewPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> {
						// The 32 and 128 length caps appear on both the write and read side and
						// must stay equal, or a string valid on one side is rejected on the other.
						buf.writeUtf(pkt.blueprintId(), 32);
						buf.writeUtf(pkt.name(), 128);
						buf.writeVarInt(pkt.sizeX());
						buf.writeVarInt(pkt.sizeY());
						buf.writeVarInt(pkt.sizeZ());
						// The sizes use VarInt, but yOffset is a fixed four-byte int so a negative
						// offset costs no more than a positive one; readInt below must stay paired
						// with it.
						buf.writeInt(pkt.yOffset());
						// Each array goes out as a VarInt length followed by VarInt elements;
						// nothing here ties either length to sizeX times sizeY times sizeZ.
						buf.writeVarIntArray(pkt.cells());
						buf.writeVarIntArray(pkt.colors());
					},
					buf -> new BlueprintPreviewPayload(
							buf.readUtf(32),
							buf.readUtf(128),
							buf.readVarInt(),
							buf.readVarInt(),
							buf.readVarInt(),
							buf.readInt(),
							buf.readVarIntArray(),
							buf.readVarIntArray()
					)
			);

	public void handle(IPayloadContext ctx) {
		// The payload object itself is passed on, so the client receives the decoded arrays
		// directly.
		ctx.enqueueWork(() -> BlueprintPlacementClient.select(this));
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
