package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.BloodTechniqueClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: blood technique visuals, rendered by
 * {@link BloodTechniqueClient}.
 *
 * <p>Two traffic shapes, one channel class. <b>State sync</b> (kind {@link #STATE})
 * goes to the entity's trackers and itself, carrying the state bits in
 * {@code duration} and the charge count in {@code value}. One-shot <b>effects</b>
 * ride {@code sendToPlayersNear} with per-kind geometry in {@code start}/{@code end}
 * and endpoint entity ids.
 */
public record BloodTechniqueFxPacket(int kind, int casterId, int targetId,
									 Vec3 start, Vec3 end, int duration, float value,
									 long seed) implements CustomPacketPayload {

	// state sync
	/** state bits + charge count of the entity. */
	public static final int STATE = 0;

	// effects
	/** burst effect. */
	public static final int BURST = 1;
	/** disc effect. */
	public static final int DISC = 2;
	/** droplets effect. */
	public static final int DROPLETS = 3;
	/** nova pop effect. */
	public static final int NOVA_POP = 4;
	/** jet effect. */
	public static final int JET = 5;
	/** meteor effect. */
	public static final int METEOR = 6;
	/** impact effect. */
	public static final int IMPACT = 7;
	/** pool effect. */
	public static final int POOL = 8;
	/** shock effect. */
	public static final int SHOCK = 9;
	/** absorb effect. */
	public static final int ABSORB = 10;
	/** converge effect. */
	public static final int CONVERGE = 11;

	// state bits
	public static final int STATE_SCALE = 1;
	/**
	 * Each flag is a distinct bit so several can be OR-ed into duration together. For example,
	 * SCALE | STORED is 5.
	 */
	public static final int STATE_SHELL = 1 << 1;
	public static final int STATE_STORED = 1 << 2;

	/**
	 * This is a radius in blocks for one-shot effects. State sync ignores it and goes to trackers
	 * instead.
	 */
	private static final double RANGE = 160.0;
	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

	public static final Type<BloodTechniqueFxPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "blood_technique_fx"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BloodTechniqueFxPacket> STREAM_CODEC =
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
					buf -> new BloodTechniqueFxPacket(
							buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
							buf.readVec3(), buf.readVec3(), buf.readVarInt(),
							buf.readFloat(), buf.readLong())
			);

	/** Fire-and-forget to everyone near the VFX point. */
	public static void send(ServerLevel level, Vec3 at, BloodTechniqueFxPacket packet) {
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
	}

	/** State bits + charges to the entity's trackers and self (server side only). */
	public static void state(LivingEntity entity, int bits, int charges) {
		// Only a server level has players to send to, so a client-side call does nothing.
		if (!(entity.level() instanceof ServerLevel)) return;
		// targetId -1, the zero vectors and the zero seed are filler for STATE. Charges widen from
		// int to float in value, which stays exact up to 2^24.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
				new BloodTechniqueFxPacket(STATE, entity.getId(), -1,
						Vec3.ZERO, Vec3.ZERO, bits, charges, 0L));
	}

	/** Horizontal right axis for a forward axis; +X when the forward axis is vertical. */
	public static Vec3 discRight(Vec3 forward) {
		// Crossing with straight up always gives a horizontal vector. It shrinks toward zero as
		// forward approaches vertical.
		Vec3 right = forward.cross(UP);
		// This threshold applies to squared length, so a length under 0.01 counts as vertical and
		// falls back to +X.
		if (right.lengthSqr() < 0.0001) return new Vec3(1.0, 0.0, 0.0);
		return right.normalize();
	}

	/**
	 * Disc trajectory over the normalized throw progress (0..1): the disc
	 * travels up to `distance` forward and back along a loop whose sideways
	 * sweep is `width` (side chosen by `sign`), while in the second half the
	 * loop's base eases from `origin` onto `home`.
	 */
	public static Vec3 discPoint(Vec3 origin, Vec3 home, Vec3 forward, int sign,
								 double distance, double width, float progress) {
		float s = Mth.clamp(progress, 0.0F, 1.0F);
		double theta = Mth.TWO_PI * s;
		// back stays 0 for the first half, then climbs from 0 to 1. For example, s = 0.75 gives
		// 0.5, and smoothstep leaves 0.5 unchanged.
		double back = s <= 0.5F ? 0.0 : Mth.clamp((s - 0.5) / 0.5, 0.0, 1.0);
		back = back * back * (3.0 - 2.0 * back); // smoothstep
		Vec3 base = origin.add(home.subtract(origin).scale(back));
		Vec3 fwd = forward.normalize();
		Vec3 right = discRight(fwd);
		// The forward term is 0 at s = 0, reaches distance at s = 0.5 and returns to 0 at s = 1.
		// The side term peaks at s = 0.25 and reverses at 0.75, so the disc ends on base, which by
		// then equals home.
		return base
				.add(fwd.scale(distance * 0.5 * (1.0 - Math.cos(theta))))
				.add(right.scale(sign * width * Math.sin(theta)));
	}

	/**
	 * Seeded golden-spiral points on a sphere for the nova effects, flattened
	 * (more strongly below the center) and placed at 70-100% of the radius.
	 */
	public static Vec3[] novaPoints(Vec3 center, double radius, int count, long seed) {
		// The seed is mixed in, so equal seeds yield identical points on every client.
		RandomSource r = RandomSource.create(seed * 6151L + 29L);
		// A negative count gives an empty array rather than an exception.
		Vec3[] points = new Vec3[Math.max(0, count)];
		// This is the golden angle, about 2.39996 rad, which spreads successive points evenly
		// around the axis.
		double golden = Math.PI * (3.0 - Math.sqrt(5.0));
		for (int i = 0; i < points.length; i++) {
			// Heights are evenly spaced, excluding the poles. For count 4 they are 0.75, 0.25,
			// -0.25 and -0.75.
			double y = 1.0 - 2.0 * (i + 0.5) / points.length;
			double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
			// Up to 0.6 rad of seeded jitter breaks the regular spiral.
			double ang = golden * i + r.nextDouble() * 0.6;
			double dist = radius * (0.7 + 0.3 * r.nextDouble());
			// The upper half keeps 80% of its height and the lower half only 30%. That flattening
			// shortens the direction, so flattened points sit closer to the center than dist.
			Vec3 dir = new Vec3(Math.cos(ang) * ring,
					y >= 0.0 ? y * 0.8 : y * 0.3,
					Math.sin(ang) * ring);
			points[i] = center.add(dir.scale(dist));
		}
		return points;
	}

	public void handle(IPayloadContext ctx) {
		ctx.enqueueWork(() -> BloodTechniqueClient.handle(this));
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
