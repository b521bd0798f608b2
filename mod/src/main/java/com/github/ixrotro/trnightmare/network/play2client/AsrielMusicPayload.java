/*
 * Sends a source entity id and a play flag to the client. STREAM_CODEC encodes them, and handle
 * passes both values to AsrielMusicClient.onMusic through enqueueWork.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.AsrielMusicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record AsrielMusicPayload(int sourceId, boolean play) implements CustomPacketPayload {
	public static final Type<AsrielMusicPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_music"));

	public static final StreamCodec<RegistryFriendlyByteBuf, AsrielMusicPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> {
						buf.writeVarInt(pkt.sourceId());
						// The reader must take the varint first and then the boolean, which is a
						// single byte.
						buf.writeBoolean(pkt.play());
					},
					buf -> new AsrielMusicPayload(buf.readVarInt(), buf.readBoolean()));

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> AsrielMusicClient.onMusic(sourceId, play));
	}
}
