package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.BubbleMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: Bubble Magic visuals, rendered by {@link
 * BubbleMagicClient}. {@code kind} names the effect; {@code start}/{@code end}
 * carry its geometry, {@code duration}, {@code value} and {@code extra} its
 * per-kind parameters.
 */
public record BubbleMagicFxPacket(int kind, int casterId, int targetId,
								  Vec3 start, Vec3 end, int duration, float value, float extra,
								  long seed) implements CustomPacketPayload {

	/** Bubble Shot. */
	public static final int SHOT = 0;
	/** Bubble Shot pops. */
	public static final int SHOT_POP = 1;
	/** Bubble Spray. */
	public static final int SPRAY = 2;
	/** Bubble Cling. */
	public static final int CLING = 3;
	/** Bubble Cling pops. */
	public static final int CLING_POP = 4;
	/** Bubble Cling cleared. */
	public static final int CLING_CLEAR = 5;
	/** Bubble Prison. */
	public static final int PRISON = 6;
	/** Bubble Prison hit. */
	public static final int PRISON_HIT = 7;
	/** Bubble Prison pops. */
	public static final int PRISON_POP = 8;
	/** Bubble Shield. */
	public static final int SHIELD = 9;
	/** Bubble Shield deflects. */
	public static final int SHIELD_DEFLECT = 10;
	/** Bubble Shield pops. */
	public static final int SHIELD_POP = 11;
	/** Bubble Shield hit. */
	public static final int SHIELD_HIT = 12;
	/** Bubble Foam. */
	public static final int FOAM = 13;
	/** Bubble Abyss. */
	public static final int ABYSS = 14;
	/** Bubble Abyss implodes. */
	public static final int ABYSS_IMPLODE = 15;

	/**
	 * This is a radius in blocks, wider than the 160 used by the blood packets, so bubble visuals
	 * reach farther viewers.
	 */
	private static final double RANGE = 192.0;

	public static final Type<BubbleMagicFxPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "bubble_magic_fx"));

	/**
	 * extra sits between value and seed. Reader and writer must keep that position, or seed and
	 * everything after it decode wrongly.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BubbleMagicFxPacket> STREAM_CODEC =
			StreamCodec.of(
					(buf, p) -> {
						// The kind constant's number is the wire value, so reusing a number makes
						// receivers show a different effect.
						buf.writeVarInt(p.kind);
						buf.writeVarInt(p.casterId);
						buf.writeVarInt(p.targetId);
						buf.writeVec3(p.start);
						buf.writeVec3(p.end);
						buf.writeVarInt(p.duration);
						buf.writeFloat(p.value);
						buf.writeFloat(p.extra);
						buf.writeLong(p.seed);
					},
					buf -> new BubbleMagicFxPacket(
							buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
							buf.readVec3(), buf.readVec3(), buf.readVarInt(),
							buf.readFloat(), buf.readFloat(), buf.readLong())
			);

	/** Fire-and-forget to everyone near the VFX point. */
	public static void send(ServerLevel level, Vec3 at, BubbleMagicFxPacket packet) {
		// A null excluded player skips nobody, so the caster also receives the visual when inside
		// the radius.
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
	}

	/**
	 * Client effect state is touched only on the main thread, hence the queued work.
	 */
	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> BubbleMagicClient.handle(this));
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
