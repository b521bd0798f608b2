package com.github.ixrotro.trnightmare.client.radial;

import net.minecraft.util.Mth;

/**
 * One annulus in the radial's layout, shared by the inner ring and the fan.
 *
 * <p>A {@link #full() full} ring covers the whole circle, laid out from the top clockwise.
 * A fan ring covers only its span: outside it {@link #pick} returns {@code -1}.
 */
public record RadialRing(int inner, int outer, float center, float span, int count) {

	/** The full-circle layout, starting at the top. */
	public static RadialRing full(int inner, int outer, int count) {
		// The count is at least 1 so step() never divides by zero. With screen y pointing down,
		// -90 is the top and angles run clockwise.
		return new RadialRing(inner, outer, -90.0F, 360.0F, Math.max(1, count));
	}

	/** A fan sub-ring: {@code step} degrees per child, fanned around {@code center}. */
	public static RadialRing fan(int inner, int outer, float center, int count, float step) {
		int n = Math.max(1, count);
		// For example, 5 children at 24 degrees span 120. Spans of 359.9 or more count as full.
		float span = Math.min(360.0F, n * step);
		return new RadialRing(inner, outer, center, span, n);
	}

	public boolean full() {
		return this.span >= 359.9F;
	}

	public float step() {
		return this.span / this.count;
	}

	/** Angle of {@code index}'s sector centre, on the ring's shared layout. */
	public float angle(int index) {
		if (this.full()) {
			return this.center + index * this.step();
		}
		// In a fan, index 0 is centred half a step in from the start. With center 0, span 120 and
		// step 24, index 0 sits at -48.
		return this.center - this.span * 0.5F + (index + 0.5F) * this.step();
	}

	/** Mid-radius, where the icons sit. */
	public float mid() {
		return (this.inner + this.outer) * 0.5F;
	}

	/**
	 * The sector a mouse angle lands on, or {@code -1} outside the ring's span.
	 *
	 * <p>On a full ring every angle maps to a sector; a fan ring accepts up to half a step
	 * past either end.
	 */
	public int pick(float degrees) {
		if (this.full()) {
			// The half-step shift centres sector 0 on the center angle. Adding 360 below moves rel
			// into [0, 360).
			float rel = Mth.wrapDegrees(degrees - this.center + this.step() * 0.5F);
			if (rel < 0.0F) {
				rel += 360.0F;
			}
			// The clamp keeps float rounding at 360 from yielding count.
			return Mth.clamp((int) (rel / this.step()), 0, this.count - 1);
		}
		float rel = Mth.wrapDegrees(degrees - this.center) + this.span * 0.5F;
		if (rel < -this.step() * 0.5F || rel > this.span + this.step() * 0.5F) {
			return -1;
		}
		// Angles within half a step past either end clamp to the end sectors.
		return Mth.clamp((int) Math.floor(rel / this.step()), 0, this.count - 1);
	}

	/** Whether the angle lies within this ring's span; always true for a full ring. */
	public boolean covers(float degrees) {
		if (this.full()) {
			return true;
		}
		float rel = Mth.wrapDegrees(degrees - this.center);
		return Math.abs(rel) <= this.span * 0.5F;
	}

	/**
	 * The <em>draw</em> hit test: the sector at this angle, within the span, or {@code -1}.
	 *
	 * <p>Unlike {@link #pick} it accepts nothing past the ends of the span.
	 */
	public int sector(float degrees) {
		if (this.full()) {
			return this.pick(degrees);
		}
		float rel = Mth.wrapDegrees(degrees - this.center) + this.span * 0.5F;
		if (rel < 0.0F || rel > this.span) {
			return -1;
		}
		return Mth.clamp((int) Math.floor(rel / this.step()), 0, this.count - 1);
	}

	/**
	 * Angular distance in degrees to the <em>nearest</em> sector boundary, on the layout's
	 * shared grid.
	 *
	 * <p>On the full circle the grid is {@code center - step/2 + i·step}, on a fan
	 * exactly the boundaries {@link #sector} uses.
	 */
	public float edgeDistance(float degrees) {
		float s = this.step();
		float base = this.full() ? this.center - s * 0.5F : this.center - this.span * 0.5F;
		float rel = Mth.wrapDegrees(degrees - base);
		if (rel < 0.0F) {
			rel += 360.0F;
		}
		// rel is non-negative here. With step 72, rel 70 gives m 70, and the distance is 2.
		float m = rel % s;
		return Math.min(m, s - m);
	}
}
