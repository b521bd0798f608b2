/*
 * Sends a short Satanael visual cue from the server: a kind, an entity id and a duration. The
 * static send builds the packet from the entity and delivers it to every player tracking that
 * entity. When the entity is itself a server player, that player receives it too. handle then
 * queues SatanaelClient.handle on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SatanaelClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server → tracking-client visual cue for Satanael effects, sent to players tracking the entity
 * and to the entity itself.
 */
public record SatanaelFxPacket(int kind, int entityId, int duration) implements CustomPacketPayload {

	/**
	 * Cue kinds carried in the kind field as a VarInt; send passes one through unchanged.
	 */
	public static final int STAMPEDE = 0;
	public static final int TAKEOVER_START = 1;
	public static final int TAKEOVER_END = 2;

	public static final CustomPacketPayload.Type<SatanaelFxPacket> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "satanael_fx"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SatanaelFxPacket> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> {
				buf.writeVarInt(p.kind);
				buf.writeVarInt(p.entityId);
				buf.writeVarInt(p.duration);
			},
			buf -> new SatanaelFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
	);

	public static void send(LivingEntity entity, int kind, int duration) {
		// On the client this returns at once, since only the server can send to tracking players.
		if (entity.level().isClientSide()) return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
				new SatanaelFxPacket(kind, entity.getId(), duration));
	}

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> SatanaelClient.handle(this));
	}

	@NotNull
	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
