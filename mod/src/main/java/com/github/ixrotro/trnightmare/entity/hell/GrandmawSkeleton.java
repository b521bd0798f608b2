package com.github.ixrotro.trnightmare.entity.hell;

import net.minecraft.world.phys.Vec3;

/**
 * Shared geometry for Grandmaw's serpent body: nine parts laid out behind the head along its
 * heading.
 */
public final class GrandmawSkeleton {
	private GrandmawSkeleton() {}

	public static final int SEGMENTS = 9;
	/** Distance from the head to each part, along the body line. */
	public static final double[] OFFSET = {0.0, 1.9, 3.6, 5.2, 6.8, 8.3, 9.7, 10.9, 12.0};
	/** Box half-height per part, tapering toward the tail. */
	public static final double[] HALF_H = {1.25, 1.5, 1.6, 1.5, 1.3, 1.05, 0.8, 0.56, 0.4};
	/** Box half-width per part, tapering toward the tail. */
	public static final double[] HALF_W = {1.05, 1.25, 1.32, 1.2, 1.0, 0.8, 0.6, 0.42, 0.3};
	/** Body length from the head to the last part. */
	public static final double LENGTH = OFFSET[SEGMENTS - 1];

	/** Unit heading vector from yaw and pitch. */
	public static Vec3 heading(float yRot, float xRot) {
		return Vec3.directionFromRotation(xRot, yRot);
	}

	/**
	 * Part centres trailing the head along its heading, with a sideways wave and a downward bend
	 * that both grow toward the tail.
	 *
	 * @param t wave phase
	 * @param arch downward bend strength
	 * @param sway side wave amplitude
	 * @param scale size scale of the whole body
	 * @return the part centres, head first
	 */
	public static Vec3[] spine(Vec3 head, float yaw, float pitch, double t, double arch, double sway, double scale) {
		Vec3 h = heading(yaw, pitch);
		Vec3 hFlat = new Vec3(h.x, 0, h.z);
		// A straight-up or straight-down heading leaves the flat vector near zero, so +X is used
		// instead of normalizing a zero-length vector.
		Vec3 right = hFlat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-hFlat.z, 0, hFlat.x).normalize();
		Vec3 up = right.cross(h).normalize();
		// Flips up toward +Y whatever the pitch. Because crest is subtracted, the body always
		// bends downward.
		if (up.y < 0) {
			up = up.scale(-1);
		}
		Vec3[] parts = new Vec3[SEGMENTS];
		for (int i = 0; i < SEGMENTS; i++) {
			double s = OFFSET[i] * scale;
			// k runs from 0 at the head to 1 at the tail; for example, part 4 gives 6.8 / 12.0 ≈
			// 0.57.
			double k = OFFSET[i] / LENGTH;
			// The wave amplitude grows from 0.08 at the head to 1.18 at the tail, times sway and
			// scale, and its phase lags by 4.2 rad along the body.
			double w = Math.sin(t - k * 4.2) * (0.08 + 1.1 * k * k) * sway * scale;
			// At the tail with arch 1 and scale 1, crest = 1 * 1 * 6.0 = 6.0.
			double crest = arch * k * k * (LENGTH * 0.5) * scale;
			parts[i] = head.subtract(h.scale(s)).add(right.scale(w)).subtract(up.scale(crest));
		}
		return parts;
	}

	/** Mouth position: ahead of the head along its heading and slightly below it. */
	public static Vec3 mouth(Vec3 head, float yaw, float pitch, double s) {
		return head.add(heading(yaw, pitch).scale(2.6 * s)).subtract(0, 0.35 * s, 0);
	}
}
