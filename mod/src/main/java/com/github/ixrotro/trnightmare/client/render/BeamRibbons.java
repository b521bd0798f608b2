package com.github.ixrotro.trnightmare.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/// Ribbon and colour helpers for beam visuals. Vertices buffer as flat arrays and emit under
/// whatever pose the caller supplies.
final class BeamRibbons {
	private BeamRibbons() {
	}

	/**
	 * Camera-facing ribbon along a path: each point's width direction is perpendicular to the
	 * path and the direction to the camera. Both windings are emitted so the quads are never
	 * culled.
	 */
	static void ribbon(VertexList vc, Vec3[] path, float[] width, int[] color,
					   Vec3 toCamera) {
		// Nothing is emitted for fewer than two points. Width and colour need at least as many
		// entries as the path.
		int n = path.length;
		Vec3[] side = new Vec3[n];
		for (int i = 0; i < n; i++) {
			// Central difference for the tangent; the end points fall back to a one-sided
			// difference.
			Vec3 tangent = path[Math.min(n - 1, i + 1)].subtract(path[Math.max(0, i - 1)]);
			Vec3 s = tangent.cross(toCamera.subtract(path[i]));
			// Happens for repeated points, or when the path points straight at the camera; falls
			// back to world up.
			if (s.lengthSqr() < 1.0e-8)
				s = new Vec3(0, 1, 0);
			// Half the width on each side, so the full span equals width[i].
			side[i] = s.normalize().scale(width[i] * 0.5);
		}
		for (int i = 0; i < n - 1; i++) {
			Vec3 a0 = path[i].subtract(side[i]);
			Vec3 a1 = path[i].add(side[i]);
			Vec3 b1 = path[i + 1].add(side[i + 1]);
			Vec3 b0 = path[i + 1].subtract(side[i + 1]);
			int ca = color[i];
			int cb = color[i + 1];
			// Eight vertices per segment: the same quad in both windings.
			vc.add(a0, ca);
			vc.add(a1, ca);
			vc.add(b1, cb);
			vc.add(b0, cb);
			vc.add(b0, cb);
			vc.add(b1, cb);
			vc.add(a1, ca);
			vc.add(a0, ca);
		}
	}

	/**
	 * Packs alpha into 0xAARRGGBB for {@link #ribbon}.
	 */
	static int argb(float alpha, int rgb) {
		// Alpha is clamped to 0..255, e.g. 0.5 gives 127.
		int a = Mth.clamp((int) (alpha * 255), 0, 255);
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	/// Buffers vertices, then streams them all out.
	static final class VertexList {
		private float[] pos = new float[256 * 3];
		private int[] col = new int[256];
		private int size;

		void add(Vec3 p, int argb) {
			add((float) p.x, (float) p.y, (float) p.z, argb);
		}

		void add(float x, float y, float z, int argb) {
			// Both arrays double together when full; pos holds three floats per vertex, so the two
			// stay in step.
			if (size == col.length) {
				pos = Arrays.copyOf(pos, pos.length * 2);
				col = Arrays.copyOf(col, col.length * 2);
			}
			pos[size * 3] = x;
			pos[size * 3 + 1] = y;
			pos[size * 3 + 2] = z;
			col[size++] = argb;
		}

		void emit(VertexConsumer vc, Matrix4f pose) {
			for (int i = 0; i < size; i++) {
				int c = col[i];
				vc.addVertex(pose, pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2])
						.setColor((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >>> 24) & 255);
			}
		}
	}
}
