/*
 * Generates the block layout of a realm as integer cells around the origin and passes each cell to
 * a caller-supplied Sink along with a palette kind. Nothing is stored here. Where shapes overlap
 * (a ring over a disc, a light disc over an accent disc), the same cell is simply emitted again
 * later, so call order decides the result whenever the sink overwrites. build runs one style
 * routine and then always adds the rim wall. The styles are built from the shared disc, ring and
 * column helpers. Isles and spires draw from a Random seeded with the given seed, so the same seed
 * and radius repeat the same layout.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.Random;

/**
 * Realm plans as pure geometry in plan-local coordinates around (0, 0, 0). Each cell is handed
 * to a {@link Sink} with a palette kind: 0 floor, 1 accent, 2 light, 3 wall.
 */
public final class RealmPlans {
	public static final int FLOOR = 0;
	public static final int ACCENT = 1;
	public static final int LIGHT = 2;
	public static final int WALL = 3;

	/**
	 * Style ids accepted by build; any other value falls back to arena.
	 */
	public static final int ARENA = 0, COLOSSEUM = 1, TEMPLE = 2, ISLES = 3, SPIRES = 4;

	/** Vertical extent, in plan-local y, that the plans occupy. */
	public static final int MIN_Y = -3;
	/**
	 * The tallest emitted cells are the wall tops at y = 24 (WALL_HEIGHT), and the lowest is the
	 * isles base at y = -2; both lie inside this range.
	 */
	public static final int MAX_Y = 26;

	private static final int WALL_HEIGHT = 24;
	private static final int CLEAR = 6;

	private RealmPlans() {}

	/** Receives every placed cell of a plan. */
	@FunctionalInterface
	public interface Sink {
		void set(int x, int y, int z, int kind);
	}

	/**
	 * Walls are emitted after the style, and only in the band just outside radius.
	 */
	public static void build(int style, int radius, long seed, Sink sink) {
		switch (style) {
			case COLOSSEUM -> colosseum(radius, sink);
			case TEMPLE -> temple(radius, sink);
			case ISLES -> isles(radius, seed, sink);
			case SPIRES -> spires(radius, seed, sink);
			case ARENA -> arena(radius, sink);
			default -> arena(radius, sink);
		}
		walls(radius, sink);
	}

	/** A vertical rim just outside the plan radius. */
	private static void walls(int radius, Sink sink) {
		for (int x = -radius - 1; x <= radius + 1; x++) {
			for (int z = -radius - 1; z <= radius + 1; z++) {
				int d = x * x + z * z;
				// Keeps a one-cell band in squared distance, (r², (r+1)²]. With radius 10: (10,1)
				// gives 101 and is kept; (10,0) gives 100 and is skipped as inside; (11,0) gives
				// 121 and is kept; (11,1) gives 122 and is skipped.
				if (d <= radius * radius || d > (radius + 1) * (radius + 1)) continue;
				for (int y = 0; y <= WALL_HEIGHT; y++) sink.set(x, y, z, WALL);
			}
		}
	}

	private static void disc(int radius, int y, int kind, Sink sink) {
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				// The bound is inclusive, so radius 0 yields the single origin cell and a negative
				// radius yields nothing.
				if (x * x + z * z <= radius * radius) sink.set(x, y, z, kind);
			}
		}
	}

	private static void ring(int outer, int inner, int y, int kind, Sink sink) {
		for (int x = -outer; x <= outer; x++) {
			for (int z = -outer; z <= outer; z++) {
				int d = x * x + z * z;
				// Inner is exclusive and outer is inclusive. For ring(4, 3), d must fall in (9,
				// 16]: (4,0)=16 is kept, (3,0)=9 is dropped, and (3,2)=13 is kept.
				if (d > outer * outer || d <= inner * inner) continue;
				sink.set(x, y, z, kind);
			}
		}
	}

	private static void column(int x, int z, int base, int height, Sink sink) {
		// With base 2 and height 8: floor runs from y 2 to 9, the accent is at y 10 and the light
		// at y 11.
		for (int y = 0; y < height; y++) sink.set(x, base + y, z, FLOOR);
		sink.set(x, base + height, z, ACCENT);
		sink.set(x, base + height + 1, z, LIGHT);
	}

	private static void arena(int radius, Sink sink) {
		disc(radius, 0, FLOOR, sink);
		// A two-cell border band; with radius 20 it covers d in (324, 400].
		ring(radius, radius - 2, 0, ACCENT, sink);
		ring(4, 3, 0, ACCENT, sink);
		for (int i = 0; i < 8; i++) {
			double a = Math.PI * 2 * i / 8;
			// Eight lights at 45° steps on a circle of radius - 1. With radius 20 and i = 1, cos
			// 45° × 19 ≈ 13.4 rounds to (13, 13).
			sink.set((int) Math.round(Math.cos(a) * (radius - 1)), 1,
				(int) Math.round(Math.sin(a) * (radius - 1)), LIGHT);
		}
	}

	private static void colosseum(int radius, Sink sink) {
		disc(radius, 0, FLOOR, sink);
		ring(4, 3, 0, ACCENT, sink);
		for (int tier = 1; tier <= 4; tier++) {
			// The inner edge rises two cells per tier. With radius 20 it is 11, 13, 15 and 17 for
			// tiers 1 to 4, giving stepped seating that alternates floor and accent. The floor of
			// 6 keeps small plans clear of the centre ring.
			ring(radius, Math.max(6, radius - 11 + tier * 2), tier, tier % 2 == 0 ? ACCENT : FLOOR, sink);
		}
		for (int i = 0; i < 12; i++) {
			double a = Math.PI * 2 * i / 12;
			// Columns start at y 5, just above the top tier at y 4, so each has floor from y 5 to
			// 10, an accent at y 11 and a light at y 12.
			column((int) Math.round(Math.cos(a) * (radius - 2)),
				(int) Math.round(Math.sin(a) * (radius - 2)), 5, 6, sink);
		}
	}

	private static void temple(int radius, Sink sink) {
		disc(radius, 0, FLOOR, sink);
		// Concentric accent lines every five cells (r = 6, 11, 16, …) while r stays below radius.
		for (int r = 6; r < radius; r += 5) ring(r + 1, r, 0, ACCENT, sink);
		disc(4, 1, ACCENT, sink);
		// The light centre is emitted after the accent dais at the same height, so it replaces
		// that dais's inner cells wherever the last write wins.
		disc(2, 1, LIGHT, sink);
		// With radius 20, round(14.4) gives a reach of 14; the minimum of 8 applies to small
		// radii.
		int reach = Math.max(8, (int) Math.round(radius * 0.72));
		for (int i = 0; i < 12; i++) {
			double a = Math.PI * 2 * i / 12;
			int x = (int) Math.round(Math.cos(a) * reach);
			int z = (int) Math.round(Math.sin(a) * reach);
			// An accent plinth at y 1 under each column, whose floor starts at y 2.
			sink.set(x, 1, z, ACCENT);
			column(x, z, 2, 8, sink);
		}
	}

	private static void isles(int radius, long seed, Sink sink) {
		Random rng = new Random(seed);
		// Sunken base under the whole plan, below the central island and the floating isles.
		disc(radius, -2, WALL, sink);
		// Central island: with radius 30 it has radius 10 and its accent rim covers d in (81,
		// 100].
		disc(Math.max(8, radius / 3), 0, FLOOR, sink);
		ring(Math.max(8, radius / 3), Math.max(7, radius / 3 - 1), 0, ACCENT, sink);
		int isles = 7;
		for (int i = 0; i < isles; i++) {
			// Evenly spaced angles with up to 0.3 rad of jitter; the distance out is in [0.58,
			// 0.76) × radius.
			double a = Math.PI * 2 * i / isles + rng.nextDouble() * 0.3;
			double out = radius * (0.58 + rng.nextDouble() * 0.18);
			int cx = (int) Math.round(Math.cos(a) * out), cz = (int) Math.round(Math.sin(a) * out);
			// Size is 3 to 5 and lift is 0 to 3, so islands float at different heights.
			int size = 3 + rng.nextInt(3);
			int lift = rng.nextInt(4);
			for (int x = -size; x <= size; x++) {
				for (int z = -size; z <= size; z++) {
					int d = x * x + z * z;
					// Cells on or beyond the plan radius are dropped, which keeps the islands
					// inside the rim wall.
					if (d > size * size || (cx + x) * (cx + x) + (cz + z) * (cz + z) >= radius * radius) continue;
					// The outer band d ≥ (size-1)² is accent. For size 3 that is d ≥ 4, and the
					// underside at lift - 1 only fills d ≤ 1, which is five cells.
					sink.set(cx + x, lift, cz + z, d >= (size - 1) * (size - 1) ? ACCENT : FLOOR);
					if (d <= (size - 2) * (size - 2)) sink.set(cx + x, lift - 1, cz + z, FLOOR);
				}
			}
			sink.set(cx, lift + 1, cz, LIGHT);
		}
	}

	private static void spires(int radius, long seed, Sink sink) {
		Random rng = new Random(seed);
		disc(radius, 0, FLOOR, sink);
		ring(radius, radius - 1, 0, ACCENT, sink);
		// With radius 20: 17 spires.
		int count = 7 + radius / 2;
		for (int i = 0; i < count; i++) {
			// Spire distance is 8 + a value in [0, max(1, radius - 10)), so with radius 20 it
			// falls in [8, 18).
			double a = rng.nextDouble() * Math.PI * 2, out = 8 + rng.nextDouble() * Math.max(1, radius - 6 - 4);
			int cx = (int) Math.round(Math.cos(a) * out), cz = (int) Math.round(Math.sin(a) * out);
			// Height is 6 to 16 cells and base width is 1 or 2.
			int height = 6 + rng.nextInt(11), width = 1 + rng.nextInt(2);
			for (int y = 1; y <= height; y++) {
				// Taper example for width 2 and height 10: y 1 gives 2.2, so 2; y 5 gives 1.4, so
				// 1; y 9 gives 0.6, so 1; y 10 gives 0.4, so 0, a single cell.
				int w = Math.max(0, Math.round(width * (1f - y / (float) height) + 0.4f));
				for (int x = -w; x <= w; x++) {
					for (int z = -w; z <= w; z++) {
						if (x * x + z * z > w * w) continue;
						// The top two layers are light, and every fourth layer below them is
						// accent.
						sink.set(cx + x, y, cz + z, y >= height - 1 ? LIGHT : y % 4 == 0 ? ACCENT : FLOOR);
					}
				}
			}
		}
	}
}
