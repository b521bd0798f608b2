/*
 * Builds five keyframed pose clips for the devil fruit moves with PoseClip's builder, each under a
 * namespaced id and a length given as the builder's second argument. Every clip sets blend and
 * noFirstPerson, then chains per-part key lists whose first key argument places the key on that
 * length, so the Pistol clip at 12 runs keys 0, 2, 4, 9 and 12. HEAD keys always go through
 * additive while other parts use track. Only the Gatling clip calls loop. A static flag makes
 * register build everything once, and each builder's own register call hands the finished clip to
 * PoseClip.
 */
package com.github.ixrotro.trnightmare.client.anim;

import com.github.ixrotro.trnightmare.client.anim.PoseClip.Ease;
import com.github.ixrotro.trnightmare.client.anim.PoseClip.Part;

import static com.github.ixrotro.trnightmare.client.anim.PoseClip.key;

/** Keyframed pose clips for the devil fruit moves. */
public final class FruitClips {

    /**
     * Private and empty, so the class is never instantiated; all it offers is the static register
     * method and the flag that guards it.
     */
    private FruitClips() {}

    /**
     * Starts false and is flipped by the first register call. Because it is static, it lasts as
     * long as the class stays loaded, so the clips are built once for that whole span however many
     * times register is called.
     */
    private static boolean registered;

    /** Registers the fruit attack clips; only the first call has any effect. */
    public static void register() {
        // Returning here keeps a repeat call from building the five clips again and passing the
        // same ids to PoseClip a second time. For example, on a second call the method returns
        // before the Gum-Gum Pistol builder is ever created, so none of the track or additive
        // chains below run.
        if (registered) return;
        // The flag is set before any clip is built. If a builder call throws partway through the
        // list, say while building Gear Second, later calls still return at the check above, and
        // the clips after the failing one are never attempted again. Moving this line to the end
        // of the method would change that, so that a failed run is retried from the first clip.
        registered = true;

        // Gum-Gum Pistol
        PoseClip.builder("trnightmare:devil_fruit/gomu_pistol", 12f)
                .blend(1, 3).noFirstPerson()
                .track(Part.BODY,
                        key(0f, 0f, 0f, 0f),
                        key(2f, 0f, 28f, 0f, Ease.OUT),           // wind up
                        key(4f, 6f, -22f, 0f, Ease.BACK_OUT),
                        key(9f, 4f, -16f, 0f, Ease.LINEAR),
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))       // settle
                .additive(Part.HEAD,
                        key(0f, 0f, 0f, 0f),
                        key(2f, 0f, -24f, 0f, Ease.OUT),
                        key(4f, 0f, 20f, 0f, Ease.BACK_OUT),
                        key(9f, 0f, 14f, 0f, Ease.LINEAR),
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0f, 0f, 0f, -5f),
                        key(2f, -40f, 10f, -20f, Ease.OUT),
                        key(4f, -70f, 25f, -10f, Ease.BACK_OUT),
                        key(9f, -60f, 20f, -10f, Ease.LINEAR),
                        key(12f, 0f, 0f, -5f, Ease.IN_OUT))      // back to rest
                .track(Part.RIGHT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(4f, 22f, 0f, 6f, Ease.BACK_OUT),
                        key(9f, 20f, 0f, 6f, Ease.LINEAR),
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))       // rest
                .track(Part.LEFT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(4f, -24f, 0f, -6f, Ease.BACK_OUT),
                        key(9f, -22f, 0f, -6f, Ease.LINEAR),
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))
                .register();

        // Gum-Gum Gatling — looping side-to-side sway of the body and head.
        PoseClip.builder("trnightmare:devil_fruit/gomu_gatling", 4f)
                .loop().blend(2, 4).noFirstPerson()
                .track(Part.BODY,
                        key(0f, 14f, 7f, 0f, Ease.IN_OUT),
                        key(2f, 14f, -7f, 0f, Ease.IN_OUT))
                .additive(Part.HEAD,
                        key(0f, -12f, -7f, 0f, Ease.IN_OUT),   // against the body
                        key(2f, -12f, 7f, 0f, Ease.IN_OUT))
                // Single-key tracks: a fixed leg stance for the whole clip.
                .track(Part.RIGHT_LEG, key(0f, 18f, 0f, 14f, Ease.LINEAR))
                .track(Part.LEFT_LEG, key(0f, -26f, 0f, -14f, Ease.LINEAR))
                .register();

        // Gear Second
        PoseClip.builder("trnightmare:devil_fruit/gomu_gear_second", 22f)
                .blend(2, 5).noFirstPerson()
                .track(Part.BODY,
                        key(0f, 0f, 0f, 0f),
                        key(4f, 34f, 0f, 0f, 0f, 3f, 0f, Ease.OUT),
                        key(18f, 34f, 0f, 0f, 0f, 3f, 0f, Ease.LINEAR),
                        key(22f, 0f, 0f, 0f, Ease.IN_OUT))
                .additive(Part.HEAD,
                        key(0f, 0f, 0f, 0f),
                        key(4f, -30f, 0f, 0f, Ease.OUT),
                        key(18f, -30f, 0f, 0f, Ease.LINEAR),
                        key(22f, 0f, 0f, 0f, Ease.IN_OUT))
                .track(Part.RIGHT_ARM,
                        key(0f, 0f, 0f, 5f),
                        key(4f, -38f, 0f, 18f, 0f, 3f, 0f, Ease.OUT),
                        key(18f, -38f, 0f, 18f, 0f, 3f, 0f, Ease.LINEAR),
                        key(22f, 0f, 0f, 5f, Ease.IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0f, 0f, 0f, -5f),
                        key(4f, 20f, 0f, -30f, 0f, 3f, 0f, Ease.OUT),
                        key(18f, 20f, 0f, -30f, 0f, 3f, 0f, Ease.LINEAR),
                        key(22f, 0f, 0f, -5f, Ease.IN_OUT))
                // The legs alternate between two poses while the charge is held.
                .track(Part.RIGHT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(4f, -70f, 0f, 8f, 0f, 0.6f, 1.4f, Ease.OUT),
                        key(8f, -62f, 0f, 8f, 0f, 1.2f, 1.4f, Ease.IN_OUT),
                        key(11f, -70f, 0f, 8f, 0f, 0.6f, 1.4f, Ease.IN_OUT),
                        key(14f, -62f, 0f, 8f, 0f, 1.2f, 1.4f, Ease.IN_OUT),
                        key(18f, -70f, 0f, 8f, 0f, 0.6f, 1.4f, Ease.IN_OUT),
                        key(22f, 0f, 0f, 0f, Ease.IN_OUT))
                .track(Part.LEFT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(4f, 28f, 0f, -8f, 0f, 0.6f, 1.4f, Ease.OUT),
                        key(8f, 34f, 0f, -8f, 0f, 1.2f, 1.4f, Ease.IN_OUT),
                        key(11f, 28f, 0f, -8f, 0f, 0.6f, 1.4f, Ease.IN_OUT),
                        key(14f, 34f, 0f, -8f, 0f, 1.2f, 1.4f, Ease.IN_OUT),
                        key(18f, 28f, 0f, -8f, 0f, 0.6f, 1.4f, Ease.IN_OUT),
                        key(22f, 0f, 0f, 0f, Ease.IN_OUT))
                .register();

        // Gear Third
        PoseClip.builder("trnightmare:devil_fruit/gomu_gear_third", 24f)
                .blend(1, 5).noFirstPerson()
                .track(Part.BODY,
                        key(0f, 0f, 0f, 0f),
                        key(3f, -8f, 10f, 0f, Ease.OUT),
                        key(10f, -6f, 24f, 0f, Ease.IN_OUT),
                        key(13f, 18f, -26f, 0f, Ease.BACK_OUT),
                        key(19f, 14f, -20f, 0f, Ease.LINEAR),
                        key(24f, 0f, 0f, 0f, Ease.IN_OUT))
                .additive(Part.HEAD,
                        key(0f, 0f, 0f, 0f),
                        key(3f, 12f, -10f, 0f, Ease.OUT),
                        key(10f, 6f, -24f, 0f, Ease.IN_OUT),
                        key(13f, -10f, 26f, 0f, Ease.BACK_OUT),
                        key(24f, 0f, 0f, 0f, Ease.IN_OUT))
                .track(Part.RIGHT_ARM,
                        key(0f, 0f, 0f, 5f),
                        key(3f, -140f, -30f, 20f, Ease.OUT),
                        key(5f, -140f, -30f, 20f, Ease.LINEAR),
                        key(24f, 0f, 0f, 5f, Ease.IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0f, 0f, 0f, -5f),
                        key(3f, -20f, 0f, -25f, Ease.OUT),
                        key(10f, -30f, 10f, -40f, Ease.IN_OUT),
                        key(13f, 20f, 0f, -20f, Ease.BACK_OUT),
                        key(24f, 0f, 0f, -5f, Ease.IN_OUT))
                .track(Part.RIGHT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(10f, 15f, 0f, 8f, Ease.IN_OUT),
                        key(13f, 26f, 0f, 8f, Ease.BACK_OUT),
                        key(24f, 0f, 0f, 0f, Ease.IN_OUT))
                .track(Part.LEFT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(10f, -10f, 0f, -8f, Ease.IN_OUT),
                        key(13f, -30f, 0f, -8f, Ease.BACK_OUT),
                        key(24f, 0f, 0f, 0f, Ease.IN_OUT))
                .register();

        // Bara Bara no Mi
        PoseClip.builder("trnightmare:devil_fruit/bara_ho", 12f)
                .blend(1, 4).noFirstPerson()
                .track(Part.BODY,
                        key(0f, 0f, 0f, 0f),
                        key(2f, -4f, 18f, 0f, Ease.OUT),
                        key(4f, 8f, -18f, 0f, Ease.BACK_OUT),     // drive into the strike
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))        // settle
                .additive(Part.HEAD,
                        key(0f, 0f, 0f, 0f),
                        key(2f, 0f, -14f, 0f, Ease.OUT),          // against the body
                        key(4f, -6f, 14f, 0f, Ease.BACK_OUT),
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))
                .track(Part.LEFT_ARM,
                        key(0f, 0f, 0f, -5f),
                        key(2f, 10f, 0f, -18f, Ease.OUT),
                        key(4f, 30f, 0f, -12f, Ease.BACK_OUT),
                        key(12f, 0f, 0f, -5f, Ease.IN))
                .track(Part.RIGHT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(4f, 14f, 0f, 4f, Ease.BACK_OUT),
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))
                .track(Part.LEFT_LEG,
                        key(0f, 0f, 0f, 0f),
                        key(4f, -16f, 0f, -4f, Ease.BACK_OUT),
                        key(12f, 0f, 0f, 0f, Ease.IN_OUT))
                .register();
    }

}
