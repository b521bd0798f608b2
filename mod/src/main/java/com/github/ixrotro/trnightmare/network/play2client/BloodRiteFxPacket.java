package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.BloodRiteClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: a blood rite visual, rendered by
 * {@link BloodRiteClient}, animated client-side from the caster/target ids
 * and the {@code start}/{@code end} points.
 */
public record BloodRiteFxPacket(int kind, int casterId, int targetId,
								Vec3 start, Vec3 end, int duration, float value,
								long seed) implements CustomPacketPayload {

	/** Thorns effect. */
	public static final int THORNS = 0;
	/** Puppet strand caster -> target. */
	public static final int PUPPET = 1;
	/** Puppet effect ends. */
	public static final int PUPPET_END = 2;
	/** Pact between caster and target. */
	public static final int PACT = 3;
	/** Pact effect ends. */
	public static final int PACT_END = 4;
	/** Crown between caster and recipient. */
	public static final int CROWN = 5;
	/** Orb effect. */
	public static final int ORB = 7;
	/** Mark effect on a target. */
	public static final int MARK = 9;
	/** Crown effect ends. */
	public static final int CROWN_END = 6;
	/** Orb effect ends. */
	public static final int ORB_END = 8;
	/** Mark effect ends. */
	public static final int MARK_END = 10;

	/**
	 * This is a radius in blocks around the point passed to send. Players farther away never
	 * receive the visual.
	 */
	private static final double RANGE = 160.0;

	public static final Type<BloodRiteFxPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "blood_rite_fx"));

	/**
	 * The reader must mirror this write order exactly. Kind constants are raw wire numbers that do
	 * not follow declaration order (CROWN_END is 6, ORB is 7), so a new kind must take an unused
	 * number.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BloodRiteFxPacket> STREAM_CODEC =
			StreamCodec.of(
					(buf, p) -> {
						buf.writeVarInt(p.kind);
						buf.writeVarInt(p.casterId);
						buf.writeVarInt(p.targetId);
						buf.writeVec3(p.start);
						buf.writeVec3(p.end);
						buf.writeVarInt(p.duration);
						buf.writeFloat(p.value);
						buf.writeLong(p.seed);
					},
					buf -> new BloodRiteFxPacket(
							buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
							buf.readVec3(), buf.readVec3(), buf.readVarInt(),
							buf.readFloat(), buf.readLong())
			);

	/** Fire-and-forget to everyone near the VFX point. */
	public static void send(ServerLevel level, Vec3 at, BloodRiteFxPacket packet) {
		// A null excluded player skips nobody, so the caster also gets the packet when within
		// range.
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
	}

	/** Direct to one player. */
	public static void sendTo(ServerPlayer player, BloodRiteFxPacket packet) {
		// This reaches only this player, whatever the distance, unlike send.
		PacketDistributor.sendToPlayer(player, packet);
	}

	/**
	 * Queued onto the main thread because client state must not be touched from the network
	 * thread.
	 */
	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> BloodRiteClient.handle(this));
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
