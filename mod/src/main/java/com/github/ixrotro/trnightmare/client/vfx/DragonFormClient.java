package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonActions;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client side of {@code trnightmare:dragon_form}: the dragon drawn over the player.
 * <p>
 * The drawing itself sits in {@link VFXHelper.Firing}; this class keeps the per-player motion
 * state between frames, reads the synced {@link DragonFormState} when the player has one, and
 * reduces it all to a single render call.
 */
public final class DragonFormClient {

    /**
     * Outfit parts whose preset equals this id carry the dragon form.
     */
    public static final String PRESET = "trnightmare:dragon_form";

    /** Walking speed in blocks per tick, the unit the stride is measured against. */
    private static final float WALK_SPEED = 0.2158f;
    /** How far below the player the floor probe reaches. */
    private static final double GROUND_PROBE = 8.0;
    /** Lowest ground offset the smoothed height follows. */
    private static final double GROUND_FLOOR = -6.0;
    /** Length of a queued awaken gesture, in ticks. */
    private static final float AWAKEN_TICKS = 40;
    private static final float TAKEOFF_TICKS = 20;

    /** Per rendered player motion memory. */
    private static final class State {
        /** Last frame's time, to step the dt-driven motion terms. */
        float lastT = Float.NaN;
        /** Accumulated travel distance driving the gait phase. */
        double travel;
        /** Wing-beat phase. */
        float flap;
        /** Eased airborne speed in [0,1]. */
        float speed;
        /** Eased walking amount in [0,1]. */
        float stride;
        /** Eased bank from the turn rate while flying. */
        float bank;
        /** Eased glide amount in [0,1]. */
        float glide;
        /** Eased sneak amount in [0,1]. */
        float crouch;
        /** Eased climb rate, as a tilt. */
        float climb;
        /** Eased running amount in [0,1]. */
        float run;
        /** Eased in-water amount in [0,1]. */
        float swim;
        /** Eased turn amount. */
        float turn;
        /** Eased body pitch. */
        float pitch;
        /** Eased wing-open fraction in [0,1]. */
        float open;
        /** Eased sprint amount in [0,1], opening the jaw. */
        float sprint;
        /** Smoothed ground offset below the player. */
        double ground;
        /** The head's eased yaw, in degrees, trailing the gaze. */
        float headYaw = Float.NaN;
        /** The head's eased pitch, in degrees. */
        float headPitch;
        /** Frame time the awaken gesture began; NaN if never. */
        float awakenAt = Float.NaN;
        /** That gesture's length, in ticks. */
        float awakenLen;
        /**
         * Set while no dragon part is visible, so the next visible frame restarts the awaken
         * gesture.
         */
        boolean hidden;
        /**
         * Keeps the growl to one play per awaken gesture.
         */
        boolean roared;
        /** Flight simulation state. */
        final DragonFlight.State flight = new DragonFlight.State();
        /** Eased rest amounts, each in [0,1]. */
        float sit, lie, sleep;
        /** Tail chain positions. */
        final Vec3[] tail = new Vec3[20];
        /** Locally triggered action, 0 when none. */
        int localAction;
        /** When the local action began; NaN when none. */
        float localStart = Float.NaN;
        /** Accumulated time soaking in water. */
        float soaked;
        /** Wall-clock millis when last used; stale states are swept. */
        long seen;
    }

    // Keyed by entity ID. The preview keeps its own states so it doesn't disturb the live player's.
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Keeping preview states apart stops the preview's missing physics from resetting the live
     * player's easing.
     */
    private static final Map<Integer, State> PREVIEW_STATES = new HashMap<>();
    /** entity id → queued awakening duration. */
    private static final Map<Integer, Float> PENDING = new HashMap<>();
    /** Wall millis of the last sweep. */
    private static long lastSweep;

    private DragonFormClient() {}

    /** Whether a player's chosen outfit carries the dragon form. */
    public static boolean uses(CosmeticDef def) {
        for (CosmeticDef.PartDef part : def.parts()) {
            if (PRESET.equals(part.preset())) return true;
        }
        return false;
    }

    /** The dragon part the outfit currently shows, if any. */
    @Nullable
    private static CosmeticDef.PartDef visiblePart(RaceCosmeticsClient.Active form,
                                                   CosmeticPartRenderer.Context ctx) {
        for (CosmeticDef.PartDef part : form.def().parts()) {
            if (PRESET.equals(part.preset())
                    && CosmeticPartRenderer.visible(part, form.values(), ctx)) {
                return part;
            }
        }
        return null;
    }

    /**
     * Appends the dragon over the player.
     *
     * @return false if no dragon part is visible, or while the awaken gesture has not yet grown in
     */
    public static boolean render(Player player, RaceCosmeticsClient.Active form,
                                 CosmeticPartRenderer.Context ctx, float partial,
                                 MultiBufferSource buffers, Matrix4f pose) {
        float t = ctx.t();
        // The preview has no physics, so its movement, ground and sync inputs are all replaced by
        // fixed values below.
        boolean preview = !ctx.physics();           // the dress-up preview runs without physics
        State st = state(player, t, preview);
        if (visiblePart(form, ctx) == null) {
            st.hidden = true;
            // Keeping lastT fresh while hidden stops state() from treating the gap as a reset,
            // which would clear the hidden flag and skip the awaken gesture.
            st.lastT = t;
            return false;
        }
        // A queued awakening, or reappearing after being hidden, restarts the awaken gesture.
        if (!preview) {
            // Removing the entry makes a queued awakening one-shot. The preview never consumes it,
            // so the live player still gets it.
            Float pending = PENDING.remove(player.getId());
            if (pending != null || st.hidden) {
                st.awakenAt = t;
                // Reappearing after being hidden gives a 20-tick gesture, half the 40 of a queued
                // awaken().
                st.awakenLen = pending != null ? pending : 20f;
                st.roared = false;
            }
        }
        st.hidden = false;

        DragonFormState.Spec spec = DragonFormState.parse(form.def(), form.values());
        // The synced look wins for the live player.
        DragonFormState.Spec synced = DragonFormState.spec(player);
        // The preview always shows the outfit's own look, even when a synced one exists.
        int look = synced != null && !preview ? synced.look() : spec.look();
        double size = DragonFormState.scale(player, spec);

        boolean swimming = ctx.swimming()
                || !preview && player.isInWater()
                && !player.onGround() && player.getFluidHeight(FluidTags.WATER) > 0.5;
        boolean flying = !swimming && ctx.flying();
        boolean airborne = flying || swimming;

        Vec3 pos = player.getPosition(partial);
        double dx = preview ? 0 : player.getX() - player.xo;
        double dy = preview ? 0 : player.getY() - player.yo;
        double dz = preview ? 0 : player.getZ() - player.zo;
        float moving = (float) Math.sqrt(dx * dx + dz * dz);
        float bodyYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        // The clamp to 0..4 ticks stops a stalled frame from jumping the easing, and a backward
        // step gives 0.
        float dt = Mth.clamp(t - st.lastT, 0f, 4f);
        st.lastT = t;
        // Exponential easing keeps the rate the same at any frame rate. At dt=1, k≈0.30 and
        // slow≈0.18; at dt=4, k≈0.75.
        float k = 1 - (float) Math.exp(-dt * 0.35f);
        float slow = 1 - (float) Math.exp(-dt * 0.2f);

        // Gait phase advances with distance travelled.
        if (preview) {
            st.travel += dt * ctx.walkAmt() * WALK_SPEED;
        } else {
            // dx, dy and dz are per-tick displacements, so scaling by dt in ticks gives the
            // distance covered this frame.
            st.travel += dt * (swimming
                    ? Math.sqrt(dx * dx + dy * dy + dz * dz)    // full 3D distance while swimming
                    : moving);
        }
        // No stride while flying.
        float stride = flying ? 0f : preview
                ? Mth.clamp(ctx.walkAmt() * 1.6f, 0f, 1f)
                : Mth.clamp(moving / WALK_SPEED, 0f, 1f);
        // Legs keep paddling while swimming.
        if (swimming) {
            stride = Math.max(0.35f, stride);
        }
        st.stride += (stride - st.stride) * k;
        // Airborne speed reaches 1 at 0.6 blocks per tick.
        st.speed += ((airborne ? Mth.clamp(moving / 0.6f, 0, 1) : 0) - st.speed) * k;
        // dy is per-tick already - the diving threshold is blocks per tick, not per second.
        boolean diving = flying && (dy < -0.3 || (player.isFallFlying() && dy < -0.1));
        st.glide += ((diving ? 1f : flying && player.isFallFlying() ? 0.55f : 0f) - st.glide) * k;
        // A climb of 0.2 blocks per tick tilts 12 degrees; the clamp is ±25.
        st.climb += ((flying ? (float) Mth.clamp(dy * 60, -25, 25) : 0f) - st.climb) * slow;
        st.crouch += ((player.isCrouching() && !airborne ? 1f : 0f) - st.crouch) * k;
        // Offset to the floor below while off the ground.
        double rawGround = preview || player.onGround()
                ? 0 : (swimming ? -64.0 : ground(player, pos));

        // Flight simulation: wing opening, beat rate, pitch and power.
        DragonFlight.Out fl = DragonFlight.update(st.flight, dt, flying,
                preview ? 0.4 : moving,
                preview ? 0 : dy, player.isSprinting(), -rawGround, 0.55);

        st.open = fl.open();
        if (flying || st.open > 0.05f) {
            // Wing beats slow while gliding.
            st.flap += dt * (0.22f + 0.12f * st.speed) * fl.rate() * (1 - 0.8f * st.glide);
        }
        // wrapDegrees keeps a turn across ±180 from reading as a near-full spin.
        float turnRate = preview ? 0 : Mth.wrapDegrees(player.yBodyRot - player.yBodyRotO);
        st.bank += ((flying ? Mth.clamp(-turnRate * 0.06f, -0.6f, 0.6f) : 0) - st.bank) * slow;
        // The body arcs into turns.
        st.turn += (Mth.clamp(turnRate * 0.05f, -0.8f, 0.8f) - st.turn) * slow;
        boolean running = !airborne && !preview
                && player.isSprinting() && moving > 0.05f;
        st.run += ((running ? 1f : 0f) - st.run) * k;
        st.swim += ((swimming ? 1f : 0f) - st.swim) * k;

        st.sprint += ((player.isSprinting() ? 1f : 0f) - st.sprint) * k;
        // The head follows the gaze with some lag.
        float headYaw = Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot);
        // Clamp the look pitch.
        float xRot = Mth.clamp(player.getViewXRot(partial), -50, 60);
        // NaN means a new or reset state, so the head snaps to the gaze instead of swinging in
        // from zero.
        if (Float.isNaN(st.headYaw)) {
            st.headYaw = headYaw;
            st.headPitch = xRot;
        }
        // The head eases 1.6 times faster than the body. The cap at 1 stops it overshooting on
        // long frames.
        float kHead = Math.min(1f, k * 1.6f);
        // Wrapping the difference turns the head the short way round.
        st.headYaw += Mth.wrapDegrees(headYaw - st.headYaw) * kHead;
        st.headPitch += (xRot - st.headPitch) * kHead;
        Vec3 headDir = Vec3.directionFromRotation(st.headPitch, st.headYaw);
        // Body pitch follows look and climb while airborne, plus the flight simulation's pitch.
        st.pitch += ((airborne ? Mth.clamp(-xRot * 0.45f + st.climb, -45, 45) : 0) + fl.pitch() - st.pitch) * k;
        // Smooth the ground offset while off the ground.
        double targetGround = preview ? 0 : swimming ? -6.0
                : (player.onGround() ? 0 : Math.max(GROUND_FLOOR, rawGround));
        // On the ground or in preview the offset snaps, so landing shows no lag.
        st.ground = (player.onGround() || preview) ? targetGround
                : st.ground + (targetGround - st.ground) * k;

        float swing = player.getAttackAnim(partial);

        // Which side strikes depends on the swinging hand and the main arm.
        float punch = swing > 0f ? Mth.sin(swing * Mth.PI) : 0f;
        // The strike is on the right when the main hand swings with a right main arm, or the off
        // hand swings with a left one.
        boolean mainRight = (player.swingingArm == InteractionHand.MAIN_HAND)
                == (player.getMainArm() == HumanoidArm.RIGHT);
        float punchRight = mainRight ? punch : 0f;
        float punchLeft = mainRight ? 0f : punch;

        // Hurt flash, fading over the hurt duration.
        float hurt = player.hurtTime > 0 && player.hurtDuration > 0
                ? Mth.clamp((player.hurtTime - partial) / player.hurtDuration, 0f, 1f) : 0f;
        // Fade out over 20 ticks of death.
        float dragonDeath = player.deathTime > 0
                ? 1f - Mth.clamp((player.deathTime + partial) / 20f, 0f, 1f) : 1f;

        // Idle jaw motion, opened further by sprinting and punching.
        float jaw = 0.06f + 0.04f * Mth.sin(t * 0.05f) + 0.12f * st.sprint + 0.45f * punch;
        float open = st.open;

        // The awaken gesture grows the dragon in and roars once.
        float awakenAge = Float.isNaN(st.awakenAt) ? Float.MAX_VALUE : t - st.awakenAt;
        boolean awakening = !preview && awakenAge >= 0 && awakenAge < st.awakenLen;
        float grow = 1;
        if (awakening) {
            grow = VFXHelper.Firing.dragonAwakenGrow(awakenAge, st.awakenLen);
            // The wings open from grow 0, peak near grow 0.42 and are back to the eased value by
            // about 0.83.
            open = Math.max(open, (float) Math.sin(Math.PI * Math.min(1, grow * 1.2f)));
            // The jaw only opens past grow 0.3 and is widest at 0.65.
            jaw = Math.max(jaw, 0.9f * (float) Math.sin(Math.PI
                    * Mth.clamp((grow - 0.3f) / 0.7f, 0, 1)));
            // The growl waits until the dragon has started to grow. Larger sizes lower the pitch,
            // e.g. size 0.4 gives 1.0, within 0.8..1.6.
            if (grow > 0 && !st.roared) {
                st.roared = true;
                player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.5f,
                        (float) Mth.clamp(1.6 - size * 1.5, 0.8, 1.6), false);
            }
        }

        // Synced rest level: sit, lie, sleep.
        long[] synced0 = preview ? null : DragonFormState.pose(true, player.getId());
        int rest = synced0 == null ? 0 : (int) synced0[0];

        float restK = 1 - (float) Math.exp(-dt * 0.09f);
        // Each rest stage needs the previous one mostly in (above 0.8) and holds it while it is
        // above 0.15. Stages ease in as sit, lie, sleep and unwind in reverse.
        st.sit += ((rest >= 1 || st.lie > 0.15f ? 1f : 0f) - st.sit) * restK;
        st.lie += ((rest >= 2 && st.sit > 0.8f || st.sleep > 0.15f ? 1f : 0f) - st.lie) * restK;
        // Sleep only once lying.
        st.sleep += ((rest >= 3 && st.lie > 0.8f ? 1f : 0f) - st.sleep) * restK;

        if (!preview) {
            // Soak time is capped at 60. Landing after more than 10 starts local action 6. Shallow
            // water holds the count, and dry air drains it at half rate.
            boolean submerged = player.isInWater() && player.getFluidHeight(FluidTags.WATER) > 0.4;
            if (submerged) {
                st.soaked = Math.min(60f, st.soaked + dt);
            } else if (st.soaked > 10f && player.onGround()) {
                st.localAction = 6;
                st.localStart = t;
                st.soaked = 0f;
            } else if (!player.isInWater()) {
                st.soaked = Math.max(0f, st.soaked - dt * 0.5f);
            }
        }

        // The synced action wins over a local one.
        int action = 0;
        float action01 = -1f;
        if (synced0 != null && synced0[1] != 0) {
            // The synced action is aged in game ticks from its synced start, not in frame time.
            float actAge = (player.level().getGameTime() - synced0[2]) + partial;
            action01 = DragonActions.progress((int) synced0[1], actAge);
            // A negative progress means the action has ended, so no action is shown.
            action = action01 >= 0f ? (int) synced0[1] : 0;
        }
        // A local action plays only when no synced action is active. It is dropped once its
        // progress runs out.
        if (action == 0 && !Float.isNaN(st.localStart)) {
            action01 = DragonActions.progress(st.localAction, t - st.localStart);
            if (action01 >= 0f) action = st.localAction;
            else st.localStart = Float.NaN;
        }

        VFXHelper.Firing.DragonMotion motion = new VFXHelper.Firing.DragonMotion(
                fl.power(), fl.hover(), st.sit, st.lie, st.sleep,
                action, action01).withChain(st.tail, pos, preview ? 1f : dt);

        // Camera position relative to the player.
        Vec3 cam = Minecraft.getInstance().getEntityRenderDispatcher().camera.getPosition()
                .subtract(pos);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        layers.outlines = form.outline();
        VFXHelper.Firing.WdStyle style = new VFXHelper.Firing.WdStyle(
                body(synced, spec, ctx), spec.horns(), spec.wings(), spec.scales(),
                spec.variant(), spec.crest(), spec.extras(), spec.markings(),
                spec.build(), spec.scaleRgb(), spec.bellyRgb(), spec.hornRgb(),
                spec.membraneRgb(),
                spec.eyeRgb(), spec.form(), spec.wingPattern(), spec.scalePattern(),
                spec.patternRgb(), spec.claws(), spec.underbelly(),
                spec.eyeRgbRight(), spec.hornRgbRight(), spec.membraneRgbRight(),
                spec.head(), spec.tail(), spec.tailLength(), spec.sex(),
                spec.wingPairs(), amphibian(spec.amphibian()), spec.maneRgb());
        VFXHelper.Firing.dragonForm(layers, null, cam,
                bodyYaw, st.pitch, st.bank, headDir,
                t, size, (float) st.travel, st.speed, st.stride, st.flap, open, st.glide,
                jaw, punchLeft, punchRight, Math.max(st.crouch * 0.6f, fl.crouch()), st.run, st.swim, st.turn, grow, motion,
                hurt, ctx.bright(), st.ground, look, style, dragonDeath, player.getId());

        if (awakening) {
            VFXHelper.Firing.dragonAwaken(layers, null, cam, awakenAge, st.awakenLen,
                    1.8 * player.getScale(), size, bodyYaw, look, style, dragonDeath, player.getId());
        }

        layers.emit(buffers, pose);
        // Returns false while the awaken gesture has not yet grown in (grow still 0).
        return !awakening || grow > 0;
    }

    /** Queues the awaken gesture for {@code entityId}. */
    public static void awaken(int entityId) {
        // Repeated calls before the next render replace each other rather than stacking.
        PENDING.put(entityId, AWAKEN_TICKS);
    }

    /** Converts the spec's amphibian traits to render style, or null. */
    @Nullable
    private static VFXHelper.Firing.WdAmphibian amphibian(@Nullable DragonFormState.Amphibian amph) {
        if (amph == null) return null;
        return new VFXHelper.Firing.WdAmphibian(amph.species(), amph.element(),
                amph.gills(), amph.fins(), amph.gillRgb(), amph.gillTipRgb(), amph.finRgb());
    }

    /** Body from the synced spec for the live player, else the outfit's. */
    private static int body(@Nullable DragonFormState.Spec synced,
                            DragonFormState.Spec spec, CosmeticPartRenderer.Context ctx) {
        // ctx.physics() is the live-player test here, matching !preview in render().
        return synced != null && ctx.physics() ? synced.body() : spec.body();
    }

    private static State state(Player player, float t, boolean preview) {
        long now = Util.getMillis();
        // Sweeps run at most every 10 s and drop states unseen for 10 s.
        if (now - lastSweep > 10_000) {             // sweep states unused for 10 s
            lastSweep = now;
            STATES.values().removeIf(s -> now - s.seen > 10_000);
            PREVIEW_STATES.values().removeIf(s -> now - s.seen > 10_000);
        }
        State st = (preview ? PREVIEW_STATES : STATES)
                .computeIfAbsent(player.getId(), id -> new State());
        // Time running backward or a gap over 40 ticks resets the state. The head snaps and the
        // hidden flag clears, so no awaken gesture follows.
        if (Float.isNaN(st.lastT) || t < st.lastT || t - st.lastT > 40) {
            st.lastT = t;
            st.headYaw = Float.NaN;
            st.hidden = false;
        }
        st.seen = now;
        return st;
    }

    /** Offset from the player down to the floor within the probe range, or -64 on a miss. */
    private static double ground(Player player, Vec3 pos) {
        // Starting 0.1 above the feet lets a floor at foot level still register. The result is
        // negative or zero below the player.
        Vec3 from = pos.add(0, 0.1, 0);
        BlockHitResult hit = player.level().clip(new ClipContext(from,
                from.subtract(0, GROUND_PROBE, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? -64.0
                : hit.getLocation().y - pos.y;
    }

    /** Client session boundary: drop every per-player memo. */
    public static void clear() {
        STATES.clear();
        PREVIEW_STATES.clear();
        PENDING.clear();
    }
}
