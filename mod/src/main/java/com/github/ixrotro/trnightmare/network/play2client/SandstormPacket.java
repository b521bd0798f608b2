/*
 * Pushes the sandstorm screen state to a client: whether it is active, a seed and a view distance.
 * Unlike the one-shot effect packets, it carries an on/off flag. handle passes it to
 * SandstormClient.handle on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SandstormClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server → client sandstorm screen state. */
public record SandstormPacket(boolean active, long seed, float viewDistance) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<SandstormPacket> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "sandstorm"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SandstormPacket> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> {
				// The reader takes the boolean, long and float in exactly this order, so any added
				// field must be appended on both sides.
				buf.writeBoolean(p.active);
				buf.writeLong(p.seed);
				buf.writeFloat(p.viewDistance);
			},
			buf -> new SandstormPacket(buf.readBoolean(), buf.readLong(), buf.readFloat())
	);

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> SandstormClient.handle(this));
	}

	@NotNull
	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
