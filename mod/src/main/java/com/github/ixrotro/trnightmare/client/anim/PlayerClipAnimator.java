package com.github.ixrotro.trnightmare.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Client-only clip playback on humanoid models.
 *
 *  <p>{@link #pose} overrides the humanoid model parts from the playing {@link PoseClip}s, and
 *  {@link #onRenderHand} applies a first-person arm overlay for the local player.
 *
 *  <p><b>Per-entity dual-layer channels.</b> Each entity owns two {@link Slot}s — layer 0
 *  (stance) and layer 1 (action). Each slot holds a <em>previous</em> playing plus a <em>current</em> one
 *  so a new clip cross-fades in over its {@code blendIn} instead of hard-cutting. {@link #pose} applies
 *  stance then action in order, so a clip only touches the parts it has tracks for. The latest cue wins
 *  per layer.
 *
 *  <p><b>Teardown.</b> Entries are removed on the owning entity's {@code EntityLeaveLevelEvent}, on
 *  {@code LoggingOut}/{@code Clone}/level-{@code Unload} clears, and by a ~1 Hz finished/absent sweep. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PlayerClipAnimator {
	private PlayerClipAnimator() {}

	/** The two playback layers (stance 0, action 1). */
	private static final int LAYERS = 2;

	/** entity id → the two layer slots ([layer]). Reaped by the finished/absent sweep + entity-leave. */
	private static final Int2ObjectOpenHashMap<Slot[]> CHANNELS = new Int2ObjectOpenHashMap<>();

	/** Scratch pose sample (xRot, yRot, zRot, x, y, z) — single-threaded (client). */
	private static final float[] SAMPLE = new float[6];

	/** The stack the last hand pass rotated and its pose before that rotation, so the off hand's pass can
	 *  undo the main hand's rotation on the stack both hands share in a frame. */
	private static PoseStack rotated;
	private static PoseStack.Pose unrotated;

	/** One playing clip on a layer. {@code stopAt} ({@code -1} = no scheduled stop) is set by
	 *  {@link #stop} to the current game time so {@link #weight} fades it out over
	 *  {@code max(1, blendOut)} ticks. */
	private static final class Playing {
		final PoseClip clip;
		final double start; // game-time at which playback began
		final float duration; // wall length this playback holds (clip length, or an override)
		double stopAt = -1.0; // game-time a stop was issued; -1 = none (plays to its natural end)

		Playing(PoseClip clip, double start, float duration) {
			this.clip = clip;
			this.start = start;
			this.duration = duration;
		}
	}

	/** One layer channel: the currently-playing clip plus the outgoing one fading out behind it, so a fresh
	 *  {@link #play} cross-fades (over its {@code blendIn}) instead of hard-cutting the pose. {@link #pose}
	 *  prunes each when it finishes or its {@code crossEnd} elapses. */
	private static final class Slot {
		Playing current;
		Playing previous; // outgoing clip, kept until crossEnd
		double crossEnd; // game-time the cross-fade completes (then previous is pruned)
	}

	/** Registers the built-in clips on client setup. */
	@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class ModBus {
	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		BattlewillClips.register();
	}
	}

	/** Starts {@code clipId} on an entity's layer. Idempotent for a held loop (no restart) when no
	 *  override is given; a finite one-shot restarts. {@code startGameTime} is clamped to
	 *  {@code [localNow − 3, localNow]} so a cue never runs from a stale clock. A positive {@code loopFor}
	 *  overrides the playback length; for a loop a non-positive value means it plays until stopped. */
	public static void play(int entityId, String clipId, long startGameTime, int loopFor) {
		PoseClip clip = PoseClip.get(clipId);
		ClientLevel level = Minecraft.getInstance().level;
		if (clip == null || level == null) return;

		double now = level.getGameTime();
		// The long start is clamped into the window the local clock allows. For example, with now
		// = 100, a cue at 90 starts at 97 and a cue at 105 starts at 100.
		double start = Mth.clamp(startGameTime, now - 3.0, now);
		// For a loop, a non-positive loopFor gives a duration of 0, which means play until
		// stopped. For a one-shot, a non-positive loopFor falls back to clip.length(). A one-shot
		// with loopFor 30 holds for 30 ticks and stretches its keys to fit.
		float duration = clip.loop() ? Math.max(0, loopFor) : (loopFor > 0 ? loopFor : clip.length());
		// Both layer slots are created together, so every stored array has length LAYERS and both
		// entries are non-null.
		Slot[] channels = CHANNELS.computeIfAbsent(entityId, k -> new Slot[] { new Slot(), new Slot() });
		// An out-of-range clip layer lands on the nearest valid slot instead of throwing.
		Slot channel = channels[Mth.clamp(clip.layer(), 0, LAYERS - 1)];
		// Idempotent only while the same loop is live (not stopped) and no length override was given.
		if (channel.current != null && channel.current.clip == clip && clip.loop()
				&& channel.current.stopAt < 0 && loopFor <= 0) return;

		// Cross-fade: if something visible was playing, ease into the new clip over its blendIn (keeping the
		// outgoing one) instead of hard-cutting. Nothing playing = no fade.
		if (channel.current != null && weight(channel.current, now) > 0.001f) {
			// Only one outgoing clip is kept. If an earlier previous was still fading, it is
			// dropped here.
			channel.previous = channel.current;
			// The cross-fade is timed from the new clip's clamped start and lasts at least one
			// tick, even when blendIn is 0.
			channel.crossEnd = start + Math.max(1, clip.blendIn());
		} else {
			channel.previous = null;
		}
		channel.current = new Playing(clip, start, duration);
	}

	/** Convenience entity overload — falls through to the id-based {@link #play}. */
	public static void play(LivingEntity entity, String clipId) {
		play(entity.getId(), clipId, entity.level().getGameTime(), 0);
	}

	/** Stops matching clips on an entity's channels: each is stamped with the current game time as its
	 *  {@code stopAt} and then fades out over its blend-out. {@code clipId} {@code null}/empty matches
	 *  <em>every</em> clip on the entity. */
	public static void stop(int entityId, String clipId) {
		Slot[] channels = CHANNELS.get(entityId);
		ClientLevel level = Minecraft.getInstance().level;
		if (channels == null || level == null) return;
		double now = level.getGameTime();
		for (Slot channel : channels) {
			stopIfMatch(channel.current, clipId, now);
			stopIfMatch(channel.previous, clipId, now);
		}
	}

	/** Stamps {@code now} as the stop time of {@code p} if it matches {@code clipId} and isn't already stopping. */
	private static void stopIfMatch(Playing p, String clipId, double now) {
		if (p == null || p.stopAt >= 0) return; // already stopping — don't extend its fade
		if (clipId == null || clipId.isEmpty() || p.clip.id().equals(clipId)) {
			p.stopAt = now;
		}
	}

	/** Drop all of an entity's channels. */
	public static void clear(int entityId) {
		CHANNELS.remove(entityId);
	}

	/** Drop every channel. */
	public static void clearAll() {
		CHANNELS.clear();
	}

	/**
	 * Smooth-step on a clamped t, for example 0.25 → 0.15625, 0.5 → 0.5, 0.75 → 0.84375.
	 */
	private static float smooth(float t) {
		t = Mth.clamp(t, 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	/** Blend weight 0..1: a smooth-step {@code blendIn} ramp at the head; at the tail a one-shot fades over
	 *  {@code blendOut} to {@code duration}; a loop with a duration fades out over {@code max(1, blendOut)}
	 *  after it. A {@link #stop} stamps {@code stopAt}, after which the weight descends over
	 *  {@code max(1, blendOut)}. */
	private static float weight(Playing p, double time) {
		double age = time - p.start;
		if (age < 0) return 0f; // not started yet
		PoseClip clip = p.clip;
		// With blendIn 4 and age 2, the head ramp is smooth(0.5) = 0.5. With blendIn 0, the clip
		// is at full weight from its first tick.
		float w = clip.blendIn() > 0 ? smooth((float) (age / clip.blendIn())) : 1f;
		int fo = Math.max(1, clip.blendOut());
		if (!clip.loop()) {
			// Past its duration a one-shot contributes nothing, matching finished().
			if (age >= p.duration) return 0f;
			// With duration 20 and blendOut 4, at age 18 the tail ramp is smooth(2 / 4) = 0.5.
			if (clip.blendOut() > 0) w = Math.min(w, smooth((float) ((p.duration - age) / clip.blendOut())));
		} else if (p.duration > 0 && age > p.duration) {
			// A looping clip with a set duration fades to 0 over the blend-out window after it.
			w = Math.min(w, smooth(1f - (float) ((age - p.duration) / fo)));
		}
		// fo is at least 1, so a stop on a clip with blendOut 0 still takes one tick and never
		// divides by zero.
		if (p.stopAt >= 0) w = Math.min(w, smooth(1f - (float) ((time - p.stopAt) / fo)));
		return Math.max(0f, w);
	}

	/** True once a playback can contribute no more pose: a one-shot past its duration, a loop past its
	 *  duration plus fade-out, or a stopped clip whose fade-out ({@code max(1, blendOut)}) has elapsed. */
	private static boolean finished(Playing p, double time) {
		double age = time - p.start;
		int fo = Math.max(1, p.clip.blendOut());
		// These three tests match the points where weight() reaches 0. Keep them in step when
		// changing either method.
		if (!p.clip.loop() && age >= p.duration) return true;
		if (p.clip.loop() && p.duration > 0 && age >= p.duration + fo) return true; // duration fade-out elapsed
		return p.stopAt >= 0 && time - p.stopAt >= fo; // stop fade-out elapsed
	}

	/** Local clip time for sampling: a one-shot maps its wall length onto the clip's keyframe
	 *  timeline (compress/stretch); a loop maps time directly so it cycles at its native wrap. */
	private static float sampleTime(Playing p, double renderNow) {
		double age = renderNow - p.start;
		// A one-shot with clip length 10 held for a duration of 20 samples key time 5 at age 10.
		if (!p.clip.loop() && p.duration > 0) return (float) (age * p.clip.length() / p.duration);
		return (float) age;
	}

	private static ModelPart part(HumanoidModel<?> model, PoseClip.Part part) {
		return switch (part) {
			case HEAD -> model.head;
			case BODY -> model.body;
			case RIGHT_ARM -> model.rightArm;
			case LEFT_ARM -> model.leftArm;
			case RIGHT_LEG -> model.rightLeg;
			case LEFT_LEG -> model.leftLeg;
		};
	}

	/** Applies the entity's playing clips to the model: overrides the clip-bearing parts' rotation
	 *  (radians, lerp/additive by weight) and offsets their translation (model px) per channel. */
	public static void pose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
		if (CHANNELS.isEmpty()) return; // hot-path: skip all work when nothing is animating
		Slot[] channels = CHANNELS.get(entity.getId());
		if (channels == null) return;
		// The partial tick is recovered from ageInTicks and clamped to one tick, so the render
		// clock never runs ahead of the next game tick.
		float pt = Mth.clamp(ageInTicks - entity.tickCount, 0f, 1f);
		double time = entity.level().getGameTime() + pt; // render-frame clock

		// Reap a layer's previous clip once its cross-fade elapsed or it finished, and its current clip once
		// it finished. onClientTick is the ~1 Hz backstop.
		boolean touched = false;
		for (Slot ch : channels) {
			// Previous is pruned on crossEnd even if it could still play. The current clip has
			// fully faded in by then, or cut in earlier.
			if (ch.previous != null && (time >= ch.crossEnd || finished(ch.previous, time))) ch.previous = null;
			if (ch.current != null && finished(ch.current, time)) ch.current = null;
			// Apply previous (outgoing) then current, so the current clip's parts drive the pose.
			if (ch.previous != null) touched |= apply(model, ch.previous, time);
			if (ch.current != null) touched |= apply(model, ch.current, time);
		}
		// Keep the hat overlay in sync with the animated head.
		if (touched) model.hat.copyFrom(model.head);
	}

	/** Lerp/additively blend one playing clip's parts toward its sample by weight. Returns true if its
	 *  weight was large enough to apply. Adds the y offset for every part, x only for arms and z for arms
	 *  and legs. */
	private static boolean apply(HumanoidModel<?> model, Playing p, double time) {
		float w = weight(p, time);
		// This is the same 0.001 visibility threshold that play() uses to decide whether to
		// cross-fade.
		if (w <= 0.001f) return false;
		float t = sampleTime(p, time);
		for (PoseClip.Part partKey : PoseClip.Part.values()) {
			// SAMPLE is shared scratch, overwritten for each part. It must be consumed before the
			// next sample call.
			if (!p.clip.sample(partKey, t, SAMPLE)) continue;
			ModelPart mp = part(model, partKey);
			if (p.clip.track(partKey).additive()) {
				mp.xRot += w * SAMPLE[0];
				mp.yRot += w * SAMPLE[1];
				mp.zRot += w * SAMPLE[2];
			} else {
				mp.xRot = Mth.lerp(w, mp.xRot, SAMPLE[0]);
				mp.yRot = Mth.lerp(w, mp.yRot, SAMPLE[1]);
				mp.zRot = Mth.lerp(w, mp.zRot, SAMPLE[2]);
			}
			boolean arm = partKey == PoseClip.Part.RIGHT_ARM || partKey == PoseClip.Part.LEFT_ARM;
			boolean leg = partKey == PoseClip.Part.RIGHT_LEG || partKey == PoseClip.Part.LEFT_LEG;
			// Translation is always additive, scaled by weight, even on full-replace tracks.
			mp.y += w * SAMPLE[4];
			if (arm) mp.x += w * SAMPLE[3];
			if (arm || leg) mp.z += w * SAMPLE[5];
		}
		return true;
	}

	/** First-person: if the <em>local</em> player has a {@code firstPerson} clip on the rendered hand's arm,
	 *  blend the arm rotation from the vanilla baseline and apply the dampened delta as a rotation of the
	 *  hand pose around a pivot. The off hand's pass first undoes the main hand's rotation, which would
	 *  else carry over to it. The event is never cancelled. */
	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		PoseStack poseStack = event.getPoseStack();
		if (poseStack == rotated && event.getHand() == InteractionHand.OFF_HAND) {
			poseStack.last().pose().set(unrotated.pose());
			poseStack.last().normal().set(unrotated.normal());
		}
		rotated = null;
		Minecraft mc = Minecraft.getInstance();
		Player player = mc.player;
		if (player == null || mc.level == null) return;
		if (CHANNELS.isEmpty()) return;
		Slot[] channels = CHANNELS.get(player.getId());
		if (channels == null) return; // no channels on the local player — nothing to show

		HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
		PoseClip.Part partKey = arm == HumanoidArm.RIGHT ? PoseClip.Part.RIGHT_ARM : PoseClip.Part.LEFT_ARM;
		double time = mc.level.getGameTime() + event.getPartialTick(); // render-frame now
		// Start from the vanilla baseline arm rotation (xRot -π/2) and blend each clip's arm target by weight.
		float bx = -Mth.HALF_PI, by = 0f, bz = 0f;
		boolean any = false;
		for (Slot ch : channels) {
			// Allocated per frame. The order previous then current lets the current clip drive the
			// blended arm.
			for (Playing p : new Playing[] { ch.previous, ch.current }) { // previous then current: current drives
				// Finished clips are skipped but not pruned here. Reaping happens in pose() and
				// the tick sweep.
				if (p == null || !p.clip.firstPerson() || finished(p, time)) continue;
				float w = weight(p, time);
				if (w <= 0.001f) continue;
				if (!p.clip.sample(partKey, sampleTime(p, time), SAMPLE)) continue;
				any = true;
				if (p.clip.track(partKey).additive()) {
					bx += w * SAMPLE[0]; by += w * SAMPLE[1]; bz += w * SAMPLE[2];
				} else {
					bx = Mth.lerp(w, bx, SAMPLE[0]); by = Mth.lerp(w, by, SAMPLE[1]); bz = Mth.lerp(w, bz, SAMPLE[2]);
				}
			}
		}
		if (!any) return;
		float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
		// Delta from the baseline, clamped to a readable range.
		float dx = Mth.clamp(bx + Mth.HALF_PI, -1.4f, 1.4f);
		float dy = Mth.clamp(by, -1.4f, 1.4f);
		float dz = Mth.clamp(bz, -1.2f, 1.2f);
		rotated = poseStack;
		unrotated = poseStack.last().copy();
		// Rotate around a pivot near the hand rather than the camera origin.
		poseStack.translate(side * 0.35f, -0.4f, -0.3f);
		// Rotations are damped (0.6, 0.6, 0.4) so a full third-person swing stays readable in
		// view.
		poseStack.mulPose(Axis.YP.rotation(-dy * 0.6f));
		poseStack.mulPose(Axis.XP.rotation(-dx * 0.6f));
		poseStack.mulPose(Axis.ZP.rotation(dz * 0.4f));
		poseStack.translate(-side * 0.35f, 0.4f, 0.3f);
		// Translation samples are not applied in first person.
	}

	// Client-tick sweep is the ~1 Hz backstop: drops channels with no live layer or whose entity is gone,
	// and clears everything when there is no level.
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			// Without a level, nothing can be posed, so every channel is dropped.
			if (!CHANNELS.isEmpty()) CHANNELS.clear();
			return;
		}
		// Runs only on game ticks divisible by 20, about once per second at 20 ticks per second.
		if (CHANNELS.isEmpty() || level.getGameTime() % 20 != 0) return;
		double now = level.getGameTime();
		// Pruning mutates the slots in place before deciding whether to drop the whole entry.
		CHANNELS.int2ObjectEntrySet().removeIf(e -> {
			boolean any = false;
			for (Slot ch : e.getValue()) {
				if (ch.current != null && finished(ch.current, now)) ch.current = null;
				if (ch.previous != null && (now >= ch.crossEnd || finished(ch.previous, now))) ch.previous = null;
				any |= ch.current != null || ch.previous != null;
			}
			// An entry is dropped if no layer still holds a clip, or if its entity id no longer
			// resolves in the level, even with live clips.
			return !any || level.getEntity(e.getIntKey()) == null;
		});
	}

	// Clear an entity's channels when it is removed from a client level.
	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		// Only client-level removals clear channels. Server-side leave events are ignored.
		if (event.getLevel().isClientSide()) CHANNELS.remove(event.getEntity().getId());
	}

	// Wipe every channel when a client level unloads.
	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		// Clears every entity's channels, not only those of the unloaded level.
		if (event.getLevel().isClientSide()) CHANNELS.clear();
	}

	// Wipe every channel on disconnect and when the local player is recreated.
	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) { CHANNELS.clear(); }

	@SubscribeEvent
	public static void onClone(ClientPlayerNetworkEvent.Clone event) { CHANNELS.clear(); }
}
