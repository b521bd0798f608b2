/*
 * Builds seven pose clips through the PoseClip builder and registers each one: two looping chants
 * and five one-shot cast clips. Each clip sets keyed tracks for the body, both arms and sometimes
 * the head, with the left arm mirroring the right by negating the second and third angles. The
 * register method runs each builder once, guarded by a static flag. Every cast clip's arm tracks
 * begin at the chant-style hold of -62 with 28 outward, and end near zero.
 */
package com.github.ixrotro.trnightmare.client.anim;

import com.github.ixrotro.trnightmare.client.anim.PoseClip.Part;

import static com.github.ixrotro.trnightmare.client.anim.PoseClip.Ease.BACK_OUT;
import static com.github.ixrotro.trnightmare.client.anim.PoseClip.Ease.IN;
import static com.github.ixrotro.trnightmare.client.anim.PoseClip.Ease.IN_OUT;
import static com.github.ixrotro.trnightmare.client.anim.PoseClip.Ease.LINEAR;
import static com.github.ixrotro.trnightmare.client.anim.PoseClip.Ease.OUT;
import static com.github.ixrotro.trnightmare.client.anim.PoseClip.key;

/**
 * Builds and registers the spell-casting pose clips: two looping chants and
 * one clip per cast shape (project, beam, area, summon, self).
 *
 * Right arm base pose is (-62, -28), left arm the mirror (-62, 28); every
 * cast clip starts from that hold.
 */
public final class SpellClips {

    /**
     * Set on the first call to register and never cleared, so clips are built and registered at
     * most once per class load.
     */
    private static boolean registered;

    private SpellClips() {
    }

    /** Build and register all spell clips. Only the first call has any effect. */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // The calls are independent, since each builder registers its own clip.
        chants();
        project();
        beam();
        area();
        summon();
        self();
    }

    /** The two looping chants: {@code spell_chant} and {@code spell_chant_spirit}. */
    private static void chants() {
        // Keys at 0, 12 and 24 span the clip length of 24, and the first and last key of each
        // track are equal, so the loop closes without a jump. At 12 the arms lift 5 degrees
        // further (-62 to -67) and spread 3 more, then return.
        PoseClip.builder("spell_chant", 24f).loop().blend(4, 4).noFirstPerson()
                .track(Part.BODY,
                        key(0, 4, 0, 0, IN_OUT), key(12, 6, 0, 0, IN_OUT), key(24, 4, 0, 0, IN_OUT))
                .track(Part.RIGHT_ARM,
                        key(0, -62, -28, 0, IN_OUT), key(12, -67, -31, 4, IN_OUT),
                        key(24, -62, -28, 0, IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0, -62, 28, 0, IN_OUT), key(12, -67, 31, -4, IN_OUT),
                        key(24, -62, 28, 0, IN_OUT))
                .register();

        // The arm and body values differ from the plain chant, but the loop closes the same way,
        // with keys at 0 and 24 equal. The head track is passed to additive rather than track, so
        // its -10 to -13 is layered on top of whatever head pose is already there.
        PoseClip.builder("spell_chant_spirit", 24f).loop().blend(4, 4).noFirstPerson()
                .track(Part.BODY,
                        key(0, -3, 0, 0, IN_OUT), key(12, -5, 0, 0, IN_OUT), key(24, -3, 0, 0, IN_OUT))
                .additive(Part.HEAD,
                        key(0, -10, 0, 0, IN_OUT), key(12, -13, 0, 0, IN_OUT), key(24, -10, 0, 0, IN_OUT))
                // Right arm raised high overhead, left arm held forward.
                .track(Part.RIGHT_ARM,
                        key(0, -160, -8, 8, IN_OUT), key(12, -166, -8, 4, IN_OUT),
                        key(24, -160, -8, 8, IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0, -55, 30, 0, IN_OUT), key(12, -59, 33, -3, IN_OUT),
                        key(24, -55, 30, 0, IN_OUT))
                .register();
    }

    /**
     * The right arm thrusts from the hold (-62, -28) to about -95 at key 3 and stays near there
     * until 7, while the left arm drops back to -25. Both arms then ease to a near-rest pose whose
     * third value is 5 or -5 by key 12.
     */
    private static void project() {
        // The first key of each track gives no ease, while the later keys each name one.
        PoseClip.builder("spell_cast_project", 12f).blend(1, 5)
                .track(Part.BODY,
                        key(0, 4, 0, 0), key(3, 9, 0, 0, OUT), key(12, 0, 0, 0, IN_OUT))
                .track(Part.RIGHT_ARM,
                        key(0, -62, -28, 0),
                        key(3, -95, -6, 0, BACK_OUT),
                        key(7, -92, -6, 0, LINEAR),
                        key(12, 0, 0, 5, IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0, -62, 28, 0),
                        key(3, -25, 0, -14, OUT),
                        key(7, -22, 0, -12, LINEAR),
                        key(12, 0, 0, -5, IN_OUT))
                .register();
    }

    /**
     * Both arms move in mirror image to -90 at key 3 (BACK_OUT), settle to -83 at 5, and hold near
     * -88 until 11. The body follows the same rise, dip and hold before everything eases to rest
     * by 16.
     */
    private static void beam() {
        PoseClip.builder("spell_cast_beam", 16f).blend(1, 5)
                .track(Part.BODY,
                        key(0, 4, 0, 0), key(3, 11, 0, 0, OUT), key(5, 5, 0, 0, OUT), key(11, 8, 0, 0, LINEAR),
                        key(16, 0, 0, 0, IN_OUT))
                .track(Part.RIGHT_ARM,
                        key(0, -62, -28, 0),
                        key(3, -90, -10, 0, BACK_OUT), key(5, -83, -10, 0, OUT), key(11, -88, -10, 0, LINEAR),
                        key(16, 0, 0, 5, IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0, -62, 28, 0),
                        key(3, -90, 10, 0, BACK_OUT), key(5, -83, 10, 0, OUT), key(11, -88, 10, 0, LINEAR),
                        key(16, 0, 0, -5, IN_OUT))
                .register();
    }

    /**
     * The body leans back to -8 while the arms rise to -170 by key 5. Then, on IN easing, the body
     * pitches to 18 and the arms drop to -40 by key 9. Because the head is additive and starts and
     * ends at 0, it adds nothing at either end of the clip.
     */
    private static void area() {
        PoseClip.builder("spell_cast_area", 18f).blend(2, 5)
                .track(Part.BODY,
                        key(0, 4, 0, 0),
                        key(5, -8, 0, 0, OUT), key(9, 18, 0, 0, IN), key(13, 16, 0, 0, LINEAR),
                        key(18, 0, 0, 0, IN_OUT))
                .additive(Part.HEAD,
                        key(0, 0, 0, 0), key(5, -15, 0, 0, OUT), key(9, 10, 0, 0, IN),
                        key(13, 10, 0, 0, LINEAR), key(18, 0, 0, 0, IN_OUT))
                // Both arms swing up overhead, then slam down and forward.
                .track(Part.RIGHT_ARM,
                        key(0, -62, -28, 0),
                        key(5, -170, -10, 15, OUT), key(9, -40, -12, 6, IN),
                        key(13, -42, -12, 6, LINEAR), key(18, 0, 0, 5, IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0, -62, 28, 0),
                        key(5, -170, 10, -15, OUT), key(9, -40, 12, -6, IN),
                        key(13, -42, 12, -6, LINEAR), key(18, 0, 0, -5, IN_OUT))
                .register();
    }

    /**
     * Keys 6 and 12 carry the same values on every track, so the raised pose holds still for 6 of
     * the 18 units before easing out.
     */
    private static void summon() {
        PoseClip.builder("spell_cast_summon", 18f).blend(2, 5)
                .track(Part.BODY,
                        key(0, 4, 0, 0), key(6, -10, 0, 0, OUT), key(12, -10, 0, 0, LINEAR),
                        key(18, 0, 0, 0, IN_OUT))
                .additive(Part.HEAD,
                        key(0, 0, 0, 0), key(6, -20, 0, 0, OUT),
                        key(12, -20, 0, 0, LINEAR),
                        key(18, 0, 0, 0, IN_OUT))
                // Arms raised and spread, held through the casting pause.
                .track(Part.RIGHT_ARM,
                        key(0, -62, -28, 0),
                        key(6, -150, 0, -40, OUT), key(12, -150, 0, -40, LINEAR),
                        key(18, 0, 0, 5, IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0, -62, 28, 0),
                        key(6, -150, 0, 40, OUT), key(12, -150, 0, 40, LINEAR),
                        key(18, 0, 0, -5, IN_OUT))
                .register();
    }

    /**
     * From key 4 to key 8 the right arm's second angle goes from -55 to 10 and its third to 70,
     * with the left arm mirrored. That pose is held unchanged from 8 to 11.
     */
    private static void self() {
        PoseClip.builder("spell_cast_self", 16f).blend(1, 5)
                .track(Part.BODY,
                        key(0, 4, 0, 0), key(4, 10, 0, 0, OUT), key(8, -6, 0, 0, BACK_OUT),
                        key(11, -6, 0, 0, LINEAR), key(16, 0, 0, 0, IN_OUT))
                .track(Part.RIGHT_ARM,
                        key(0, -62, -28, 0), key(4, -70, -55, 0, OUT),
                        key(8, -45, 10, 70, BACK_OUT), key(11, -45, 10, 70, LINEAR),
                        key(16, 0, 0, 5, IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0, -62, 28, 0), key(4, -70, 55, 0, OUT),
                        key(8, -45, -10, -70, BACK_OUT), key(11, -45, -10, -70, LINEAR),
                        key(16, 0, 0, -5, IN_OUT))
                .register();
    }
}
