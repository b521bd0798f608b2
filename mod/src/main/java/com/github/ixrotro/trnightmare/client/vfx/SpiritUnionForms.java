/*
 * Draws the five Spirit Union element forms on a posed player model, on the client. render picks a
 * routine for the given Element, and each routine builds VFXHelper.Layers for one model part at a
 * time. It then hands them to emitIn, which applies that part's current pose before emitting, so
 * every piece follows the animation. A cosmetics int selects variant indices and, through shown
 * and on, which numbered layers appear, while ramp turns the activation value into a 0–1 progress
 * for each piece. useColors sets static colour overrides that the palette and tint lookups of
 * later calls read, and renderFirstPersonArm reuses the per-arm routines for the first-person
 * hand.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.SpiritUnionCosmetics;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.ability.magic.Element;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side rendering of the five Spirit Union forms. Each form
 * ramps in over its activation. Shapes are emitted in the space of the
 * posed model parts, so the effect follows the player's animation.
 */
public final class SpiritUnionForms {

    // The model parts the form renderers attach to.
    public record Rig(ModelPart head, ModelPart body, ModelPart rightArm, ModelPart leftArm,
                      ModelPart rightLeg, ModelPart leftLeg) {
    }

    private SpiritUnionForms() { }

    // Render-time colour overrides from the current skin, one per slot.
    // A palette is only retinted when the 0x1000000 flag is set.
    private static int[] tints = new int[3];

    /**
     * Installs the skin's colour overrides for the following render calls. An array of three or
     * more is kept by reference, not copied, so later writes to the caller's array show up here. A
     * shorter array resets all three slots to 0, which palette treats as no override, and a null
     * array throws on its length read.
     */
    public static void useColors(int[] colors) {
        tints = colors.length >= 3 ? colors : new int[3];
    }

    /**
     * Returns either the preset array as given or the result of VFXHelper.Colors.retint, depending
     * on the override stored for slot; callers here use slots 0 to 2, which any array accepted by
     * useColors covers.
     */
    private static int[] palette(int slot, int[] preset) {
        int c = tints[slot];
        // Only a positive value with bit 24 set retints: 0x1FF0000 passes and its low 24 bits,
        // 0xFF0000, drive the retint, while 0xFF0000 alone lacks the flag and returns the preset
        // unchanged. A negative int fails the c > 0 test even when bit 24 is set.
        return c > 0 && (c & 0x1000000) != 0 ? VFXHelper.Colors.retint(preset, c & 0xFFFFFF) : preset;
    }

    /**
     * Single-colour counterpart of palette: the raw override for the slot, flag bit included, goes
     * to VFXHelper.Colors.tint together with the preset, and that helper decides the outcome.
     */
    private static int tint(int slot, int preset) {
        return VFXHelper.Colors.tint(tints[slot], preset);
    }

    /**
     * Third-person entry point for one form; t, seed and active pass through unchanged, and
     * cosmetics is read both for variant indices and for layer visibility.
     */
    public static void render(Element form, PoseStack pose, MultiBufferSource buffers, Rig rig,
                              int cosmetics, boolean slim, long seed, float t, float active) {
        // A null form throws here, as switching on a null enum does; elements without a case fall
        // to default and draw nothing.
        switch (form) {
            case DARKNESS -> renderDarkness(pose, buffers, rig, cosmetics, slim, seed, t, active);
            case WIND -> renderWind(pose, buffers, rig, cosmetics, slim, seed, t, active);
            case WATER -> renderWater(pose, buffers, rig, cosmetics, slim, seed, t, active);
            case FLAME -> renderFire(pose, buffers, rig, cosmetics, slim, seed, t, active);
            case SPACE -> renderSpace(pose, buffers, rig, cosmetics, slim, seed, t, active);
            default -> {
            }
        }
    }

    /**
     * Renders only the arm-mounted pieces of a form onto a single arm,
     * for the first-person view.
     */
    public static void renderFirstPersonArm(Element form, PoseStack pose, MultiBufferSource buffers,
                                            ModelPart arm, boolean right, int cosmetics, boolean slim,
                                            long seed, float t, float active) {
        // Each arm goes through the same per-arm routine the full-body renderer uses, so first-
        // and third-person arm pieces stay in step; right selects which side's geometry is built.
        switch (form) {
            // Darkness only decorates the right arm.
            case DARKNESS -> {
                if (right) renderDarkArm(pose, buffers, arm, cosmetics, slim, seed, t, active);
            }
            case WIND -> {
                // Spirit Dive (wind body 1) takes precedence. The Baryon body shows only its
                // sleeve stripes in first person, and only when stripes are chosen and layer 7 is
                // on; its shoulder mantles are not drawn here.
                if (SpiritUnionCosmetics.windBodyOf(cosmetics) == 1) {
                    renderDiveArm(pose, buffers, arm, right, cosmetics, slim, seed, t, active);
                } else if (SpiritUnionCosmetics.windStripesOf(cosmetics)
                        && on(cosmetics, 7)) {
                    // The sleeve stripes are arm-part-local, so they
                    // show in first person too.
                    renderSleeveStripes(pose, buffers, arm,
                            right ? (slim ? -2.0F : -3.0F) : -1.0F,
                            right ? 1.0F : (slim ? 2.0F : 3.0F),
                            tint(1, VFXHelper.Colors.BARYON_STRIPES
                                    [SpiritUnionCosmetics.windStripeColorOf(cosmetics)]));
                }
            }
            case WATER -> renderWaterArm(pose, buffers, arm, right, cosmetics, slim, seed, t, active);
            case FLAME -> renderFireArm(pose, buffers, arm, right, cosmetics, slim, t, active);
            case SPACE -> renderSpaceArm(pose, buffers, arm, right, cosmetics, slim, seed, t, active);
            default -> {
            }
        }
    }

    /**
     * Maps active onto a piece's own window, which starts at active == start and is full at start
     * + over. With start 6 and over 20, active 16 gives (16 - 6) / 20 = 0.5 before easing; 26 or
     * more clamps to 1, and anything before 6 clamps to 0.
     */
    private static float ramp(float active, float start, float over) {
        return VFXHelper.MathHelper.easeOutCubic(Mth.clamp((active - start) / over, 0, 1));
    }

    // A layer composed off shows nothing — the renderers stay
    // unconditional and call sites can skip their own guards.
    private static float shown(int mask, int layer, float progress) {
        // Used as a progress argument, so a hidden layer reaches the firing helper with strength 0
        // instead of the call being skipped.
        return SpiritUnionCosmetics.shown(mask, layer) ? progress : 0;
    }

    /**
     * Boolean form of the same check, for pieces gated by an if or taking a flag rather than a
     * strength.
     */
    private static boolean on(int mask, int layer) {
        return SpiritUnionCosmetics.shown(mask, layer);
    }

    // Emits the layers in the posed space of the given model part.
    private static void emitIn(PoseStack pose, MultiBufferSource buffers, ModelPart part,
                               VFXHelper.Layers layers) {
        // The push/pop pair confines the part's transform to this emit; without popPose the next
        // part would be placed on top of this part's translation and rotation.
        pose.pushPose();
        // Applies the part's current pivot and rotation, so coordinates inside the layers are
        // local to that part.
        part.translateAndRotate(pose);
        layers.emit(buffers, pose.last().pose());
        pose.popPose();
    }

    /**
     * Min/max corners of the regions the particle-style effects spread over; each pair goes
     * together into one firing call. The wing pair is used only for the extra darkness wing
     * flakes.
     */
    private static final Vec3 BODY_FLAKES_MIN = new Vec3(-0.45, -0.1, -0.25);
    private static final Vec3 BODY_FLAKES_MAX = new Vec3(0.1, 0.75, 0.3);
    private static final Vec3 WING_FLAKES_MIN = new Vec3(-1.3, -1.0, 0.15);
    private static final Vec3 WING_FLAKES_MAX = new Vec3(1.3, 0.6, 0.8);
    /**
     * Shared by the wind, Spirit Dive, flame and hope-space ember calls and by the flame's
     * dark-ink flakes, so changing it moves all of them.
     */
    private static final Vec3 EMBERS_MIN = new Vec3(-1.4, -1.2, -0.3);
    private static final Vec3 EMBERS_MAX = new Vec3(1.4, 0.8, 1.0);
    // Icy motes drift through and around the whole body.
    private static final Vec3 ICE_MOTES_MIN = new Vec3(-1.6, -2.0, -1.2);
    private static final Vec3 ICE_MOTES_MAX = new Vec3(1.6, 0.2, 1.4);
    // Flame swirls stay close to the body.
    private static final Vec3 SWIRLS_MIN = new Vec3(-0.9, -1.0, -0.6);
    private static final Vec3 SWIRLS_MAX = new Vec3(0.9, 0.4, 0.8);
    /**
     * Used only by the valkyrie water drips.
     */
    private static final Vec3 DRIPS_MIN = new Vec3(-0.45, 0.55, -0.35);
    private static final Vec3 DRIPS_MAX = new Vec3(0.45, 0.95, 0.35);
    /**
     * Shared by the hope star glints and the void glitch fragments.
     */
    private static final Vec3 GLINTS_MIN = new Vec3(-1.5, -1.4, -0.9);
    private static final Vec3 GLINTS_MAX = new Vec3(1.5, 1.4, 1.1);
    // Side bits for the flame edges: low x, high x and top.
    private static final int FLAME_LO_X = 0b001;
    private static final int FLAME_HI_X = 0b010;
    private static final int FLAME_TOP = 0b100;
    private static final int BARYON_TAILS = 9;
    /**
     * A fixed face-mark colour for the Baryon body that goes through neither palette nor tint, so
     * skin overrides don't reach it.
     */
    private static final int BARYON_MARKS = 0x121212;

    // === Darkness — anti-magic form ===

    private static void renderDarkness(PoseStack pose, MultiBufferSource buffers, Rig rig,
                                       int cosmetics, boolean slim, long seed, float t, float active) {
        // Slot 0 overrides the body palette and slot 1 the spirit-eye palette; entries 0 to 2 of
        // the body palette are read below.
        int[] p = palette(0, VFXHelper.Colors.ANTI_MAGIC_BODIES[SpiritUnionCosmetics.darkBodyOf(cosmetics)]);
        int[] spirit = palette(1, VFXHelper.Colors.SPIRIT_EYES
                [SpiritUnionCosmetics.darkEyeSpiritColorOf(cosmetics)]);
        VFXHelper.Layers body = new VFXHelper.Layers();
        // Layer 0 is the wings, full after 18 units of activation; the torso on layer 3 starts
        // only at 14 and runs over 30, so it is the last to finish, at 44.
        VFXHelper.Firing.demonWings(body, null, t,
                shown(cosmetics, 0, ramp(active, 0, 18)), 1.1F, p[0], seed);
        VFXHelper.Firing.antiMagicTorso(body, null, t,
                shown(cosmetics, 3, ramp(active, 14, 30)), p[0], seed);
        // One flakes strength drives both flake sets, so layer 4 hides both; the wing set also
        // needs layer 0.
        float flakes = shown(cosmetics, 4, ramp(active, 0, 20));
        VFXHelper.Firing.antiMagicFlakes(body, null, t, flakes,
                BODY_FLAKES_MIN, BODY_FLAKES_MAX, 14, 0.9F, p[0], seed);
        // Extra flakes shed off the wings, only while they are shown.
        if (on(cosmetics, 0)) {
            // seed + 1 keeps this set's seed apart from the body set, which shares its colour and
            // strength.
            VFXHelper.Firing.antiMagicFlakes(body, null, t, flakes,
                    WING_FLAKES_MIN, WING_FLAKES_MAX, 18, 0.7F, p[0], seed + 1);
        }
        emitIn(pose, buffers, rig.body(), body);
        renderDarkArm(pose, buffers, rig.rightArm(), cosmetics, slim, seed, t, active);

        VFXHelper.Layers head = new VFXHelper.Layers();
        VFXHelper.Firing.demonHorns(head, null,
                shown(cosmetics, 1, ramp(active, 0, 14)), 0.36F, 0.07F, p[0], p[1], p[2]);
        int eye = SpiritUnionCosmetics.darkEyeOf(cosmetics);
        // The face-mark ramp has no shown gate, so it always runs from 4 to 20; layers 5 and 6
        // reach the helper only as flags.
        VFXHelper.Firing.demonFaceMarks(head, null, t, ramp(active, 4, 16),
                SpiritUnionCosmetics.eyeWidth(eye), SpiritUnionCosmetics.eyeHeight(eye),
                p[0], spirit[0], spirit[1], seed, on(cosmetics, 5), on(cosmetics, 6));
        emitIn(pose, buffers, rig.head(), head);
    }

    /** The anti-magic arm piece, drawn on the right arm only. */
    public static void renderDarkArm(PoseStack pose, MultiBufferSource buffers, ModelPart rightArm,
                                     int cosmetics, boolean slim, long seed, float t, float active) {
        // Layer 2 gates the whole arm piece, so the early return skips even the palette lookup and
        // the layer allocation.
        if (!on(cosmetics, 2)) return;
        VFXHelper.Layers arm = new VFXHelper.Layers();
        // Recomputes the body colour renderDarkness uses, since renderFirstPersonArm also calls
        // this on its own.
        int body = palette(0, VFXHelper.Colors.ANTI_MAGIC_BODIES[SpiritUnionCosmetics.darkBodyOf(cosmetics)])[0];
        VFXHelper.Firing.antiMagicArm(arm, null, t, ramp(active, 0, 24), slim, body, seed);
        emitIn(pose, buffers, rightArm, arm);
    }

    // === Wind — Baryon form ===

    private static void renderWind(PoseStack pose, MultiBufferSource buffers, Rig rig,
                                   int cosmetics, boolean slim, long seed, float t, float active) {
        // The Spirit Dive body is a different wind form entirely —
        // hand it off before the baryon setup reads anything.
        if (SpiritUnionCosmetics.windBodyOf(cosmetics) == 1) {
            // The early return leaves every Baryon piece undrawn for the Spirit Dive body.
            renderSpiritDive(pose, buffers, rig, cosmetics, slim, seed, t, active);
            return;
        }
        // Entries 0 to 3 of the cloak palette are read; the fourth reaches only the tails and the
        // embers.
        int[] p = palette(0, VFXHelper.Colors.BARYON_CLOAKS[SpiritUnionCosmetics.windCloakOf(cosmetics)]);
        boolean stripes = SpiritUnionCosmetics.windStripesOf(cosmetics);
        // Tint slot 1 is the same slot renderFirstPersonArm uses for its sleeve stripes, so both
        // views match.
        int stripeRgb = tint(1, VFXHelper.Colors.BARYON_STRIPES
                [SpiritUnionCosmetics.windStripeColorOf(cosmetics)]);

        VFXHelper.Layers body = new VFXHelper.Layers();
        // Layer 0 is the tails (from 6 over 20), 1 the cloak and 6 the embers; below, 2 is the
        // shoulders, 7 the sleeve stripes, 3 the hood, and 4 and 5 are face-mark flags.
        VFXHelper.Firing.chakraTails(body, null, t,
                shown(cosmetics, 0, ramp(active, 6, 20)), BARYON_TAILS, 1.6F,
                p[0], p[1], p[2], p[3], stripes, stripeRgb, seed);
        VFXHelper.Firing.baryonCloak(body, null, t,
                shown(cosmetics, 1, ramp(active, 0, 16)), p[0], p[1], p[2], stripes, stripeRgb);
        VFXHelper.Firing.chakraEmbers(body, null, t,
                shown(cosmetics, 6, ramp(active, 0, 20)), EMBERS_MIN, EMBERS_MAX, 26, 1.0F, p[3], seed);
        emitIn(pose, buffers, rig.body(), body);
        // Shoulder cloth on each arm, angled outward to its own side.
        float shoulders = shown(cosmetics, 2, ramp(active, 0, 16));
        // The right arm spans x -3 to 1 (-2 to 1 when slim) with outward -1, and the left spans -1
        // to 3 (-1 to 2 when slim) with +1; the dive, fire, water and space arm routines use the
        // same spans.
        renderShoulderMantle(pose, buffers, rig.rightArm(), t, shoulders,
                slim ? -2.0F : -3.0F, 1.0F, -1, p);
        renderShoulderMantle(pose, buffers, rig.leftArm(), t, shoulders,
                -1.0F, slim ? 2.0F : 3.0F, 1, p);
        // Each sleeve is drawn in its own arm's transform, so both
        // sleeves carry their own stripes.
        if (stripes && on(cosmetics, 7)) {
            renderSleeveStripes(pose, buffers, rig.rightArm(),
                    slim ? -2.0F : -3.0F, 1.0F, stripeRgb);
            renderSleeveStripes(pose, buffers, rig.leftArm(),
                    -1.0F, slim ? 2.0F : 3.0F, stripeRgb);
        }
        VFXHelper.Layers head = new VFXHelper.Layers();
        VFXHelper.Firing.baryonHood(head, null, t,
                shown(cosmetics, 3, ramp(active, 0, 12)), p[0], p[1], p[2]);
        int eye = SpiritUnionCosmetics.windEyeOf(cosmetics);
        // Wind reads its spirit-eye override from slot 2, whereas darkness uses slot 1.
        int[] spirit = palette(2, VFXHelper.Colors.SPIRIT_EYES
                [SpiritUnionCosmetics.windEyeSpiritColorOf(cosmetics)]);
        // As with darkness, the face-mark ramp has no shown gate and runs from 4 to 18.
        VFXHelper.Firing.baryonFaceMarks(head, null, t, ramp(active, 4, 14),
                SpiritUnionCosmetics.eyeWidth(eye), SpiritUnionCosmetics.eyeHeight(eye),
                BARYON_MARKS, spirit[0], spirit[1], on(cosmetics, 4), on(cosmetics, 5));
        emitIn(pose, buffers, rig.head(), head);
    }

    // The Spirit Dive body: an aura over every part, a wing on the
    // back, a crown over the head and a sigil on the left arm.
    private static void renderSpiritDive(PoseStack pose, MultiBufferSource buffers, Rig rig,
                                         int cosmetics, boolean slim, long seed, float t, float active) {
        // Indexed by the same cloak index as the Baryon cloak; entries 0 and 4 are read directly,
        // so each SPIRIT_DIVE palette needs at least five.
        int[] p = palette(0, VFXHelper.Colors.SPIRIT_DIVE[SpiritUnionCosmetics.windCloakOf(cosmetics)]);
        float aura = shown(cosmetics, 11, ramp(active, 0, 14));
        // Aura seeds derive from seed * 11 with an offset per part (body 0, right arm 1, left arm
        // 2, legs 3 and 4, head 5), so no two parts share a seed. The 8×12 body box gets 4 wisps
        // and each 4×12 leg gets 2.
        renderDiveAura(pose, buffers, rig.body(), new Vec3(-4, 0, -2), new Vec3(4, 12, 2),
                aura, 4, p, t, seed * 11L);
        renderDiveArm(pose, buffers, rig.rightArm(), true, cosmetics, slim, seed, t, active);
        renderDiveArm(pose, buffers, rig.leftArm(), false, cosmetics, slim, seed, t, active);
        renderDiveAura(pose, buffers, rig.rightLeg(), new Vec3(-2, 0, -2), new Vec3(2, 12, 2),
                aura, 2, p, t, seed * 11L + 3);
        renderDiveAura(pose, buffers, rig.leftLeg(), new Vec3(-2, 0, -2), new Vec3(2, 12, 2),
                aura, 2, p, t, seed * 11L + 4);

        VFXHelper.Layers body = new VFXHelper.Layers();
        VFXHelper.Firing.spiritDiveWing(body, null, t,
                shown(cosmetics, 9, ramp(active, 4, 22)), 1, 2.2F, p);
        VFXHelper.Firing.chakraEmbers(body, null, t, shown(cosmetics, 6, ramp(active, 0, 20)),
                EMBERS_MIN, EMBERS_MAX, 22, 1.0F, p[4], seed);
        emitIn(pose, buffers, rig.body(), body);

        VFXHelper.Layers head = new VFXHelper.Layers();
        // The head aura goes straight into the head layers at 70% of the aura strength, bypassing
        // renderDiveAura and its 0.01 cut-off; its box spans y -8 to 0.
        VFXHelper.Firing.spiritDiveAura(head, null, t, aura * 0.7F,
                new Vec3(-4, -8, -4), new Vec3(4, 0, 4), 0.3F, 3, p, seed * 11L + 5);
        VFXHelper.Firing.spiritDiveCrown(head, null, t,
                shown(cosmetics, 8, ramp(active, 6, 16)), 8, p);
        int eye = SpiritUnionCosmetics.windEyeOf(cosmetics);
        // Layer 5 gates the eyes, which take palette entries 0 and 4.
        VFXHelper.Firing.spiritEyes(head, null, t, shown(cosmetics, 5, ramp(active, 4, 14)),
                SpiritUnionCosmetics.eyeWidth(eye), SpiritUnionCosmetics.eyeHeight(eye),
                p[0], p[4]);
        emitIn(pose, buffers, rig.head(), head);
    }

    /** The Spirit Dive aura on one arm; the left arm also carries
     *  the sigil. */
    public static void renderDiveArm(PoseStack pose, MultiBufferSource buffers,
                                     ModelPart arm, boolean right, int cosmetics, boolean slim,
                                     long seed, float t, float active) {
        int[] p = palette(0, VFXHelper.Colors.SPIRIT_DIVE[SpiritUnionCosmetics.windCloakOf(cosmetics)]);
        // Right arm spans x -3 to 1 (-2 when slim), left -1 to 3 (2 when slim), and the aura box
        // runs from y -2 to 10.
        float x0 = right ? (slim ? -2.0F : -3.0F) : -1.0F;
        float x1 = right ? 1.0F : (slim ? 2.0F : 3.0F);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.spiritDiveAura(layers, null, t,
                shown(cosmetics, 11, ramp(active, 0, 14)), new Vec3(x0, -2, -2),
                new Vec3(x1, 10, 2), 0.3F, 2, p, seed * 11L + (right ? 1 : 2));
        // Only the left arm carries the sigil, layer 10, ramping from 8 over 20.
        if (!right) {
            VFXHelper.Firing.spiritDiveSigil(layers, null, t,
                    shown(cosmetics, 10, ramp(active, 8, 20)), x0, x1, p);
        }
        emitIn(pose, buffers, arm, layers);
    }

    // The Spirit Dive aura over one model part.
    private static void renderDiveAura(PoseStack pose, MultiBufferSource buffers, ModelPart part,
                                       Vec3 min, Vec3 max, float progress, int wisps, int[] p,
                                       float t, long seed) {
        // At or below 0.01 the part is skipped entirely, saving the allocation and the pose push;
        // layer 11 off lands here because shown yields 0.
        if (progress <= 0.01F) return;
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.spiritDiveAura(layers, null, t, progress, min, max, 0.3F, wisps, p, seed);
        emitIn(pose, buffers, part, layers);
    }

    /** Shoulder mantle drawn in the arm's own transform. */
    private static void renderShoulderMantle(PoseStack pose, MultiBufferSource buffers,
                                             ModelPart arm, float t, float progress,
                                             float x0, float x1, int outward, int[] palette) {
        // Same cut-off as the aura; with layer 2 off the progress is 0 and nothing is drawn.
        if (progress <= 0.01F) return;
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.baryonShoulderMantle(layers, null, t, progress, x0, x1,
                outward, palette[0], palette[1], palette[2]);
        emitIn(pose, buffers, arm, layers);
    }

    /** Vertical runs down one sleeve, placed from that arm's own
     *  section transform (each arm emits its own). */
    private static void renderSleeveStripes(PoseStack pose, MultiBufferSource buffers,
                                            ModelPart arm, float x0, float x1, int rgb) {
        // Stripes take no progress or time, so once called they draw at full strength; callers
        // gate them on the stripes choice and layer 7.
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.sleeveStripes(layers, null, x0, x1, rgb);
        emitIn(pose, buffers, arm, layers);
    }

    // === Flame — Shinra form ===

    private static void renderFire(PoseStack pose, MultiBufferSource buffers, Rig rig,
                                   int cosmetics, boolean slim, long seed, float t, float active) {
        // Only entries 3 and 4 of the skin palette are read, for the horns; ink takes tint slot 1
        // and the wraps take slot 2.
        int[] skin = palette(0, VFXHelper.Colors.SHINRA_SKINS[SpiritUnionCosmetics.fireSkinOf(cosmetics)]);
        int ink = tint(1, VFXHelper.Colors.SHINRA_TATTOOS[SpiritUnionCosmetics.fireTattooOf(cosmetics)]);
        int cloth = tint(2, VFXHelper.Colors.SHINRA_WRAPS[SpiritUnionCosmetics.fireWrapsOf(cosmetics)]);
        // One ramp, 6 to 20, times the body tattoos (layer 0), neck rings (3) and face tattoos
        // (2); renderFireArm uses the same window for the arm tattoos.
        float tattoos = ramp(active, 6, 14);

        // Body: torso tattoos, neck rings, glyph wraps, flame swirls
        // and embers.
        VFXHelper.Layers body = new VFXHelper.Layers();
        VFXHelper.Firing.shinraBodyTattoos(body, null, t,
                shown(cosmetics, 0, tattoos), ink);
        VFXHelper.Firing.shinraNeckRings(body, null, t,
                shown(cosmetics, 3, tattoos), ink);
        VFXHelper.Firing.glyphWraps(body, null, t,
                shown(cosmetics, 5, ramp(active, 10, 20)), 5, cloth, ink, seed);
        VFXHelper.Firing.flameSwirls(body, null, t,
                shown(cosmetics, 6, ramp(active, 12, 20)), SWIRLS_MIN, SWIRLS_MAX, 4, ink, seed);
        // Layer 7 and one ramp govern both branches below; the ink's darkness changes only the
        // effect and its count, 18 flakes against 22 embers.
        float embers = shown(cosmetics, 7, ramp(active, 4, 20));
        // Dark ink sheds anti-magic flakes instead of embers.
        if (VFXHelper.Colors.isDark(ink)) {
            VFXHelper.Firing.antiMagicFlakes(body, null, t, embers,
                    EMBERS_MIN, EMBERS_MAX, 18, 1.1F, ink, seed);
        } else {
            VFXHelper.Firing.chakraEmbers(body, null, t, embers,
                    EMBERS_MIN, EMBERS_MAX, 22, 1.1F, ink, seed);
        }
        emitIn(pose, buffers, rig.body(), body);

        // Each arm has its own layer 1 gate inside renderFireArm.
        renderFireArm(pose, buffers, rig.rightArm(), true, cosmetics, slim, t, active);
        renderFireArm(pose, buffers, rig.leftArm(), false, cosmetics, slim, t, active);

        // Head: face tattoos and the oni horns.
        VFXHelper.Layers head = new VFXHelper.Layers();
        VFXHelper.Firing.shinraFaceTattoos(head, null, t,
                shown(cosmetics, 2, tattoos), 1, 2, ink);
        VFXHelper.Firing.oniHorns(head, null, t,
                shown(cosmetics, 4, ramp(active, 0, 14)), 0.42F, 0.075F, skin[3], skin[4], ink);
        emitIn(pose, buffers, rig.head(), head);
    }

    /** Arm tattoos on one arm, in the tattoo ink colour. */
    public static void renderFireArm(PoseStack pose, MultiBufferSource buffers, ModelPart arm,
                                     boolean right, int cosmetics, boolean slim, float t, float active) {
        // Ink is recomputed as in renderFire because this also runs alone in first person; the
        // direction argument is -1 on the right arm and +1 on the left.
        if (!on(cosmetics, 1)) return;
        int ink = tint(1, VFXHelper.Colors.SHINRA_TATTOOS[SpiritUnionCosmetics.fireTattooOf(cosmetics)]);
        float x0 = right ? (slim ? -2.0F : -3.0F) : -1.0F;
        float x1 = right ? 1.0F : (slim ? 2.0F : 3.0F);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.shinraArmTattoos(layers, null, t, ramp(active, 6, 14),
                x0, x1, right ? -1 : 1, ink);
        emitIn(pose, buffers, arm, layers);
    }

    // === Water — Glacier form ===

    private static void renderWater(PoseStack pose, MultiBufferSource buffers, Rig rig,
                                    int cosmetics, boolean slim, long seed, float t, float active) {
        // Entries 3, 4 and 5 of the glacier palette are read directly, for the motes and the eyes.
        int[] ice = palette(0, VFXHelper.Colors.GLACIER_ICE[SpiritUnionCosmetics.waterColorOf(cosmetics)]);
        // 0 and 1 are the ice bodies; any other value takes the valkyrie branch below.
        int form = SpiritUnionCosmetics.waterBodyOf(cosmetics);
        // Body: 0 ice wings + tail, 1 heavier ice wings + sash,
        // 2 valkyrie wings, sashes, breastplate, gorget, peplum and drips.
        VFXHelper.Layers body = new VFXHelper.Layers();
        // Layer 0 gates the wings of every variant; form 1 passes 9 and 1.55 where form 0 passes 7
        // and 1.1.
        float wings = shown(cosmetics, 0, ramp(active, 0, 18));
        if (form == 0) {
            VFXHelper.Firing.iceWings(body, null, t, wings, 7, 1.1F, ice, seed);
            VFXHelper.Firing.iceTail(body, null, t,
                    shown(cosmetics, 1, ramp(active, 8, 20)), 1.3F, ice, seed);
        } else if (form == 1) {
            VFXHelper.Firing.iceWings(body, null, t, wings, 9, 1.55F, ice, seed);
            VFXHelper.Firing.iceSash(body, null, shown(cosmetics, 9, ramp(active, 6, 18)), ice, seed);
        } else {
            // Built from the same water colour index and slot 0 override as the ice palette.
            int[] val = palette(0, VFXHelper.Colors.VALKYRIE_WATER[SpiritUnionCosmetics.waterColorOf(cosmetics)]);
            VFXHelper.Firing.valkyrieWings(body, null, t, wings, 1.0F, val);
            VFXHelper.Firing.valkyrieSashes(body, null, t,
                    shown(cosmetics, 15, ramp(active, 8, 20)), val);
            VFXHelper.Firing.valkyrieBreastplate(body, null, t,
                    shown(cosmetics, 3, ramp(active, 0, 14)), val, seed);
            VFXHelper.Firing.valkyrieGorget(body, null,
                    shown(cosmetics, 5, ramp(active, 2, 12)), val);
            VFXHelper.Firing.valkyriePeplum(body, null, t,
                    shown(cosmetics, 13, ramp(active, 4, 14)), val);
            VFXHelper.Firing.waterDrips(body, null, t,
                    shown(cosmetics, 16, ramp(active, 10, 20)), DRIPS_MIN, DRIPS_MAX, 14, 0.7F, val, seed);
        }
        // The valkyrie body has its own gorget in place of the collar
        // and flowers.
        if (form != 2) {
            // The collar and the valkyrie gorget both sit on layer 5, so one toggle controls
            // whichever the variant draws.
            VFXHelper.Firing.iceCollar(body, null,
                    shown(cosmetics, 5, ramp(active, 0, 12)), ice, seed);
            VFXHelper.Firing.iceFlowers(body, null, t,
                    shown(cosmetics, 6, ramp(active, 16, 20)), ice);
        }
        // Snow motes on every body.
        VFXHelper.Firing.iceMotes(body, null, t,
                shown(cosmetics, 7, ramp(active, 0, 20)), ICE_MOTES_MIN, ICE_MOTES_MAX, 30, 1.6F, ice[3], seed);
        emitIn(pose, buffers, rig.body(), body);

        renderWaterArm(pose, buffers, rig.rightArm(), true, cosmetics, slim, seed, t, active);
        renderWaterArm(pose, buffers, rig.leftArm(), false, cosmetics, slim, seed, t, active);
        // Only the valkyrie body armours the legs.
        int[] val = palette(0, VFXHelper.Colors.VALKYRIE_WATER[SpiritUnionCosmetics.waterColorOf(cosmetics)]);
        // Greave seeds are seed * 3 + 1 and + 2, one per leg; both share layer 4 and the ramp from
        // 2 over 16.
        if (form == 2) {
            float greaves = shown(cosmetics, 4, ramp(active, 2, 16));
            renderGreave(pose, buffers, rig.rightLeg(), t, greaves, val, seed * 3 + 1);
            renderGreave(pose, buffers, rig.leftLeg(), t, greaves, val, seed * 3 + 2);
        }

        VFXHelper.Layers head = new VFXHelper.Layers();
        int eye = SpiritUnionCosmetics.waterEyeOf(cosmetics);
        VFXHelper.Firing.spiritEyes(head, null, t,
                shown(cosmetics, 8, ramp(active, 4, 14)),
                SpiritUnionCosmetics.eyeWidth(eye), SpiritUnionCosmetics.eyeHeight(eye),
                ice[5], ice[4]);
        // Form 1 adds the eye patch (layer 10) and form 2 the crown (12) and halo (17); form 0
        // draws only the eyes.
        if (form == 1) {
            VFXHelper.Firing.iceEyePatch(head, null,
                    shown(cosmetics, 10, ramp(active, 8, 14)), ice);
        } else if (form == 2) {
            VFXHelper.Firing.valkyrieCrown(head, null, t,
                    shown(cosmetics, 12, ramp(active, 4, 14)), val, seed);
            // The halo ramps from 12 over 14, so it is the last head piece to finish, at 26.
            VFXHelper.Firing.valkyrieHalo(head, null, t,
                    shown(cosmetics, 17, ramp(active, 12, 14)), val);
        }
        emitIn(pose, buffers, rig.head(), head);
    }

    /** The arm pieces of the water form: body 0 puts ice armour and
     *  the ice dragon on the right arm, body 1 lighter right-arm
     *  armour plus a shoulder piece, the valkyrie body a gauntlet and
     *  pauldron on each arm. */
    public static void renderWaterArm(PoseStack pose, MultiBufferSource buffers, ModelPart arm,
                                      boolean right, int cosmetics, boolean slim, long seed, float t, float active) {
        int[] ice = palette(0, VFXHelper.Colors.GLACIER_ICE[SpiritUnionCosmetics.waterColorOf(cosmetics)]);
        int form = SpiritUnionCosmetics.waterBodyOf(cosmetics);
        float x0 = right ? (slim ? -2.0F : -3.0F) : -1.0F;
        float x1 = right ? 1.0F : (slim ? 2.0F : 3.0F);
        int outward = right ? -1 : 1;
        // Right arm gets seed * 5 + 1 and left + 2; the gauntlet adds 7 more so it does not reuse
        // the pauldron's seed.
        long armSeed = seed * 5 + (right ? 1 : 2);
        // Exactly 1 or 0 depending on layer 3, multiplied into the ramp, so hiding the layer
        // zeroes both ice-armour calls; form 1 at active 8 passes 0.55 times the eased 8 / 16.
        float armor = shown(cosmetics, 3, 1);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Form 0 builds armour and dragon only on the right, so the left arm emits empty layers;
        // form 1 adds a shoulder piece on both arms.
        if (form == 0) {
            if (right) {
                VFXHelper.Firing.iceArmor(layers, null, t,
                        armor * ramp(active, 0, 22), slim, ice, seed);
                VFXHelper.Firing.armIceDragon(layers, null, t,
                        shown(cosmetics, 2, ramp(active, 10, 24)), slim, ice, seed);
            }
        } else if (form == 1) {
            if (right) {
                VFXHelper.Firing.iceArmor(layers, null, t,
                        armor * 0.55F * ramp(active, 0, 16), slim, ice, seed);
            }
            VFXHelper.Firing.iceShoulder(layers, null,
                    shown(cosmetics, 11, ramp(active, 4, 14)), x0, x1, outward, ice);
        } else {
            int[] val = palette(0, VFXHelper.Colors.VALKYRIE_WATER[SpiritUnionCosmetics.waterColorOf(cosmetics)]);
            VFXHelper.Firing.valkyrieGauntlet(layers, null, t,
                    shown(cosmetics, 14, ramp(active, 4, 14)), x0, x1, val, armSeed + 7);
            VFXHelper.Firing.valkyriePauldron(layers, null, t,
                    shown(cosmetics, 11, ramp(active, 2, 14)), x0, x1, outward, val, armSeed);
        }
        emitIn(pose, buffers, arm, layers);
    }

    private static void renderGreave(PoseStack pose, MultiBufferSource buffers, ModelPart leg,
                                     float t, float progress, int[] ice, long seed) {
        // Same 0.01 cut-off as the other per-part helpers.
        if (progress <= 0.01F) return;
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.valkyrieGreave(layers, null, t, progress, ice, seed);
        emitIn(pose, buffers, leg, layers);
    }

    // === Space — Spiral form ===

    private static void renderSpace(PoseStack pose, MultiBufferSource buffers, Rig rig,
                                    int cosmetics, boolean slim, long seed, float t, float active) {
        // Two bodies share one structure: the hope body adds flames,
        // embers and star glints; the void body adds inflow, glitch
        // fragments, orbiting galaxies and a halo.
        boolean hope = SpiritUnionCosmetics.spaceBodyOf(cosmetics) == 1;
        // hope holds only for space body 1; every other value renders the void body. Slot 0
        // overrides the body colours and slot 1 the eyes.
        int[] p = palette(0, VFXHelper.Colors.SPIRAL_BODIES[SpiritUnionCosmetics.spaceColorOf(cosmetics)]);
        int[] eye = palette(1, VFXHelper.Colors.SPIRAL_EYES[SpiritUnionCosmetics.spaceEyeColorOf(cosmetics)]);
        // No layer gate here; each layer of the skin is gated inside renderSpacePart.
        float shell = ramp(active, 0, 14);
        // The space skin over every part; the last argument picks the
        // edges that carry flames.
        renderSpacePart(pose, buffers, rig.body(), new Vec3(-4, 0, -2), new Vec3(4, 12, 2),
                0.3F, hope, p, t, shell, seed * 7, 2, 3, 0b100, cosmetics);
        renderSpaceArm(pose, buffers, rig.rightArm(), true, cosmetics, slim, seed, t, active);
        renderSpaceArm(pose, buffers, rig.leftArm(), false, cosmetics, slim, seed, t, active);
        // The right leg flames its low-x edge and the left leg its high-x edge. The body flames
        // only its top, while the head, with the larger inflate of 0.55, flames all three.
        renderSpacePart(pose, buffers, rig.rightLeg(), new Vec3(-2, 0, -2), new Vec3(2, 12, 2),
                0.3F, hope, p, t, shell, seed * 7 + 3, 2, 2, 0b001, cosmetics);
        renderSpacePart(pose, buffers, rig.leftLeg(), new Vec3(-2, 0, -2), new Vec3(2, 12, 2),
                0.3F, hope, p, t, shell, seed * 7 + 4, 2, 2, 0b010, cosmetics);
        // Head marks of 0 give sketchHatching 0 + 3 = 3, against 5 for the body and limbs.
        renderSpacePart(pose, buffers, rig.head(), new Vec3(-4, -8, -4), new Vec3(4, 0, 4),
                0.55F, hope, p, t, shell, seed * 7 + 5, 0, 2, 0b111, cosmetics);

        VFXHelper.Layers body = new VFXHelper.Layers();
        // Cape colours skip palette, so skin overrides don't reach them.
        int[] coat = hope ? VFXHelper.Colors.SPIRAL_COAT_HOPE : VFXHelper.Colors.SPIRAL_COAT_VOID;
        float shards = shown(cosmetics, 3, ramp(active, 14, 20));
        if (SpiritUnionCosmetics.spaceCoatOf(cosmetics)) {
            // The cape ramp has no shown gate and only spaceCoatOf decides; the shreds follow
            // layer 3. Hope passes 1.0 and 16 where void passes 0.25 and 10.
            VFXHelper.Firing.spiralCape(body, null, t, ramp(active, 6, 18),
                    hope ? 1.0F : 0.25F, coat, seed);
            VFXHelper.Firing.capeShreds(body, null, t, shards, hope ? 16 : 10, coat, seed);
        }
        // Runs from 10 to 40 and is shared by the glints (layer 11) and the void galaxies (7) and
        // halo (9, at 60%).
        float finale = ramp(active, 10, 30);
        float embers = shown(cosmetics, 4, ramp(active, 0, 20));
        if (hope) {
            VFXHelper.Firing.chakraEmbers(body, null, t, embers,
                    EMBERS_MIN, EMBERS_MAX, 28, 0.9F, p[4], seed);
            VFXHelper.Firing.starGlints(body, null, t,
                    shown(cosmetics, 11, finale), GLINTS_MIN, GLINTS_MAX, 12, 0xFFFFFF, p[4], seed);
        } else {
            // The void body reuses the ember strength (layer 4) for its inflow and the shard
            // strength (layer 3) for the glitch fragments.
            VFXHelper.Firing.voidInflow(body, null, t, embers,
                    24, 1.7, p[2], p[3], seed);
            VFXHelper.Firing.glitchFragments(body, null, t, shards,
                    GLINTS_MIN, GLINTS_MAX, 14, p[2], p[3], seed);
            VFXHelper.Firing.orbitingGalaxies(body, null, t,
                    shown(cosmetics, 7, finale), 5, 1.6, 1.2, p[3], 0xFFFFFF, seed);
            VFXHelper.Firing.reverseSpiralHalo(body, null, t,
                    0.6F * shown(cosmetics, 9, finale), 1.2, p[3]);
        }
        emitIn(pose, buffers, rig.body(), body);

        VFXHelper.Layers head = new VFXHelper.Layers();
        boolean visor = SpiritUnionCosmetics.spaceFaceOf(cosmetics) == 1;
        // The star emblem is hope-only; with a visor it replaces the
        // visor face.
        float supernova = hope ? shown(cosmetics, 12, ramp(active, 10, 10)) : 0;
        // While supernova is 0 (void body, layer 12 off, or active at or below 10), a visor face
        // keeps its visor. Once the star starts ramping, spiralFace is told no visor and eye style
        // 2 replaces the chosen one.
        boolean starVisor = visor && supernova > 0;
        VFXHelper.Firing.spiralFace(head, null, t,
                shown(cosmetics, 5, ramp(active, 6, 14)), visor && !starVisor,
                starVisor ? 2 : SpiritUnionCosmetics.spaceEyesOf(cosmetics),
                SpiritUnionCosmetics.spaceMouthOf(cosmetics), eye[0], eye[1], hope ? 0 : 0.35F);
        if (hope) {
            VFXHelper.Firing.flameCrest(head, null, t, shown(cosmetics, 6, ramp(active, 8, 14)),
                    p[0], p[4], seed);
            // The star gets !visor as a flag and fixed colours rather than the palette; its
            // strength reaches 1 at active 20.
            VFXHelper.Firing.gurrenStar(head, null, t, supernova, !visor, 0xE02838, 0x3A060E, 0xFFE45A);
        }
        emitIn(pose, buffers, rig.head(), head);
    }

    /** The space skin on one arm. */
    public static void renderSpaceArm(PoseStack pose, MultiBufferSource buffers, ModelPart arm,
                                      boolean right, int cosmetics, boolean slim, long seed, float t, float active) {
        boolean hope = SpiritUnionCosmetics.spaceBodyOf(cosmetics) == 1;
        int[] p = palette(0, VFXHelper.Colors.SPIRAL_BODIES[SpiritUnionCosmetics.spaceColorOf(cosmetics)]);
        // Flames go on the arm's outward edge (low x on the right, high x on the left) plus the
        // top.
        Vec3 min = new Vec3(right ? (slim ? -2.0 : -3.0) : -1.0, -2, -2);
        Vec3 max = new Vec3(right ? 1.0 : (slim ? 2.0 : 3.0), 10, 2);
        // Flames on the arm's own side and along its top.
        renderSpacePart(pose, buffers, arm, min, max, 0.3F, hope, p, t,
                ramp(active, 0, 14), seed * 7 + (right ? 1 : 2), 2, 2,
                (right ? 0b001 : 0b010) | 0b100, cosmetics);
    }

    private static void renderSpacePart(PoseStack pose, MultiBufferSource buffers, ModelPart part,
                                        Vec3 min, Vec3 max, float inflate, boolean hope, int[] p,
                                        float t, float progress, long seed, int marks, int flares,
                                        int flameSides, int cosmetics) {
        if (progress <= 0.01F) return;
        VFXHelper.Layers layers = new VFXHelper.Layers();
        float markings = shown(cosmetics, 2, progress);
        // Indices 0 to 6 of the derived galaxy colours are read below, so that array needs at
        // least seven entries.
        int[] galaxy = VFXHelper.Colors.spaceGalaxy(p, hope);
        // Detail counts scale with the part's front face area.
        int size = Math.max(1, (int) Math.round((max.x - min.x) * (max.y - min.y) / 32.0));
        // Layer 0 is the shell; nebula (8), band (10), galaxies (1) and stars (13) each have their
        // own layer, and hope scales the nebula by 1.4 against the void's 0.8.
        VFXHelper.Firing.voidShell(layers, null, min, max, inflate,
                shown(cosmetics, 0, progress), galaxy[0], galaxy[1]);
        VFXHelper.Firing.nebulaSkin(layers, null, t,
                (hope ? 1.4F : 0.8F) * shown(cosmetics, 8, progress),
                min, max, inflate,
                new int[]{galaxy[2], galaxy[3], galaxy[4]}, size * 3 + 2, seed);
        VFXHelper.Firing.galacticBand(layers, null, t,
                (hope ? 1.0F : 0.75F) * shown(cosmetics, 10, progress),
                min, max, inflate, galaxy[5], galaxy[1], seed);
        VFXHelper.Firing.skinGalaxies(layers, null, t, shown(cosmetics, 1, progress),
                min, max, inflate, Math.max(1, size / 2), galaxy[5], galaxy[6], seed);
        VFXHelper.Firing.starField(layers, null, t, shown(cosmetics, 13, progress),
                min, max, inflate, size * 6 + 4, galaxy[6], seed);
        // The hope body burns along the chosen edges; the void body is
        // hatched instead.
        if (hope) {
            // Layer 14 gates the flames; bits 1, 2 and 4 of flameSides become the low-x, high-x
            // and top flags, and flares passes through unchanged.
            VFXHelper.Firing.flameEdges(layers, null, t,
                    shown(cosmetics, 14, progress), min, max, inflate, flares,
                    (flameSides & 1) != 0, (flameSides & 2) != 0, (flameSides & 4) != 0,
                    p[4], p[3], seed);
        } else {
            // Layer 2 controls the hatching through markings, whose count is marks + 3.
            VFXHelper.Firing.sketchHatching(layers, null, t, markings, min, max, inflate, marks + 3, p[3], seed);
        }
        emitIn(pose, buffers, part, layers);
    }

}
