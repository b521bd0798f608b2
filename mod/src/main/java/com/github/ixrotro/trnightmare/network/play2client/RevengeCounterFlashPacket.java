/*
 * Tells clients to play the revenge counter flash at a world position with a given radius. The
 * payload is just four numbers, and handle queues RevengeCounterClient.trigger on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.RevengeCounterClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server → client: triggers the revenge counter flash at a position. */
public record RevengeCounterFlashPacket(double x, double y, double z, float radius)
		implements CustomPacketPayload {

	public static final Type<RevengeCounterFlashPacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "revenge_counter_flash"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RevengeCounterFlashPacket> STREAM_CODEC =
			StreamCodec.of((buf, p) -> {
				// Three doubles then a float, 28 bytes in all, read back in the same order.
				buf.writeDouble(p.x);
				buf.writeDouble(p.y);
				buf.writeDouble(p.z);
				buf.writeFloat(p.radius);
			}, buf -> new RevengeCounterFlashPacket(
					buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> RevengeCounterClient.trigger(this));
	}

	@NotNull
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
