/*
 * Registers the keyframed pose clips for the Battlewill arts, each built through PoseClip's fluent
 * builder: a name and length, optional loop, stance and noFirstPerson flags, a blend pair, then
 * per-part tracks or additive layers of keys, finished by register(). register() is the only entry
 * point; it runs one private method per art once, guarded by a static flag, and those methods keep
 * no state of their own. A key's first number is its place on the clip's timeline, followed by
 * three angles, optionally three more numbers, and an ease. In every one-shot clip the last key
 * sits exactly on the length passed to builder, and in the 20- and 40-frame loops each multi-key
 * track ends on a copy of its first key.
 */
package com.github.ixrotro.trnightmare.client.anim;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;

/** PoseClip definitions for Battlewill arts. Authored angles are in degrees. */
public final class BattlewillClips {
    /**
     * The only state this class keeps; it becomes true once register() has started and is never
     * reset.
     */
    private static boolean registered;

    /**
     * Private and empty because the class is used only through its static methods.
     */
    private BattlewillClips() {}

    /**
     * Builds and registers every Battlewill clip by calling one private method per art, in the
     * order listed. Repeat calls do nothing, so callers need not track whether it already ran.
     */
    public static void register() {
        // Second and later calls return here with nothing built.
        if (registered) return;
        // Set before any builder runs, so if one of them throws, the flag stays true and a later
        // call registers nothing further.
        registered = true;
        // Registers two clips: the looping moonless_draw_sheath and the one-shot
        // moonless_draw_slash, which starts from the sheath's frame-0 pose.
        moonless();
        // Registers the single 18-frame rising_dragon one-shot.
        risingDragon();
        // Registers thousand_cuts_loop and thousand_cuts_finisher as separate clips; the
        // finisher's first keys do not reuse the loop's pose.
        thousandCuts();
        // Registers swallow_throw and swallow_catch, both 12-frame one-shots that key only the
        // body and arms.
        swallow();
        // Registers sky_walk_tuck, which keys the body, both arms and both legs but adds no head
        // layer.
        skyWalk();
        // Registers presence_stance, the longest one-shot here at 32 frames.
        presence();
        // Registers three looping idle stances and three strike one-shots named by
        // ArtSupport.CLIP_STYLE_IDLE and CLIP_STYLE_STRIKE at indices 0, 1 and 2, so each array
        // needs at least three entries or the array access throws. The idles all use a 6, 6 blend
        // and loop over 40, 20 and 40 frames; the third sways through five keys ten frames apart,
        // its body roll going -8, 0, 8, 0, -8. The first strike (9 frames) lifts the right arm to
        // -150 at frame 2 and drops it to -60 by frame 4.
        styles();
        // Registers the single take_over_stance one-shot.
        takeOver();
        // Registers three clips: alchemist_clap (12 frames), alchemist_slam (18) and the looping
        // alchemist_chant (20). The slam's arm keys at frames 0, 3 and 5 copy the clap's exactly,
        // so both open with the same clap, though the body differs at frame 5 (6 in the clap, 4 in
        // the slam). In the slam, frames 9 and 13 hold nearly the same pose (body pitch 38 then
        // 36) before the return at 18. The left arm mirrors the right with the last two angles
        // negated, e.g. right -85, 25, 10 against left -85, -25, -10 at frame 3, so edit both
        // sides together.
        alchemy();
    }

    // --- Alchemist: a hard clap, a two-handed slam, and a looping chant ---

    private static void alchemy() {
        // Both arms swing in and meet in front, with a small body bob.
        PoseClip.builder("alchemist_clap", 12).blend(1, 4)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(3, -4, 0, 0, PoseClip.Ease.OUT),
                        PoseClip.key(5, 6, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, 0, 0, 5),
                        PoseClip.key(3, -85, 25, 10, PoseClip.Ease.OUT),
                        PoseClip.key(5, -80, -32, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(8, -78, -30, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(12, 0, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, -5),
                        PoseClip.key(3, -85, -25, -10, PoseClip.Ease.OUT),
                        PoseClip.key(5, -80, 32, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(8, -78, 30, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(12, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .register();

        // Clap, then the body pitches forward and both hands slam toward the ground.
        // The head stays raised through the impact and the legs brace with a lowered stance.
        PoseClip.builder("alchemist_slam", 18).blend(1, 5)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(3, -4, 0, 0, PoseClip.Ease.OUT),
                        PoseClip.key(5, 4, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(9, 38, 0, 0, 0, 2.6f, 0.0f, PoseClip.Ease.IN),
                        PoseClip.key(13, 36, 0, 0, 0, 2.6f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .additive(PoseClip.Part.HEAD,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(9, -25, 0, 0, PoseClip.Ease.IN),
                        PoseClip.key(13, -25, 0, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, 0, 0, 5),
                        PoseClip.key(3, -85, 25, 10, PoseClip.Ease.OUT),
                        PoseClip.key(5, -80, -32, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(9, -40, -8, 4, 0, 2.6f, 0.0f, PoseClip.Ease.IN),
                        PoseClip.key(13, -42, -8, 4, 0, 2.6f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, 0, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, -5),
                        PoseClip.key(3, -85, -25, -10, PoseClip.Ease.OUT),
                        PoseClip.key(5, -80, 32, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(9, -40, 8, -4, 0, 2.6f, 0.0f, PoseClip.Ease.IN),
                        PoseClip.key(13, -42, 8, -4, 0, 2.6f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(9, -55, 0, 6, 0, 0.6f, 1.2f, PoseClip.Ease.IN),
                        PoseClip.key(13, -55, 0, 6, 0, 0.6f, 1.2f, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(9, 25, 0, -6, 0, 0.6f, 1.2f, PoseClip.Ease.IN),
                        PoseClip.key(13, 25, 0, -6, 0, 0.6f, 1.2f, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .register();

        // Looping chant: crouched forward lean with both hands held low, gently breathing.
        PoseClip.builder("alchemist_chant", 20).loop().blend(3, 4)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 34, 0, 0, 0, 2.8f, 0.0f, PoseClip.Ease.IN_OUT),
                        PoseClip.key(10, 37, 0, 0, 0, 3.0f, 0.0f, PoseClip.Ease.IN_OUT),
                        PoseClip.key(20, 34, 0, 0, 0, 2.8f, 0.0f, PoseClip.Ease.IN_OUT))
                .additive(PoseClip.Part.HEAD,
                        PoseClip.key(0, -24, 0, 0, PoseClip.Ease.LINEAR))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -36, -6, 6, 0, 2.8f, 0.0f, PoseClip.Ease.IN_OUT),
                        PoseClip.key(10, -38, -6, 6, 0, 3.0f, 0.0f, PoseClip.Ease.IN_OUT),
                        PoseClip.key(20, -36, -6, 6, 0, 2.8f, 0.0f, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -36, 6, -6, 0, 2.8f, 0.0f, PoseClip.Ease.IN_OUT),
                        PoseClip.key(10, -38, 6, -6, 0, 3.0f, 0.0f, PoseClip.Ease.IN_OUT),
                        PoseClip.key(20, -36, 6, -6, 0, 2.8f, 0.0f, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, -80, 0, 8, 0, 0.6f, 1.6f, PoseClip.Ease.LINEAR))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 12, 0, -6, 0, 0.6f, 1.6f, PoseClip.Ease.LINEAR))
                .register();
    }

    // --- Take Over: the activation stance. The body lurches forward, the head snaps up,
    //     both arms spread out grasping, and the legs dig in as it rises back up;
    //     tension decays out over the last frames. ---

    private static void takeOver() {
        // A 26-frame one-shot in phases: rest at 0, a forward lunge at 5 (body pitch 22), a recoil
        // past upright at 11 (body -10, head -22), a hold to 20 that eases slightly (body -8, head
        // -18, arm roll 55 to 50), then rest at 26. The leg keys at 11 and 20 are identical. Each
        // left-arm key mirrors the right-arm one with the third angle negated, e.g. right 55
        // against left -55 at frame 11, while the leg pairs differ in their first angle as well.
        PoseClip.builder("take_over_stance", 26).blend(2, 6)
                .track(PoseClip.Part.BODY,
                        // eager lunge forward, brief square recover, settle
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(5, 22, 0, 0, 0, 2.4f, 0.0f, PoseClip.Ease.OUT),
                        PoseClip.key(11, -10, 0, 0, 0, 0.4f, 0.0f, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(20, -8, 0, 0, 0, 0.4f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(26, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .additive(PoseClip.Part.HEAD,
                        // snap the head up and out as the lunge lands
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(5, 18, 0, 0, PoseClip.Ease.OUT),
                        PoseClip.key(11, -22, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(20, -18, 0, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(26, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        // both arms reach forward and spread, grasping outward
                        PoseClip.key(0, 0, 0, 5),
                        PoseClip.key(5, -30, 0, -20, 0, 2.4f, 0.0f, PoseClip.Ease.OUT),
                        PoseClip.key(11, 15, 0, 55, 0, 0.4f, 0.0f, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(20, 12, 0, 50, 0, 0.4f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(26, 0, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, -5),
                        PoseClip.key(5, -30, 0, 20, 0, 2.4f, 0.0f, PoseClip.Ease.OUT),
                        PoseClip.key(11, 15, 0, -55, 0, 0.4f, 0.0f, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(20, 12, 0, -50, 0, 0.4f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(26, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(5, -25, 0, 10, 0, 0.6f, 1.2f, PoseClip.Ease.OUT),
                        PoseClip.key(11, 0, 0, 14, 0, 0.3f, 0.0f, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(20, 0, 0, 14, 0, 0.3f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(26, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(5, 18, 0, -10, 0, 0.6f, 1.2f, PoseClip.Ease.OUT),
                        PoseClip.key(11, 0, 0, -14, 0, 0.3f, 0.0f, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(20, 0, 0, -14, 0, 0.3f, 0.0f, PoseClip.Ease.LINEAR),
                        PoseClip.key(26, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .register();
    }

    // --- Moonless Way: draw-sheath stance + draw slash ---

    private static void moonless() {
        // A 20-frame loop that breathes between frame 0 and frame 10 by 2 to 3 degrees (body pitch
        // 28 to 30, yaw -25 to -27, right arm -40 to -43, left arm -22 to -24), then returns to
        // the frame-0 values at 20. The head and legs have one key each, so they stay fixed for
        // the whole cycle. moonless_draw_slash reuses the frame-0 body, arm and leg values as its
        // start, so a change here needs the same change there.
        PoseClip.builder("moonless_draw_sheath", 20).loop().blend(4, 3)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 28, -25, 0, 0, 3.2f, 0, PoseClip.Ease.IN_OUT),
                        PoseClip.key(10, 30, -27, 0, 0, 3.4f, 0, PoseClip.Ease.IN_OUT),
                        PoseClip.key(20, 28, -25, 0, 0, 3.2f, 0, PoseClip.Ease.IN_OUT))
                .additive(PoseClip.Part.HEAD,
                        PoseClip.key(0, -18, 20, 0, 0, 4.2f, 0, PoseClip.Ease.LINEAR))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -40, 0, -38, 0, 3.2f, 0, PoseClip.Ease.IN_OUT),
                        PoseClip.key(10, -43, 0, -40, 0, 3.4f, 0, PoseClip.Ease.IN_OUT),
                        PoseClip.key(20, -40, 0, -38, 0, 3.2f, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -22, 0, 6, 0, 3.2f, 0, PoseClip.Ease.IN_OUT),
                        PoseClip.key(10, -24, 0, 6, 0, 3.4f, 0, PoseClip.Ease.IN_OUT),
                        PoseClip.key(20, -22, 0, 6, 0, 3.2f, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, -18, 0, 8, 0, 0.2f, 3.9f, PoseClip.Ease.LINEAR))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 14, 0, -6, 0, 0.2f, 3.9f, PoseClip.Ease.LINEAR))
                .register();

        // A 14-frame one-shot whose frame-0 body, arm and leg keys equal the sheath loop's frame
        // 0. The strike lands by frame 2, where body yaw swings from -25 to 35 and the right arm
        // reaches -100, 70, 40, and the pose holds near that until frame 8 before easing out by
        // 14. The head, left arm and legs skip the frame-8 key and run straight from 2 to 14. The
        // right arm ends at -20, 10, 5 rather than at zero.
        PoseClip.builder("moonless_draw_slash", 14).blend(1, 5)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 28, -25, 0, 0, 3.2f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(2, 12, 35, 0, 0, 1.0f, 0, PoseClip.Ease.OUT),
                        PoseClip.key(8, 10, 32, 0, 0, 0.8f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(14, 0, 0, 0, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .additive(PoseClip.Part.HEAD,
                        PoseClip.key(0, -18, 20, 0),
                        PoseClip.key(2, -6, -30, 0, PoseClip.Ease.OUT),
                        PoseClip.key(14, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -40, 0, -38, 0, 3.2f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(2, -100, 70, 40, 0, 1.0f, 0, PoseClip.Ease.OUT),
                        PoseClip.key(8, -95, 75, 45, 0, 0.8f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(14, -20, 10, 5, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -22, 0, 6, 0, 3.2f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(2, 25, 0, -30, 0, 1.0f, 0, PoseClip.Ease.OUT),
                        PoseClip.key(14, 0, 0, -5, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, -18, 0, 8, 0, 0.2f, 3.9f, PoseClip.Ease.LINEAR),
                        PoseClip.key(2, -40, 0, 5, 0, 0, 1.0f, PoseClip.Ease.OUT),
                        PoseClip.key(14, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 14, 0, -6, 0, 0.2f, 3.9f, PoseClip.Ease.LINEAR),
                        PoseClip.key(2, 35, 0, -5, 0, 0, 1.0f, PoseClip.Ease.OUT),
                        PoseClip.key(14, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .register();
    }

    // --- Rising Dragon: uppercut leap, one-shot ---

    private static void risingDragon() {
        // An 18-frame one-shot: a crouch at frame 4 (body pitch 32, right arm 35), a launch at
        // frame 7 with the right arm thrown to -172 and the left leg to -50, a hold to frame 12 on
        // the body and right arm only, and a return by 18. Frame 0 is not neutral, because the
        // body starts pitched 10 while the limbs start at 0 or ±5. The right arm ends at -10
        // rather than at its frame-0 value.
        PoseClip.builder("rising_dragon", 18).blend(2, 5)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 10, 0, 0),
                        PoseClip.key(4, 32, -15, 0, 0, 3.2f, 0, PoseClip.Ease.OUT),
                        PoseClip.key(7, -15, 20, 0, 0, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(12, -12, 18, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .additive(PoseClip.Part.HEAD,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(4, -20, 10, 0, 0, 4.2f, 0, PoseClip.Ease.OUT),
                        PoseClip.key(7, -25, -10, 0, 0, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, 0, 0, 5),
                        PoseClip.key(4, 35, 0, 15, 0, 3.2f, 0, PoseClip.Ease.OUT),
                        PoseClip.key(7, -172, 0, -12, 0, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(12, -165, 0, -10, PoseClip.Ease.LINEAR),
                        PoseClip.key(18, -10, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, -5),
                        PoseClip.key(4, -55, 20, 0, 0, 3.2f, 0, PoseClip.Ease.OUT),
                        PoseClip.key(7, 20, 0, -25, 0, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(18, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(4, -20, 0, 8, 0, 0.2f, 3.9f, PoseClip.Ease.OUT),
                        PoseClip.key(7, 5, 0, 3, 0, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(4, 15, 0, -8, 0, 0.2f, 3.9f, PoseClip.Ease.OUT),
                        PoseClip.key(7, -50, 0, -3, 0, 0, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(18, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .register();
    }

    // --- Thousand Cuts: looping claw-shred combo + finisher ---

    private static void thousandCuts() {
        // A six-frame loop with keys at only 0 and 3 on each moving part: body yaw flips between
        // 25 and -25, and right-arm yaw between 70 and -70, while the left arm goes from -45, -20,
        // 0 to -70, 45, -15. Every body and arm key uses the OUT ease, and no key sits at frame 6.
        // The legs each hold one fixed key.
        PoseClip.builder("thousand_cuts_loop", 6).loop().blend(2, 4)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 8, 25, 0, PoseClip.Ease.OUT),
                        PoseClip.key(3, 8, -25, 0, PoseClip.Ease.OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -80, 70, 20, PoseClip.Ease.OUT),
                        PoseClip.key(3, -95, -70, -10, PoseClip.Ease.OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -45, -20, 0, PoseClip.Ease.OUT),
                        PoseClip.key(3, -70, 45, -15, PoseClip.Ease.OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, -15, 0, 4, PoseClip.Ease.LINEAR))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 15, 0, -4, PoseClip.Ease.LINEAR))
                .register();

        // A 16-frame one-shot that opens with both arms already raised (right -150, left -140) and
        // lifts them further by frame 3 (-172, -165). By frame 6 it drops them to -40 and -45
        // while the body pitch goes from -15 to 28, then holds to 11 and settles by 16. The legs
        // key only frames 0, 6 and 16. Its frame-0 keys do not match thousand_cuts_loop's, so it
        // starts from a different pose than the loop.
        PoseClip.builder("thousand_cuts_finisher", 16).blend(1, 5)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, -12, 0, 0),
                        PoseClip.key(3, -15, -10, 0, PoseClip.Ease.OUT),
                        PoseClip.key(6, 28, 10, 0, PoseClip.Ease.IN),
                        PoseClip.key(11, 25, 8, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(16, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -150, 0, 0),
                        PoseClip.key(3, -172, -10, -5, PoseClip.Ease.OUT),
                        PoseClip.key(6, -40, 15, 10, PoseClip.Ease.IN),
                        PoseClip.key(11, -35, 15, 10, PoseClip.Ease.LINEAR),
                        PoseClip.key(16, 0, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -140, 0, 0),
                        PoseClip.key(3, -165, 10, 5, PoseClip.Ease.OUT),
                        PoseClip.key(6, -45, -15, -10, PoseClip.Ease.IN),
                        PoseClip.key(11, -40, -15, -10, PoseClip.Ease.LINEAR),
                        PoseClip.key(16, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(6, -35, 0, 3, PoseClip.Ease.IN),
                        PoseClip.key(16, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(6, 30, 0, -3, PoseClip.Ease.IN),
                        PoseClip.key(16, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .register();
    }

    // --- Swallow: throw wind-up + claw catch ---

    private static void swallow() {
        // A 12-frame one-shot keyed on the body and both arms only, so the head and legs get no
        // keys from it. At frame 3 the body yaw winds to -35 and right-arm yaw to -80; by frame 5
        // both flip sign (35 and 80). The right arm holds near that pose to frame 8 (-90, 75, 28)
        // and ends at -10, 0, 5 rather than at zero.
        PoseClip.builder("swallow_throw", 12).blend(1, 5)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(3, 5, -35, 0, PoseClip.Ease.OUT),
                        PoseClip.key(5, 5, 35, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -30, 0, 0),
                        PoseClip.key(3, -60, -80, -20, PoseClip.Ease.OUT),
                        PoseClip.key(5, -95, 80, 30, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(8, -90, 75, 28, PoseClip.Ease.LINEAR),
                        PoseClip.key(12, -10, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(3, -40, 30, 0, PoseClip.Ease.OUT),
                        PoseClip.key(5, 15, 0, -20, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(12, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .register();

        // A 12-frame one-shot keyed on the body and right arm only. Unlike most one-shots here, it
        // starts away from rest, with the right arm already at -110 pitch and an OUT ease on the
        // frame-0 key. It pulls in to -70 by frame 3, holds to 7, and ends at -5, 0, 5.
        PoseClip.builder("swallow_catch", 12).blend(1, 5)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, -5, 15, 0, PoseClip.Ease.OUT),
                        PoseClip.key(3, 8, -10, 0, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -110, 30, 10, PoseClip.Ease.OUT),
                        PoseClip.key(3, -70, -10, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(7, -60, -10, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(12, -5, 0, 5, PoseClip.Ease.IN_OUT))
                .register();
    }

    // --- Sky Walk: leap tuck pose ---

    private static void skyWalk() {
        // A 12-frame one-shot that reaches its full tuck at frame 3 and then eases back over the
        // remaining nine frames without a hold. The legs draw up by different amounts (right -75,
        // left -45), and their frame-3 keys carry -2 and -1 as the sixth argument, the only
        // negative values in that slot in the file. The arms spread to ±35 in the third angle.
        PoseClip.builder("sky_walk_tuck", 12).blend(1, 5)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(3, 18, 0, 0, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, 0, 0, 10),
                        PoseClip.key(3, 25, 0, 35, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, -10),
                        PoseClip.key(3, 25, 0, -35, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(3, -75, 0, 4, 0, -2, 0, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(3, -45, 0, -4, 0, -1, 0, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .register();
    }

    // --- Presence of Battlewill stance: both arms out to the sides ---

    private static void presence() {
        // A 32-frame one-shot that rises, holds and releases: every part reaches its pose by frame
        // 6, keeps it to frame 26 for a 20-frame hold, and returns by 32. Only the arms change
        // during the hold, easing from -15, 80 to -12, 76 on the right, with the left mirrored by
        // negating the third angle. The legs move only in the third angle, to ±18.
        PoseClip.builder("presence_stance", 32).blend(2, 6)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(6, -6, 0, 0, 0, 1.0f, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(26, -6, 0, 0, 0, 1.0f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(32, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .additive(PoseClip.Part.HEAD,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(6, -12, 0, 0, 0, 1.0f, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(26, -12, 0, 0, 0, 1.0f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(32, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, 0, 0, 10),
                        PoseClip.key(6, -15, 0, 80, 0, 1.0f, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(26, -12, 0, 76, 0, 1.0f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(32, 0, 0, 5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, -10),
                        PoseClip.key(6, -15, 0, -80, 0, 1.0f, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(26, -12, 0, -76, 0, 1.0f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(32, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(6, 0, 0, 18, 0, 0.6f, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(26, 0, 0, 18, 0, 0.6f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(32, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.LEFT_LEG,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(6, 0, 0, -18, 0, 0.6f, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(26, 0, 0, -18, 0, 0.6f, 0, PoseClip.Ease.LINEAR),
                        PoseClip.key(32, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .register();
    }

    // --- Battle Art Styles ---
    //
    // Idle stances are additive layers on the body and arms only, with no first-person pose.
    // Strike moves are full one-shots with recovery like the rest of the set.

    private static void styles() {
        // Back arm cocked, lead arm up in guard.
        PoseClip.builder(ArtSupport.CLIP_STYLE_IDLE[0], 40).loop().stance().noFirstPerson().blend(6, 6)
                .additive(PoseClip.Part.BODY,
                        PoseClip.key(0, 6, 0, 0), PoseClip.key(20, 8, 0, 0),
                        PoseClip.key(40, 6, 0, 0))
                .additive(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -45, -15, -8), PoseClip.key(20, -48, -15, -8),
                        PoseClip.key(40, -45, -15, -8))
                .additive(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -55, 15, 8), PoseClip.key(20, -58, 15, 8),
                        PoseClip.key(40, -55, 15, 8))
                .register();

        // Quick jab-ready hands, light bob and weave.
        PoseClip.builder(ArtSupport.CLIP_STYLE_IDLE[1], 20).loop().stance().noFirstPerson().blend(6, 6)
                .additive(PoseClip.Part.BODY,
                        PoseClip.key(0, 4, -12, 0), PoseClip.key(10, 6, -14, 0),
                        PoseClip.key(20, 4, -12, 0))
                .additive(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -20, 0, 12), PoseClip.key(10, -24, 0, 14),
                        PoseClip.key(20, -20, 0, 12))
                .additive(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -60, 20, 0), PoseClip.key(10, -64, 22, 0),
                        PoseClip.key(20, -60, 20, 0))
                .register();

        // Slow guard-sway between two poses.
        PoseClip.builder(ArtSupport.CLIP_STYLE_IDLE[2], 40).loop().stance().noFirstPerson().blend(6, 6)
                .additive(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, -6, -8), PoseClip.key(10, 4, 0, 0),
                        PoseClip.key(20, 0, 6, 8), PoseClip.key(30, 4, 0, 0),
                        PoseClip.key(40, 0, -6, -8))
                .additive(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -60, 0, -15), PoseClip.key(20, -55, 0, -10),
                        PoseClip.key(40, -60, 0, -15))
                .additive(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, -25, 0, -10), PoseClip.key(10, -15, 0, -5),
                        PoseClip.key(20, -30, 0, -15), PoseClip.key(30, -15, 0, -5),
                        PoseClip.key(40, -25, 0, -10))
                .register();

        // Strike one-shots — the actual attack burst.

        PoseClip.builder(ArtSupport.CLIP_STYLE_STRIKE[0], 9).blend(1, 3)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0), PoseClip.key(2, -8, -10, 0, PoseClip.Ease.OUT),
                        PoseClip.key(4, 15, 8, 0, PoseClip.Ease.IN),
                        PoseClip.key(9, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -60, 0, 0), PoseClip.key(2, -150, 0, 5, PoseClip.Ease.OUT),
                        PoseClip.key(4, -60, 10, 0, PoseClip.Ease.IN),
                        PoseClip.key(9, -20, 0, 5, PoseClip.Ease.IN_OUT))
                .register();

        // Six frames long with a 1, 2 blend pair, where the other two strikes use 1, 3. Only the
        // body yaw and the right arm move: the jab peaks at frame 2 with the arm at -92 and
        // recovers over four frames to -20, 0, 8, not to zero.
        PoseClip.builder(ArtSupport.CLIP_STYLE_STRIKE[1], 6).blend(1, 2)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, -12, 0), PoseClip.key(2, 0, 15, 0, PoseClip.Ease.OUT),
                        PoseClip.key(6, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -30, 0, 10), PoseClip.key(2, -92, -5, 0, PoseClip.Ease.OUT),
                        PoseClip.key(6, -20, 0, 8, PoseClip.Ease.IN_OUT))
                .register();

        // A nine-frame swing keyed on the body and right arm only. Right-arm yaw goes out to 70 at
        // frame 2 and across to -40 at frame 5, while body yaw goes 25 then -30 and the body roll
        // stays positive (8, 10) through both. The right arm ends at -40, 0, -10 instead of
        // returning to its frame-0 -60, 0, -10.
        PoseClip.builder(ArtSupport.CLIP_STYLE_STRIKE[2], 9).blend(1, 3)
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0), PoseClip.key(2, 0, 25, 8, PoseClip.Ease.OUT),
                        PoseClip.key(5, 5, -30, 10, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(9, 0, 0, 0, PoseClip.Ease.IN_OUT))
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, -60, 0, -10), PoseClip.key(2, -80, 70, 10, PoseClip.Ease.OUT),
                        PoseClip.key(5, -85, -40, -15, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(9, -40, 0, -10, PoseClip.Ease.IN_OUT))
                .register();
    }
}
