/*
 * Carries one scorch magic burst from the server to clients: a kind, a world position, a size and
 * a seed. On arrival, handle queues ScorchMagicClient.add on the main thread. The record only
 * defines the wire format; the sender builds it with its own seed and recipients.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ScorchMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server → client one-shot scorch magic visuals.
 *
 * <p>Coordinates are absolute world-space points; each burst carries a seed for the client.
 */
public record ScorchFxPacket(int kind, Vec3 pos, float size, long seed) implements CustomPacketPayload {

	/**
	 * The only kind constant defined; it is sent as a VarInt.
	 */
	public static final int LAVA_GEYSER = 0;

	public static final Type<ScorchFxPacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "scorch_fx"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ScorchFxPacket> STREAM_CODEC =
			StreamCodec.of((buf, p) -> {
				buf.writeVarInt(p.kind);
				// The position goes out as three doubles via writeVec3.
				buf.writeVec3(p.pos);
				buf.writeFloat(p.size);
				buf.writeLong(p.seed);
			}, buf -> new ScorchFxPacket(buf.readVarInt(), buf.readVec3(), buf.readFloat(), buf.readLong()));

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> ScorchMagicClient.add(this));
	}

	@NotNull
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
