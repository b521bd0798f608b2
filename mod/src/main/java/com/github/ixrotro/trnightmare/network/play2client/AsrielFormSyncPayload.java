/*
 * Syncs an entity's form phase to the client. STREAM_CODEC packs the entity id and phase, and
 * handle forwards both to AsrielClientState.onFormSync through enqueueWork.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.AsrielClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record AsrielFormSyncPayload(int entityId, int phase) implements CustomPacketPayload {
	public static final Type<AsrielFormSyncPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_form_sync"));

	// The phase travels as a single byte.
	public static final StreamCodec<RegistryFriendlyByteBuf, AsrielFormSyncPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> {
						buf.writeVarInt(pkt.entityId());
						// writeByte keeps only the low 8 bits and readByte sign-extends them, so
						// only phases from -128 to 127 survive the trip. For example, 200 arrives
						// as -56.
						buf.writeByte(pkt.phase());
					},
					buf -> new AsrielFormSyncPayload(buf.readVarInt(), buf.readByte()));

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> AsrielClientState.onFormSync(entityId, phase));
	}
}
