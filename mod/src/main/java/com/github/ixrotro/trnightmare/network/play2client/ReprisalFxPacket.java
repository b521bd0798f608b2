/*
 * Carries one reprisal visual effect from the server to nearby clients. The record is flat: two
 * world points, a size, a lifetime and a random seed. The static send builds the packet on the
 * server, draws the seed from the level's random source, and broadcasts it to every player within
 * RANGE of the start point. On arrival, handle passes it to ReprisalClient on the main thread. The
 * kind field holds one of the integer constants below, and a() and b() rebuild the two points as
 * vectors.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ReprisalClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server → client one-shot visual effects for the reprisal system.
 *
 * <p>Coordinates are sent as <em>absolute</em> 3D points (not relative to the
 * entity). The packet goes to every player near the start point.
 */
public record ReprisalFxPacket(int entityId, int kind,
                               double ax, double ay, double az,
                               double bx, double by, double bz,
                               float size, int life, long seed) implements CustomPacketPayload {

	/**
	 * Effect kinds carried in the kind field as a VarInt; callers of send pass one of these
	 * through unchanged.
	 */
	public static final int STANCE = 0;
	public static final int END = 1;
	public static final int COUNTER = 2;
	public static final int MARK = 3;
	public static final int ODDS = 4;
	public static final int REVIVE = 5;

	/** Distance around the start point within which players receive the effect. */
        private static final double RANGE = 96.0;

	public static final Type<ReprisalFxPacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("trnightmare", "reprisal_fx"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ReprisalFxPacket> STREAM_CODEC =
			StreamCodec.of(
					(buf, p) -> {
						// The buffer has no field tags, so this write order must match the
						// reader's argument order exactly; reordering one write would shift every
						// later value.
						buf.writeVarInt(p.entityId);
						buf.writeVarInt(p.kind);
						buf.writeDouble(p.ax);
						buf.writeDouble(p.ay);
						buf.writeDouble(p.az);
						buf.writeDouble(p.bx);
						buf.writeDouble(p.by);
						buf.writeDouble(p.bz);
						buf.writeFloat(p.size);
						buf.writeVarInt(p.life);
						buf.writeLong(p.seed);
					},
					buf -> new ReprisalFxPacket(
							buf.readVarInt(), buf.readVarInt(),
                                                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                                        buf.readFloat(), buf.readVarInt(), buf.readLong()));

	/** Sends one effect to clients near the start point. */
        public static void send(LivingEntity entity, int kind, Vec3 start, Vec3 end, float size, int life) {
            // On a client level the call does nothing, so only the server side broadcasts.
            if (!(entity.level() instanceof ServerLevel level)) {
                return;
            }
            // The null excluded player means no one in range is skipped. One seed is drawn per
            // call and shared by every recipient of that packet.
            PacketDistributor.sendToPlayersNear(level, null,
                            start.x, start.y, start.z, RANGE,
                            new ReprisalFxPacket(entity.getId(), kind,
                                            start.x, start.y, start.z,
                                            end.x, end.y, end.z,
                                            size, life, level.getRandom().nextLong()));
	}

	/**
	 * Builds a fresh vector from the flattened start coordinates on every call; b() does the same
	 * for the end point.
	 */
	public Vec3 a() {
		return new Vec3(ax, ay, az);
	}

	public Vec3 b() {
		return new Vec3(bx, by, bz);
	}

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> ReprisalClient.handle(this));
	}

	@NotNull
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
