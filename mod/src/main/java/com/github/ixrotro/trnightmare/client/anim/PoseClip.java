package com.github.ixrotro.trnightmare.client.anim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

/** A part-name pose clip: per-part rotation + translation keyframe tracks, sampled into a caller-supplied
 *  scratch buffer per frame. Pure data + math — the sample path only uses {@code Mth.lerp/clamp}.
 *
 *  <p>Key rotations are in <b>degrees</b>; {@link #sample} converts them to the model's radians.
 *  Translation is in model pixels.
 *
 *  <p>{@code sample} writes {@code [xRot, yRot, zRot (rad), x, y, z (px)]}. For a part with no track it writes
 *  nothing and returns {@code false} — the caller then leaves that part untouched. */
public final class PoseClip {
	/** Animatable humanoid parts. */
	public enum Part { HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }

	/** Eases a {@code t ∈ [0,1]} blend between two keys. */
	public enum Ease {
		LINEAR, IN, OUT, IN_OUT, BACK_IN, BACK_OUT, ELASTIC_OUT,
		/** Hold at 0 until {@code t} reaches 1, then snap to the next key. */
		STEP;

		public float apply(float t) {
			t = Mth.clamp(t, 0f, 1f);
			return switch (this) {
				case LINEAR -> t;
				case IN -> t * t * t;
				case OUT -> 1f - (1f - t) * (1f - t) * (1f - t);
				// cubic ease-in-then-out
				case IN_OUT -> t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
				// Dips below 0 before rising, for example t = 0.5 gives about −0.088. The result
				// is not clamped, so write() extrapolates past the start key.
				case BACK_IN -> { float c1 = 1.70158f; yield 2.70158f * t * t * t - c1 * t * t; }
				// Overshoots above 1 before settling, so the pose briefly passes the target key.
				case BACK_OUT -> { float c1 = 1.70158f, u = t - 1f; yield 1f + 2.70158f * u * u * u + c1 * u * u; }
				// The endpoints are returned exactly, so t = 0 and t = 1 hit the keys without the
				// oscillation term.
				case ELASTIC_OUT -> (t <= 0f || t >= 1f) ? t
						: (float) (Math.pow(2, -10.0 * t) * Math.sin((t * 10.0 - 0.75) * (2 * Math.PI / 3)) + 1);
				// t is clamped first, so only t ≥ 1 reaches the next key.
				case STEP -> t < 1f ? 0f : 1f;
			};
		}
	}

	/** One keyframe: rotation in DEGREES, translation in model pixels, and the ease into this key. */
	public record Key(float time, float xRot, float yRot, float zRot, float x, float y, float z, Ease ease) {}

	/** A part's keyframe track. {@code additive} adds {@code weight × sample} to the existing rotation instead
	 *  of lerping toward the sample. */
	public record Track(Part part, boolean additive, Key[] keys) {}

	private static final Map<String, PoseClip> REGISTRY = new HashMap<>();

	private final String id;
	private final float length;
	private final boolean loop;
	private final int blendIn;
	private final int blendOut;
	private final int layer;
	private final boolean firstPerson;
	private final Track[] tracks; // indexed by Part.ordinal()

	private PoseClip(Builder b) {
		this.id = b.id;
		// The length is at least 1, which keeps the modulo in sample() and the division in
		// sampleTime() away from zero.
		this.length = Math.max(1f, b.length);
		this.loop = b.loop;
		this.blendIn = b.blendIn;
		this.blendOut = b.blendOut;
		this.layer = b.layer;
		this.firstPerson = b.firstPerson;
		this.tracks = new Track[Part.values().length];
		// A second track for the same part replaces the earlier one.
		for (Track t : b.tracks) this.tracks[t.part().ordinal()] = t;
	}

	/**
	 * Registering an existing id replaces the earlier clip.
	 */
	public static void register(PoseClip clip) { REGISTRY.put(clip.id, clip); }

	public static PoseClip get(String id) { return REGISTRY.get(id); }

	public static Builder builder(String id, float length) { return new Builder(id, length); }

	/** Convenience key with no translation and an {@code IN_OUT} ease. */
	public static Key key(float time, float xRot, float yRot, float zRot) {
		return new Key(time, xRot, yRot, zRot, 0, 0, 0, Ease.IN_OUT);
	}

	/** Convenience rotation-only key with an explicit ease. */
	public static Key key(float time, float xRot, float yRot, float zRot, Ease ease) {
		return new Key(time, xRot, yRot, zRot, 0, 0, 0, ease);
	}

	/** Full key with translation + ease. */
	public static Key key(float time, float xRot, float yRot, float zRot, float x, float y, float z, Ease ease) {
		return new Key(time, xRot, yRot, zRot, x, y, z, ease);
	}

	public String id() { return id; }

	public float length() { return length; }

	public boolean loop() { return loop; }

	public int blendIn() { return blendIn; }

	public int blendOut() { return blendOut; }

	public int layer() { return layer; }

	public boolean firstPerson() { return firstPerson; }

	public Track track(Part part) { return tracks[part.ordinal()]; }

	/** Samples {@code part}'s track at {@code time} (may be out-of-range when {@code loop}) into {@code out}
	 *  = {@code [xRot, yRot, zRot (rad), x, y, z]}. Loops wrap, interpolating the last key back to the first;
	 *  one-shots hold clamped to the end pose. Returns {@code false} (writing nothing) when the part has no
	 *  track. The key pair is looked up on every call (no cursor), so any time order works. */
	public boolean sample(Part part, float time, float[] out) {
		Track track = tracks[part.ordinal()];
		if (track == null || track.keys().length == 0) return false;
		Key[] keys = track.keys();
		if (loop) {
			// Java float % keeps the sign of the dividend. For example, with length 20, time −3
			// stays −3 and becomes 17 below.
			time %= length;
			if (time < 0f) time += length;
		}
		Key first = keys[0];
		Key last = keys[keys.length - 1];
		if (keys.length == 1) {
			write(first, first, 0f, out);
			return true;
		}
		if (time <= first.time()) {
			if (loop && first.time() > 0f) {
				// Before the first key, a loop interpolates across the wrap gap. With length 20,
				// first at 2 and last at 16, the span is 6, and time 1 gives t = (1 + 20 − 16) / 6
				// = 5/6.
				float span = (length - last.time()) + first.time();
				float t = span <= 0f ? 1f : (time + length - last.time()) / span;
				// The wrap segment eases into the first key, so it uses the first key's ease.
				write(last, first, first.ease().apply(t), out);
			} else {
				write(first, first, 0f, out);
			}
			return true;
		}
		if (time >= last.time()) {
			if (loop) {
				float span = (length - last.time()) + first.time();
				// Same wrap gap from the other side: time 18 gives t = (18 − 16) / 6 = 1/3.
				float t = span <= 0f ? 1f : (time - last.time()) / span;
				write(last, first, first.ease().apply(t), out);
			} else {
				write(last, last, 0f, out);
			}
			return true;
		}
		for (int i = 0; i < keys.length - 1; i++) {
			Key a = keys[i];
			Key b = keys[i + 1];
			// Keys with equal times give a span of 0, so t becomes 1 and the pose jumps straight
			// to b.
			if (time >= a.time() && time <= b.time()) {
				float span = b.time() - a.time();
				float t = span <= 0f ? 1f : (time - a.time()) / span;
				// Each key's ease shapes the segment that leads into it.
				write(a, b, b.ease().apply(t), out);
				return true;
			}
		}
		write(last, last, 0f, out);
		return true;
	}

	private static void write(Key a, Key b, float t, float[] out) {
		// Only the rotations are converted from degrees to radians. Translation stays in model
		// pixels.
		out[0] = Mth.lerp(t, a.xRot(), b.xRot()) * Mth.DEG_TO_RAD;
		out[1] = Mth.lerp(t, a.yRot(), b.yRot()) * Mth.DEG_TO_RAD;
		out[2] = Mth.lerp(t, a.zRot(), b.zRot()) * Mth.DEG_TO_RAD;
		out[3] = Mth.lerp(t, a.x(), b.x());
		out[4] = Mth.lerp(t, a.y(), b.y());
		out[5] = Mth.lerp(t, a.z(), b.z());
	}

	/** Fluent builder for in-code clips (used by {@link BattlewillClips}). */
	public static final class Builder {
		private final String id;
		private final float length;
		private boolean loop;
		/**
		 * Defaults: a 3-tick blend in, a 4-tick blend out, the action layer, and a first-person
		 * overlay.
		 */
		private int blendIn = 3;
		private int blendOut = 4;
		private int layer = 1;
		private boolean firstPerson = true;
		private final List<Track> tracks = new ArrayList<>();

		private Builder(String id, float length) {
			this.id = id;
			this.length = length;
		}

		public Builder loop() { this.loop = true; return this; }

		public Builder blend(int in, int out) {
			this.blendIn = Math.max(0, in);
			this.blendOut = Math.max(0, out);
			return this;
		}

		/** Base/stance layer 0; an action on layer 1 plays over it. Default is layer 1 (action). */
		public Builder stance() { this.layer = 0; return this; }

		/** Opt out of the first-person held-arm overlay (a clip that should not drive the hand). */
		public Builder noFirstPerson() { this.firstPerson = false; return this; }

		/** Full-replace track: the part's rotation lerps toward the sample. */
		public Builder track(Part part, Key... keys) { return add(part, false, keys); }

		/** Additive track: {@code weight × sample} is added to the existing rotation. */
		public Builder additive(Part part, Key... keys) { return add(part, true, keys); }

		private Builder add(Part part, boolean additive, Key... keys) {
			// Sorting a copy leaves the caller's array untouched. The object sort is stable, so
			// keys with equal times keep their given order.
			Key[] sorted = Arrays.copyOf(keys, keys.length);
			Arrays.sort(sorted, Comparator.comparingDouble(Key::time));
			tracks.add(new Track(part, additive, sorted));
			return this;
		}

		public PoseClip build() { return new PoseClip(this); }

		/** Builds and registers in one step; returns the registered clip. */
		public PoseClip register() {
			PoseClip clip = build();
			PoseClip.register(clip);
			return clip;
		}
	}
}
