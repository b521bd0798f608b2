package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.ConcertoClient;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticAdjust;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Renders the part tree of a {@link CosmeticDef} under a {@link Context} of
 * sampled animation/state flags. Each part is a posed box, a VFX preset call,
 * or a mask; children inherit the parent's bone and full transform.
 */
public final class CosmeticPartRenderer {

    private CosmeticPartRenderer() {}

    /** Animation/state flags + sampled animation values for one part tree. */
    public record Context(
            float t, float walkPos, float walkAmt, boolean swimming, boolean flying, boolean sneaking,
            boolean inWater, boolean sprinting, boolean onGround,
            boolean slim, float bright, float spread, long seed,
            boolean physics, float animT) {}

    /** Render {@code part}'s whole subtree at the part's own bone. */
    public static void render(VFXHelper.Layers layers, Matrix4f parent, CosmeticDef def,
                              int[] values, CosmeticDef.PartDef part, Context ctx) {
        // Body-mounted roots carry the inverse body frame through the whole tree, children included.
        Matrix4f bodySpace = part.bone() == 1 ? new Matrix4f(parent).invert() : null;
        render(layers, parent, def, values, part, ctx, true, bodySpace);
    }

    private static void render(VFXHelper.Layers layers, Matrix4f parent, CosmeticDef def,
                               int[] values, CosmeticDef.PartDef part, Context ctx, boolean root,
                               @Nullable Matrix4f bodySpace) {
        // A hidden part hides its whole subtree.
        if (!visible(part, values, ctx)) return;

        Matrix4f m = new Matrix4f(parent);
        // Slim models shift arm-mounted roots by half a pixel.
        if (root && ctx.slim()
                && (part.bone() == 2 || part.bone() == 3)) {
            m.translate((part.bone() == 2 ? 0.5f : -0.5f) * PX, 0f, 0f);
        }
        float[] off = part.offset();
        if (off[0] != 0 || off[1] != 0 || off[2] != 0)
            m.translate(off[0] * PX, off[1] * PX, off[2] * PX);

        // Rotation pivot, model px.
        float[] pivot = part.pivot();
        // Static rotation; the animation below adds onto it.
        float[] rot = {part.rotation()[0], part.rotation()[1], part.rotation()[2]};
        float[] push = {0f, 0f, 0f}; // pivot-plane translate, model px (push/slide)
        float sx = part.scale(), sy = sx, sz = sx;
        // Optional option-driven scale multiplier.
        if (part.scaleOption() >= 0 && part.scaleOption() < values.length) {
            float[] cs = def.options().get(part.scaleOption()).values();
            int v = values[part.scaleOption()];
            if (cs != null && v >= 0 && v < cs.length) { sx *= cs[v]; sy *= cs[v]; sz *= cs[v]; }
        }
        // Shear applied after scaling, set by the wave jiggle.
        float shearFwd = 0f, shearSide = 0f;

        CosmeticDef.AnimDef anim = part.anim();
        if (anim != null) {
            // flyingSpeed scales only while flying.
            float sp = anim.speed() * (ctx.flying() ? anim.flyingSpeed() : 1f);
            float clock = anim.walk() ? ctx.walkPos() : ctx.animT();
            // walkAmt reaches full weight at 0.625. At 0.5, k is 0.8.
            float k = anim.walk() ? Mth.clamp(ctx.walkAmt() * 1.6f, 0f, 1f) : 1f;
            float p = Mth.sin(clock * sp + anim.offset());
            int ax = anim.axis();
            switch (anim.type()) {
                case 0 -> rot[ax] += p * anim.amount() * k;                                     // swing
                // The negative half of the swing is cut to 45%, so the part leans further one way.
                case 1 -> rot[ax] += (p >= 0 ? p : p * 0.45f) * anim.amount() * k;              // sway
                // Spin ignores amount and walk weight and turns 18 degrees per unit of clock * sp
                // without bound.
                case 2 -> rot[ax] += clock * sp * 18f;                                           // spin
                case 3 -> push[ax] += p * anim.amount() * k;                                     // slide
                case 4 -> { float s = 1f + p * anim.amount() * k; sx *= s; sy *= s; sz *= s; }  // pulse
                case 6 -> {
                    // Wave jiggle: the walk stride churns the surface (lobes
                    // widen, shorten and heap forward), with a lazy idle slosh.
                    // amount is the churn strength.
                    float stride = ctx.walkPos() * sp + anim.offset();
                    // Churn is 0 when standing. With amount 0.5 at full walk it is 0.5, flattening
                    // sy to about 0.75 before the ripple and idle terms.
                    float churn = anim.amount()
                            * Mth.clamp(ctx.walkAmt() * 1.6f, 0f, 1f);
                    float idle = 0.03f * Mth.sin(ctx.animT() * 0.15f + anim.offset());
                    float lobe = Mth.sin(stride);
                    sy *= 1f - 0.5f * churn + 0.25f * churn * Mth.sin(stride * 2f) + idle;
                    sx *= 1f + 0.2f * churn - idle * 0.5f;
                    sz *= 1f + 0.8f * churn - idle * 0.5f;
                    rot[1] += 30f * churn * Mth.sin(stride + 0.8f);
                    push[0] += 4f * churn * Mth.sin(stride * 0.5f + 1.3f);
                    push[2] -= 4f * churn;
                    shearFwd = 0.9f * churn * lobe;
                    shearSide = 0.6f * churn;
                }
                case 7 -> {
                    // Travel sway: walk phase plus a slow time drift, damped
                    // to a quarter of the amount while standing.
                    float walk = Mth.clamp(ctx.walkAmt() * 1.6f, 0f, 1f);
                    // This uses raw speed, so flyingSpeed is ignored. At rest the swing keeps 25%
                    // of amount.
                    float phase = ctx.walkPos() * anim.speed()
                            + ctx.animT() * anim.speed() * 0.12f + anim.offset();
                    rot[ax] += Mth.sin(phase) * anim.amount() * (0.25f + 0.75f * walk);
                }
                // abs keeps the bob on one side of the rest angle.
                case 8 -> rot[ax] += Math.abs(p) * anim.amount() * k;                  // bob
                // Type 5 and any unknown type squash and stretch with the stride. Negative y push
                // lifts only on the positive half.
                default -> {
                    float s = Mth.sin(ctx.walkPos() * sp + anim.offset());
                    float stride = Mth.clamp(ctx.walkAmt() * 1.6f, 0f, 1f);
                    float g = s * anim.amount() * stride + 0.03f * Mth.sin(ctx.animT() * 0.15f + anim.offset());
                    sy *= 1f + g; sx *= 1f - g * 0.5f; sz *= 1f - g * 0.5f;
                    push[1] -= Math.max(0f, s) * stride * 3f;     // launches up off the ground
                }
            }
        }

        m.translate((pivot[0] + push[0]) * PX, (pivot[1] + push[1]) * PX,
                (pivot[2] + push[2]) * PX);
        // The static pose is the rest frame the physics corrects against.
        Matrix4f rest = bodySpace != null ? new Matrix4f(m).rotate(new Quaternionf().rotationZYX(
                part.rotation()[2] * Mth.DEG_TO_RAD, part.rotation()[1] * Mth.DEG_TO_RAD,
                part.rotation()[0] * Mth.DEG_TO_RAD)) : null;
        m.rotate(new Quaternionf().rotationZYX(rot[2] * Mth.DEG_TO_RAD, rot[1] * Mth.DEG_TO_RAD, rot[0] * Mth.DEG_TO_RAD));
        boolean physicsMove = ctx.physics() && part.physics() != null;
        if (physicsMove) {
            CosmeticPhysics.swing(m, part, ctx);
        }
        // Animated parts get the body keep-out even when physics is off.
        if (rest != null && (physicsMove || part.anim() != null)) {
            // Moving parts are kept out of the body, relative to the rest frame.
            CosmeticPhysics.keepOutOfBody(rest, m, part, bodySpace, !ctx.sneaking());
        }
        m.scale(sx, sy, sz);
        if (shearFwd != 0f || shearSide != 0f) {
            // m10 adds shearFwd * y to x and m12 adds shearSide * y to z, so the lean grows with
            // height. With shearFwd 0.3, a vertex at y = 2 moves 0.6 along x.
            m.mul(new Matrix4f().m10(shearFwd).m12(shearSide));
        }
        // Only the pivot is undone here, not the push, so push stays as a net translation of the
        // part.
        m.translate(-pivot[0] * PX, -pivot[1] * PX, -pivot[2] * PX);

        // Preset wins over mask, mask wins over box. Glowing boxes skip both textured paths.
        if (part.preset() != null) {
            preset(layers, m, def, values, part, ctx);
        } else if (part.mask() != null) {
            CosmeticDef.MaskDef mk = part.mask();
            VFXHelper.Firing.cosmeticMask(layers, m, mk.origin(), mk.ax(), mk.ay(), mk.az(), mk.cell(), mk.rows(),
                    color(part.color(), def, values), part.alpha(), part.glow() ? 1f : ctx.bright(), ctx.t());
        } else if (part.from() != null && part.to() != null && !part.glow()
                && part.params().getOrDefault("texture", "").startsWith("finish:")) {
            // "finish:" textures name the finished box texture after the prefix.
            VFXHelper.Firing.cosmeticFinishedBox(layers, m, part.from(), part.to(),
                    part.params().get("texture").substring(7), color(part.color(), def, values),
                    part.alpha(), part.outline(), ctx.bright());
        } else if (part.from() != null && part.to() != null && part.params().containsKey("texture") && !part.glow()) {
            float texel = 0.25f;
            // An unparseable texel keeps the 0.25 default.
            try { texel = Float.parseFloat(part.params().getOrDefault("texel", "0.25")); }
            catch (NumberFormatException ignored) {}
            VFXHelper.Firing.cosmeticTexturedBox(layers, m, part.from(), part.to(),
                    part.params().get("texture"), texel, color(part.color(), def, values),
                    part.alpha(), part.outline(), ctx.bright());
        } else if (part.from() != null && part.to() != null) {
            VFXHelper.Firing.cosmeticBox(layers, m, part.from(), part.to(), color(part.color(), def, values),
                    part.alpha(), part.glow(), part.outline(), ctx.bright());
        }

        // Children ride this part's full transform — offset, pose, scale, and the swing.
        for (CosmeticDef.PartDef child : part.children()) render(layers, m, def, values, child, ctx, false, bodySpace);
    }

    private static void preset(VFXHelper.Layers layers, Matrix4f m, CosmeticDef def, int[] values,
                               CosmeticDef.PartDef part, Context ctx) {
        String id = part.preset();
        // Any namespace before the first colon is dropped: "mod:halo" gives "halo". Unknown
        // presets draw nothing.
        int colon = id.indexOf(':');
        String p = colon >= 0 ? id.substring(colon + 1) : id;
        int col = color(part.params().getOrDefault("color", "#FFFFFF"), def, values);
        int style = number(part.params().getOrDefault("style", "0"), def, values);
        boolean emissive = number(part.params().getOrDefault("glow", "0"), def, values) > 0;
        switch (p) {
            case "feather_wings" -> VFXHelper.Firing.cosmeticWings(layers, m, ctx.t(), 0, style,
                    ctx.spread(), 1f, emissive, col, ctx.seed());
            case "darkness_wings" -> VFXHelper.Firing.cosmeticWings(layers, m, ctx.t(), 1, style,
                    ctx.spread(), 1f, emissive, col, ctx.seed());
            case "dragon_wings" -> VFXHelper.Firing.dragonWings(layers, m, ctx.t(), style,
                    ctx.spread(), emissive, col,
                    color(part.params().getOrDefault("accent", "#C8A060"), def, values));
            case "hip_wings" -> VFXHelper.Firing.cosmeticHipWings(layers, m, ctx.t(), style, ctx.spread(),
                    emissive, col, ctx.seed());
            case "antlers" -> VFXHelper.Firing.cosmeticAntlers(layers, m, col, ctx.bright());
            case "flame" -> VFXHelper.Firing.cosmeticFlame(layers, m, ctx.t(), style, col,
                    ctx.seed() + 31L * number(part.params().getOrDefault("phase", "0"), def, values));
            case "halo" -> VFXHelper.Firing.cosmeticHalo(layers, m, ctx.t(), style, col,
                    color(part.params().getOrDefault("accent", "#7FE8FF"), def, values), emissive,
                    emissive ? 1f : ctx.bright());
            case "concerto_halo" -> VFXHelper.Firing.concertoHalo(layers, m, ctx.t(), style, col,
                    color(part.params().getOrDefault("accent", "#FFF0A8"), def, values),
                    emissive, ctx.bright(), ConcertoClient.encore((int) ctx.seed()),
                    ConcertoClient.concerto((int) ctx.seed()));
            case "concerto_headwings" -> VFXHelper.Firing.concertoHeadWings(layers, m, ctx.t(), style, col,
                    color(part.params().getOrDefault("accent", "#FFD36B"), def, values), emissive,
                    ctx.bright(), ctx.spread());
            default -> {}
        }
    }

    // ── gating ───────────────────────────────────────────────────────────────

    public static boolean visible(CosmeticDef.PartDef part, int[] values, Context ctx) {
        for (CosmeticDef.Only only : part.only()) {
            int v = only.option() < values.length ? values[only.option()] : 0;
            // Bit v of the long mask allows choice v. Choices outside 0..63 skip this gate. An
            // option beyond values counts as choice 0.
            if (v >= 0 && v < 64 && (only.mask() >> v & 1L) == 0) return false;
        }
        // A `model` param limits the part to slim or default models.
        String model = part.params().get("model");
        // Any model value other than "slim" restricts the part to default models.
        if (model != null && "slim".equals(model) != ctx.slim()) return false;
        return test(part.when(), ctx);
    }

    /** The {@code when} gate contract. */
    public static boolean test(int when, Context ctx) {
        // when 0 and unknown codes always pass.
        return switch (when) {
            case 1 -> ctx.swimming();
            case 2 -> !ctx.swimming();
            case 3 -> ctx.flying();
            case 4 -> !ctx.flying();
            case 5 -> ctx.sneaking();
            case 6 -> ctx.inWater();
            // Between walkAmt 0.05 and 0.1, neither gate 7 nor gate 8 passes.
            case 7 -> ctx.walkAmt() > 0.1f;
            case 8 -> ctx.walkAmt() < 0.05f;
            case 9 -> ctx.sprinting();
            case 10 -> ctx.onGround();
            case 11 -> !ctx.onGround() && !ctx.inWater();
            case 12 -> !ctx.sneaking();
            default -> true;
        };
    }

    // ── option-linked value / color resolution ───────────────────────────────

    private static int number(String spec, CosmeticDef def, int[] values) {
        // Rounds half up: 1.5 gives 2, -1.5 gives -1.
        return Math.round(value(spec, def, values));
    }

    /**
     * Resolve a param to a number. A literal parses as-is; {@code @option}
     * reads that option's live value through its {@code values} array (or the
     * bare index).
     */
    public static float value(String spec, CosmeticDef def, int[] values) {
        if (spec.startsWith("@")) {
            int oi = def.optionIndex(spec.substring(1));
            if (oi < 0 || oi >= values.length) return 0;
            float[] nums = def.options().get(oi).values();
            int v = values[oi];
            // The choice is range-checked against choices, and anything out of range gives 0.
            // Without a values array, the choice index itself is the number.
            if (v < 0 || v >= def.options().get(oi).choices().size()) return 0;
            return nums != null ? nums[v] : v;
        }
        if ("true".equalsIgnoreCase(spec)) return 1f;
        // Input is trimmed first. Non-numeric text gives 0, and "true" (any case) gives 1.
        try { return Float.parseFloat(spec.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Resolve a color param (a direct color spec, or {@code @option} with an optional {@code :shade}). */
    public static int color(String spec, CosmeticDef def, int[] values) {
        if (!spec.startsWith("@")) return CosmeticDef.color(spec, 0xFFFFFF);
        String ref = spec.substring(1);
        String shade = "";
        int colon = ref.indexOf(':');
        if (colon >= 0) { shade = ref.substring(colon + 1); ref = ref.substring(0, colon); }
        int rgb = 0xFFFFFF;
        int oi = def.optionIndex(ref);
        if (oi >= 0 && oi < values.length) {
            CosmeticDef.OptionDef opt = def.options().get(oi);
            int v = values[oi];
            // Values with bit 24 set carry a direct rgb; otherwise the value
            // indexes the option's color list.
            if (v > 0 && (v & 0x1000000) != 0) rgb = v & 0xFFFFFF;
            else if (opt.colors() != null) rgb = opt.colors()[Math.floorMod(v, opt.colors().length)];
        }
        return switch (shade) {
            case "light" -> VFXHelper.Colors.shade(rgb, 0.3f);
            case "dark" -> VFXHelper.Colors.shade(rgb, -0.35f);
            case "deep" -> VFXHelper.Colors.shade(rgb, -0.6f);
            default -> rgb;
        };
    }

    /** Drop the cached per-definition bone centres. */
    public static void clearAdjustCache() {
        CENTRES.clear();
    }

    private static float[][] centres(CosmeticDef def) {
        // Union each bone's offset-folded part boxes (children included) and
        // take the midpoint; bones without boxes fall back to BONE_CENTRES.
        float[][] reach = new float[7][];
        for (CosmeticDef.PartDef p : def.parts()) {
            // Bones outside 0..6 are clamped. Children count toward their root's bone, whatever
            // bone they declare.
            bounds(p, Mth.clamp(p.bone(), 0, 6), 0f, 0f, 0f, reach);
        }
        float[][] out = new float[7][];
        for (int b = 0; b < out.length; b++) {
            float[] r = reach[b];
            // The centre is the box midpoint: x from -2 to 4 gives 1.
            out[b] = r == null ? BONE_CENTRES[b]
                    : new float[]{(r[0] + r[3]) * 0.5f, (r[1] + r[4]) * 0.5f, (r[2] + r[5]) * 0.5f};
        }
        return out;
    }

    private static void bounds(CosmeticDef.PartDef p, int bone, float ox, float oy, float oz, float[][] reach) {
        // Offsets accumulate down the tree. Pivot, rotation and scale are ignored for the bounds.
        float x = ox + p.offset()[0], y = oy + p.offset()[1], z = oz + p.offset()[2];
        if (p.from() != null && p.to() != null) {
            float[] r = reach[bone];
            if (r == null) {
                // Sentinels make the first box set both extremes.
                r = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                reach[bone] = r;
            }
            float[] o = {x, y, z};
            for (int k = 0; k < 3; k++) {
                // from and to may be given in either order per axis.
                r[k] = Math.min(r[k], Math.min(p.from()[k], p.to()[k]) + o[k]);
                r[k + 3] = Math.max(r[k + 3], Math.max(p.from()[k], p.to()[k]) + o[k]);
            }
        }
        for (CosmeticDef.PartDef c : p.children()) {
            bounds(c, bone, x, y, z, reach);
        }
    }

    private static final Map<CosmeticDef, float[][]> CENTRES = new IdentityHashMap<>();

    /**
     * A part's adjust transform applied to {@code space} about its bone's
     * centre. Neutral adjust hands back {@code space} itself.
     */
    public static Matrix4f adjust(Matrix4f space, CosmeticDef def, int bone, @Nullable int[] adjust) {
        // The neutral case returns the caller's matrix itself, not a copy.
        if (adjust == null || CosmeticAdjust.isNeutral(adjust)) return space;
        int b = Mth.clamp(bone, 0, 6);
        // The cache is keyed by instance identity, so an equal but separate def builds its own
        // centres. Entries stay until clearAdjustCache.
        float[] c = CENTRES.computeIfAbsent(def, CosmeticPartRenderer::centres)[b];
        Matrix4f m = new Matrix4f(space);
        // Offset in quarter pixels.
        m.translate(adjust[0] * 0.25f * PX,
                -adjust[1] * 0.25f * PX,
                -adjust[2] * 0.25f * PX);
        // Rotate and scale (percent) about the bone's centre.
        m.translate(c[0] * PX, c[1] * PX, c[2] * PX);
        // Rotation order is Y, then X (negated), then Z, all about the bone centre.
        m.rotateY(adjust[5] * Mth.DEG_TO_RAD);
        m.rotateX(-adjust[4] * Mth.DEG_TO_RAD);
        m.rotateZ(adjust[6] * Mth.DEG_TO_RAD);
        // adjust[3] is a percent, so 100 keeps the size and 150 gives 1.5.
        float s = adjust[3] / 100f;
        m.scale(s, s, s);
        m.translate(-c[0] * PX, -c[1] * PX, -c[2] * PX);
        return m;
    }

    // Fallback per-bone centres, model px.
    private static final float PX = 0.0625f;
    /**
     * Seven entries, one per clamped bone 0..6. This must stay the same length as reach in
     * centres.
     */
    private static final float[][] BONE_CENTRES = {
            {0f, -4f, 0f}, {0f, 6f, 0f}, {-1f, 4f, 0f}, {1f, 4f, 0f}, {0f, 6f, 0f}, {0f, 6f, 0f}, {0f, 0f, 0f}
    };
}
