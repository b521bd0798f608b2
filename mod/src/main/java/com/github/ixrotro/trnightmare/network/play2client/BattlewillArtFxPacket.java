package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.BattlewillArtsClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: a fire-and-forget battlewill-art visual, rendered
 * by {@link BattlewillArtsClient}. {@code kind} names the effect; {@code a},
 * {@code b} and {@code c} carry the per-kind geometry, {@code v0}/{@code v1}/
 * {@code i0} per-kind values; {@code seed} keeps randomness in lockstep
 * across viewers.
 */
public record BattlewillArtFxPacket(int kind, int entityId, Vec3 a, Vec3 b, Vec3 c,
									float v0, float v1, int i0,
									long start, long seed) implements CustomPacketPayload {

	/** Moonless charge-up visual. */
	public static final int MOONLESS_CHARGE = 0;
	/** Moonless slash visual. */
	public static final int MOONLESS_SLASH = 1;
	/** Rising Dragon visual. */
	public static final int RISING_DRAGON = 2;
	/** Thousand Arc visual. */
	public static final int THOUSAND_ARC = 3;
	/** Swallow blade visual. */
	public static final int SWALLOW_BLADE = 4;
	/** Swallow catch visual over the pursued target. */
	public static final int SWALLOW_CATCH = 5;
	/** Sky Platform visual. */
	public static final int SKY_PLATFORM = 6;
	/** Presence visual over the caster. */
	public static final int PRESENCE = 7;
	/** Style burst visual. */
	public static final int STYLE_BURST = 8;

	/**
	 * Both sides must register this same id; a client and server with different paths cannot
	 * exchange the packet.
	 */
	public static final Type<BattlewillArtFxPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "battlewill_art_fx"));

	/**
	 * Writer and reader must list the fields in the same order. Moving one call on only one side
	 * shifts every later field and corrupts the whole packet.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BattlewillArtFxPacket> STREAM_CODEC =
			StreamCodec.of(
					(buf, p) -> {
						// Each kind constant's number is what goes on the wire. Renumbering one
						// makes receivers render a different effect.
						buf.writeVarInt(p.kind);
						buf.writeVarInt(p.entityId);
						buf.writeVec3(p.a);
						buf.writeVec3(p.b);
						buf.writeVec3(p.c);
						buf.writeFloat(p.v0);
						buf.writeFloat(p.v1);
						buf.writeVarInt(p.i0);
						buf.writeLong(p.start);
						buf.writeLong(p.seed);
					},
					buf -> new BattlewillArtFxPacket(
							buf.readVarInt(), buf.readVarInt(),
							buf.readVec3(), buf.readVec3(), buf.readVec3(),
							buf.readFloat(), buf.readFloat(), buf.readVarInt(),
							buf.readLong(), buf.readLong())
			);

	/**
	 * The payload handler does not run on the client main thread. The render-state change is
	 * therefore queued onto the main thread instead of being applied here.
	 */
	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> BattlewillArtsClient.add(this));
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
