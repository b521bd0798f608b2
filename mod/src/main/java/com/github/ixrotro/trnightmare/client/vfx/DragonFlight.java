package com.github.ixrotro.trnightmare.client.vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Locomotion state machine and pose drive values for the dragon mount.
 *
 * <p>Flight modes (takeoff, flap, glide, sprint, hover, landing) switch with
 * rate-limited transitions, and the drive values for the wings and body are
 * smoothed every frame toward each mode's targets. Also supplies rider and
 * pivot placement helpers. Pure math, no rendering code.
 */
public final class DragonFlight {

    /**
     * Modes are plain int constants, compared and stored as ints in State.
     */
    public static final int GROUND  = 0;
    public static final int TAKEOFF = 1;
    public static final int FLAP    = 2;
    public static final int GLIDE   = 3;
    public static final int SPRINT  = 4;
    public static final int HOVER   = 5;
    public static final int LANDING = 6;

    private static final float TAKEOFF_TICKS = 18f;
    /** Time from touchdown to settled GROUND. */
    private static final float LANDING_TICKS = 16f;
    /** Time a new mode must stay wanted before it is taken over. */
    private static final float SETTLE_TICKS  = 6f;
    /** Level cruise: after the warmup, glide this long, then flap this long,
     *  repeating. */
    private static final float CRUISE_GLIDE_TICKS  = 90f;
    private static final float CRUISE_FLAP_TICKS   = 34f;
    private static final float CRUISE_WARMUP_TICKS = 40f;

    /**
     * Lifting off below this height plays TAKEOFF; above it, flight goes straight to FLAP.
     */
    private static final float GROUND_HEIGHT  = 2.5f;
    /**
     * Stopping flight below this height plays LANDING; higher up, the mode snaps to GROUND.
     */
    private static final float SHORT_JUMP_MAX = 4f;
    private static final float CLIMB_RATE     = 0.25f;
    private static final float EFFORT_RATE   = 0.3f;
    private static final float CROUCH_RATE   = 0.6f;

    private DragonFlight() {}

    /** Per-entity flight state. */
    public static final class State {
        int mode = GROUND;
        /**
         * -1 means that no mode is pending.
         */
        int pending = -1;
        float pendingTime;
        float timer;
        float cruise;   // time spent in level cruise
        float power, rate, hover, crouch, pitch, open;

        public int mode() { return mode; }
    }

    /** Evaluated drive values for this frame. */
    public record Out(float power, float rate, float hover, float crouch, float pitch, float open) {}

    /**
     * Advances the state machine and evaluates the drive values.
     *
     * @param altitude     height above the ground
     * @param climb        vertical speed (+ up)
     * @param boost        boosted flight requested
     */
    public static Out update(State st, float dt, boolean flying,
                             double speed, double climb, boolean boost,
                             double altitude, double cruiseSpeed) {
        // Immediate edges: lifting off (takeoff close to the ground) and
        // coming down (landing close to the ground).
        if (flying && (st.mode == GROUND || st.mode == LANDING)) {
            // These edges bypass the settle delay and clear any pending mode.
            st.mode = altitude < GROUND_HEIGHT ? TAKEOFF : FLAP;
            st.timer = 0f;
            st.pending = -1;
        } else if (!flying && st.mode != GROUND && st.mode != LANDING) {
            st.mode = altitude < SHORT_JUMP_MAX ? LANDING : GROUND;
            st.timer = 0f;
            st.pending = -1;
        }

        st.timer += dt;
        if (st.mode == TAKEOFF && st.timer >= TAKEOFF_TICKS) st.mode = FLAP;
        else if (st.mode == LANDING && st.timer >= LANDING_TICKS) st.mode = GROUND;

        // Airborne: a wanted mode must hold for a while before it is taken.
        if (flying && st.mode != TAKEOFF) {
            int want = choose(st, dt, speed, climb, boost, cruiseSpeed);
            if (want == st.mode) {
                st.pending = -1;
            } else {
                // A new candidate starts at 0 and only accumulates on later frames, so a switch
                // takes hysttime plus one frame.
                if (want != st.pending) { st.pending = want; st.pendingTime = 0f; }
                else st.pendingTime += dt;
                float hysttime = (want == HOVER || want == SPRINT)
                        ? 3f : SETTLE_TICKS;
                if (st.pendingTime >= hysttime) {
                    st.mode = want;
                    st.timer = 0f;
                    st.pending = -1;
                }
            }
        }

        // Targets per mode, smoothed a frame toward them.
        float tPower = 1f, tRate = 0f, tHover = 0f, tCrouch = 0f;
        float tPitch = 0f, tOpen = 1f;
        switch (st.mode) {
            case TAKEOFF -> {
                float p = Mth.clamp(st.timer / TAKEOFF_TICKS, 0f, 1f);
                // Crouch first, then beat hard while the wings open.
                tCrouch = p < 0.3f ? p / 0.3f : Math.max(0f, 1f - (p - 0.3f) / 0.2f);
                tPower = 1.5f;
                tRate = p < 0.3f ? 0f : 1.5f;
                tOpen = Math.min(1f, p * 2.5f);
                tPitch =  18f * Mth.sin((float) Math.PI * p);
                tHover = 0.5f;
            }
            case FLAP -> { tPower = 1f; tRate = 1f; }
            case GLIDE -> { tPower = 0.06f; tRate = 0.15f; }
            case SPRINT -> { tPower = 1.25f; tRate = 1.5f; tPitch = -6f; }
            case HOVER -> { tPower = 1.35f; tRate = 0.85f; tHover = 1f; }
            case LANDING -> {
                // Beat during the first half, then fold the wings while
                // pitch and hover ramp down.
                float p = Mth.clamp(st.timer / LANDING_TICKS, 0f, 1f);
                tPower = 1.3f;
                tRate = p < 0.5f ? 1.7f : 0f;
                tPitch = 22f * (1f - p);
                tHover = 0.6f * (1f - p);
                // The wings begin folding at p 0.45 and are closed at p 1.
                tOpen = 1f - Mth.clamp((p - 0.45f) / 0.55f, 0f, 1f);
            }
            default -> { tOpen = 0f; }
        }
        // The exponential form makes the smoothing rate-independent. Example: dt 1 gives k of
        // about 0.26 and kc of about 0.45.
        float k = 1f - (float) Math.exp(-dt * EFFORT_RATE);
        float kc = 1f - (float) Math.exp(-dt * CROUCH_RATE);
        st.power += (tPower - st.power) * k;
        st.rate += (tRate - st.rate) * k;
        st.hover += (tHover - st.hover) * k;
        st.crouch += (tCrouch - st.crouch) * kc;
        st.pitch += (tPitch - st.pitch) * k;
        st.open += (tOpen - st.open) * kc;

        return new Out(st.power, st.rate, st.hover, st.crouch, st.pitch, st.open);
    }

    private static int choose(State st, float dt, double speed, double climb, boolean boost, double cruiseSpeed) {
        double cval = Mth.clamp(climb / CLIMB_RATE, -1.0, 1.0);
        // Nearly still in the air: hover.
        if (speed < 0.12 && Math.abs(climb) < 0.2) {
            st.cruise = 0f;
            return HOVER;
        }
        // Total effort: climbing adds, diving subtracts, boost adds, and
        // speed relative to cruise speed shifts it either way.
        double effort = 0.45
                + 0.7 * Math.max(0, cval)
                - 0.6 * Math.max(0, -cval)
                + (boost ? 0.6 : 0.0)
                + 0.35 * Mth.clamp(speed / Math.max(0.05, cruiseSpeed) - 1.0, -1.0, 1.0);
        // Hysteresis: sprint is entered above 1.05 but kept down to 0.85. Boost always sprints.
        if (!boost && !(effort > (st.mode == SPRINT ? 0.85 : 1.05))) {
            boolean level = Math.abs(climb) < 0.06 && speed > 0.25;
            if (level && effort > 0.35) {
                st.cruise += dt;
                // The pattern is flap for 40, then glide for 90 and flap for 34, on a repeating
                // 124 cycle. Leaving level flight restarts it.
                if (st.cruise > CRUISE_WARMUP_TICKS) {
                    // Alternate a long glide with a short flapping stretch.
                    float q = (st.cruise - CRUISE_WARMUP_TICKS) % (CRUISE_GLIDE_TICKS + CRUISE_FLAP_TICKS);
                    return q < CRUISE_GLIDE_TICKS ? GLIDE : FLAP;
                }
                return FLAP;
            }
            st.cruise = 0f;
            // Hysteresis: while gliding, effort must pass 0.6 to return to flapping.
            return effort > (st.mode == GLIDE ? 0.6 : 0.35) ? FLAP : GLIDE;
        }
        st.cruise = 0f;
        return SPRINT;
    }

    /** The rider's seat: behind the head along the horizontal look direction
     *  and raised above it, higher when horned. */
    public static Vec3 pilotPoint(Vec3 head, Vec3 look, double s, boolean horned) {
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down gives no backward offset.
        Vec3 back = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize().scale(1.3 * s);
        return head.subtract(back).add(0.0, (horned ? 2.8 : 2.05) * s, 0.0);
    }

    public static Vec3 frontPivot(Vec3 neck, double s) {
        return neck.add(0.0, 0.6 * s, 0.0);
    }

    public static Vec3 backPivot(Vec3 chest, double radius, double s, boolean flying) {
        return chest.add(0.0, (radius + (flying ? 1.9 : 1.4)) * s, 0.0);
    }

    public static double rideDistance(boolean reverse, boolean flying, float speed) {
        double base = reverse ? 7.0 : flying ? 11.0 : 9.0;
        // Forward flight pulls further back with speed.
        return base * (flying && !reverse
                ? 1.0 + 0.25 * Math.max(0f, Math.min(1f, speed))
                : 1.0);
    }
}
