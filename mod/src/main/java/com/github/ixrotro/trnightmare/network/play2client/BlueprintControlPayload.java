/*
 * Sends one server-chosen placement action to the client and, on arrival, hands that code to the
 * client placement code on the main thread. The action travels as a single VarInt, so each of the
 * three codes fits in one byte.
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
 * Server -> client: control action for the active blueprint placement
 * session -- confirm, rotate, or cancel -- handed to
 * {@link BlueprintPlacementClient}.
 */
public record BlueprintControlPayload(int action) implements CustomPacketPayload {

	/**
	 * The codec forwards any int unchanged, so a value outside 0 to 2 still reaches the client
	 * handler as is.
	 */
	public static final int CONFIRM = 0;
	public static final int ROTATE = 1;
	public static final int CANCEL = 2;

	public static final Type<BlueprintControlPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "blueprint_control"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintControlPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> buf.writeVarInt(pkt.action()),
					buf -> new BlueprintControlPayload(buf.readVarInt())
			);

	public void handle(IPayloadContext ctx) {
		// enqueueWork defers the call to the client main thread instead of running it where the
		// payload was received.
		ctx.enqueueWork(() -> BlueprintPlacementClient.control(action));
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
