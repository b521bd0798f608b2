/*
 * Registers a library of shape effects, each pairing a live draw with a generated Java snippet
 * that reproduces the same call. registerAll calls shape once per effect, and shape appends the
 * shared animation parameters through specs. It then registers two callbacks with VfxPresets: one
 * builds a fresh Frame from the call context and passes it to the draw, and the other wraps the
 * snippet in block, which declares c, n, s, a and r with the same formulas frame uses. Each draw
 * and its snippet repeat the same literals (segment counts, seed arithmetic, fixed phases), so a
 * change to one must be copied to the other.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The shape library: free-form effects drawn through {@code VFXHelper}, each registered as a
 * {@link VfxPresets.Category#SHAPE} preset.
 * <p>
 * A per-call {@link Frame} gathers the standard time envelope, scale, alpha, spin, surface normal and {@code m} matrix,
 * and a {@link #shape(String, String, java.util.List, Draw, Code) shape} declaration contributes only its parameters,
 * its draw, and the code it emits.
 */
final class VfxShapes {

    /**
     * Never instantiated; every member is static and reached through registerAll.
     */
    private VfxShapes() {}

    /**
     * Everything common to a shape's draw, gathered once per call: layers, billboard matrix and camera, time, the
     * surface centre and normal, the effective scale and alpha, the resolved spin, the seed and the parameters.
     */
    record Frame(
            VFXHelper.Layers layers,
            @Nullable Matrix4f m,
            Vec3 cam,
            float t,
            Vec3 c,
            Vec3 n,
            float s,
            float a,
            float r,
            long seed,
            DevParams p
    ) {
        /**
         * Resolves the text of the "layer" parameter to a geometry list, so it only applies to
         * shapes registered with a non-null layer; the shapes registered with null draw on
         * layers() directly instead.
         */
        VFXHelper.GeometryList list() { return VFXHelper.Anim.layer(layers, p.text("layer")); }
        /**
         * The spin r turns the plane around the normal n, which is how every planar shape below
         * rotates without a phase argument of its own.
         */
        Matrix4f plane() { return VFXHelper.Anim.plane(m, c, n, r); }
        /**
         * Folds the frame's enveloped alpha into the colour, so a colour passed through col fades
         * with appear/life. The draws that take a raw rgb instead pass a() as a separate argument.
         */
        int col(String name) { return VFXHelper.Colors.pack(a, p.rgb(name)); }
        /**
         * Thin accessors that read a parameter by name, so draw lambdas stay single expressions.
         */
        float f(String name) { return p.f(name); }
        int i(String name) { return p.i(name); }
    }

    /** A shape's engine draw against the gathered frame. */
    interface Draw {
        /**
         * Called once per render with a freshly built frame; it should issue its VFXHelper calls
         * and keep no state between frames.
         */
        void draw(Frame f);
    }

    /**
     * A shape's synthesized code. The emitted block already declares {@code c}, {@code n}, {@code s}, {@code a} and
     * {@code r}, so a snippet reads the plain short names and never redeclares them.
     */
    interface Code {
        /**
         * Besides those five names, the snippets also read m, cam, t, seed and layers, none of
         * which block declares.
         */
        String code(VfxPresets.Ctx ctx);
    }

    /** The shared frame: the standard time envelope, surface normal, and the live layers and matrix. */
    private static Frame frame(VfxPresets.Ctx ctx) {
        // Every value below is recomputed on each call, so the scale, alpha and spin follow the
        // effect's age frame by frame.
        DevParams p = ctx.p();
        float t = ctx.age();
        // The effective size multiplier: every radius, length, width and thickness in the draws is
        // multiplied by s, while counts, turns and stretch factors are left unscaled.
        float s = VFXHelper.Anim.scale(t, p.f("appear"), p.f("pulse"), p.f("rate"));
        // The base alpha parameter is multiplied by the fade envelope driven by appear and life;
        // the fixed 10f is passed through unchanged in the emitted code as 10.0F.
        float a = p.f("alpha") * VFXHelper.Anim.fade(t, p.f("appear"), p.f("life"), 10f);
        float r = VFXHelper.Anim.spin(t, p.f("spin"));
        // A facing of (near) zero length cannot be normalized, so such a facing falls back to
        // world up (0, 1, 0); anything longer is used as a unit vector.
        Vec3 n = ctx.e().facing.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : ctx.e().facing.normalize();
        // The anchor becomes the centre c unmoved; layers, matrix, camera and seed are taken from
        // the live VFX context.
        return new Frame(ctx.vfx().layers(), ctx.vfx().matrix(), ctx.vfx().camera(), t, ctx.e().anchor, n, s, a, r, ctx.vfx().seed(), p);
    }

    /**
     * Wrap a shape's synthesized code with {@code c}, {@code n}, {@code s}, {@code a} and {@code r} declared from the call's
     * anchor and direction refs.
     */
    private static String block(VfxPresets.Ctx ctx, String body) {
        // Emits the same envelope as frame, but from source refs: ctx.pos() and ctx.dir() stand in
        // for the anchor and facing, and ctx.scale() is prepended to the scale expression.
        return "{"
                + "\n    Vec3 c = " + ctx.pos() + ";"
                + "\n    Vec3 n = " + ctx.dir() + ";"
                + "\n    float s = " + ctx.scale() + "VFXHelper.Anim.scale(t, " + ctx.a("appear") + ", " + ctx.a("pulse") + ", " + ctx.a("rate") + ");"
                + "\n    float a = " + ctx.a("alpha") + " * VFXHelper.Anim.fade(t, " + ctx.a("appear") + ", " + ctx.a("life") + ", 10.0F);"
                + "\n    float r = VFXHelper.Anim.spin(t, " + ctx.a("spin") + ");"
                + "\n    " + body.replace("\n", "\n    ")
                + "\n}";
    }

    /** The parameter list every shape shares: its own plus the common layer, animation and loop set. */
    private static List<DevParams.Spec> specs(@Nullable String layer, DevParams.Spec... own) {
        // The shape's own parameters come first, so they are listed ahead of the shared set; a
        // mutable copy is needed because the shared specs are appended.
        List<DevParams.Spec> out = new ArrayList<>(List.of(own));
        // A null layer leaves out the layer parameter entirely; shapes registered this way must
        // not call Frame.list().
        if (layer != null) out.add(DevParams.Spec.layer(layer));
        // Alpha, spin, pulse, rate, appear and life feed the envelope read by frame and block, so
        // every shape gets the same timing controls.
        out.add(DevParams.Spec.num("alpha", 1.0));
        out.add(DevParams.Spec.num("spin", 0.0));
        out.add(DevParams.Spec.num("pulse", 0.0));
        out.add(DevParams.Spec.num("rate", 1.0));
        out.add(DevParams.Spec.num("appear", 0.0));
        out.add(DevParams.Spec.num("life", 0.0));
        out.add(DevParams.Spec.num("loop", 0.0));
        return out;
    }

    /** Declare one shape from its params, its engine draw, and its synthesized code. */
    private static void shape(String name, @Nullable String layer, List<DevParams.Spec> own, Draw draw, Code code) {
        // The spec list is turned back into an array to reuse the varargs form of specs. The draw
        // callback builds a new Frame on every invocation, and the code callback wraps the shape's
        // snippet in block.
        VfxPresets.register(name, VfxPresets.Category.SHAPE,
                specs(layer, own.toArray(new DevParams.Spec[0])),
                ctx -> draw.draw(frame(ctx)),
                ctx -> block(ctx, code.code(ctx)));
    }

    /** A packed-colour ref expression for the emitted source: {@code Colors.pack(a, <name>)}. */
    private static String col(VfxPresets.Ctx ctx, String name) {
        // Mirrors Frame.col in source form, so the emitted colour picks up the same enveloped
        // alpha as the live draw.
        return "VFXHelper.Colors.pack(a, " + ctx.a(name) + ")";
    }

    /** The plane expression the emitted code spans - the same {@code m, c, n, r} the render used. */
    private static String plane() {
        // Always the same text, because block and the surrounding code bind m, c, n and r to the
        // values Frame.plane() used.
        return "VFXHelper.Anim.plane(m, c, n, r)";
    }

    /** The cel palette: two fixed dark entries followed by the given colour params. */
    private static int[] pal(Frame f, String rim, String pocket, String body, String light, String core) {
        // Produces seven entries: two fixed leading values followed by the five colour parameters
        // in the given order. Callers may repeat a name, as cel_heart does.
        return new int[] { 0x07001C, 0x2A0480, f.p().rgb(rim), f.p().rgb(pocket), f.p().rgb(body), f.p().rgb(light), f.p().rgb(core) };
    }

    /** The palette array expression for the emitted source, from the layer's colour refs. */
    private static String palCode(VfxPresets.Ctx ctx, String rim, String pocket, String body, String light, String core) {
        // Must list its fixed entries and argument order exactly as pal does, or the generated
        // code would draw a different palette from the live one.
        return "new int[]{0x07001C, 0x2A0480, " + ctx.a(rim) + ", " + ctx.a(pocket) + ", " + ctx.a(body) + ", "
                + ctx.a(light) + ", " + ctx.a(core) + "}";
    }

    /**
     * Presets exist only after this runs; each call below registers one name, and the snippets
     * mirror their draws argument for argument.
     */
    static void registerAll() {
        // ---- Glow & streaks -------------------------------------------------------------------------------------
        shape("glow_disc", "shine",
                List.of(DevParams.Spec.num("radius", 1.0), DevParams.Spec.color("color", 0xFF8A3C), DevParams.Spec.integer("segments", 24)),
                f -> VFXHelper.Billboards.glowDisc(f.list(), f.m(), f.c(), f.cam(), f.f("radius") * f.s(), f.p().rgb("color"), f.a(), f.i("segments")),
                c -> {
                    // Radius is scaled by s while alpha is passed separately with the raw rgb;
                    // segments comes from the parameter, so the emitted call reads its ref.
                    return "VFXHelper.Billboards.glowDisc(" + c.a("layer") + ", m, c, cam, " + c.a("radius") + " * s, " + c.a("color") + ", a, " + c.a("segments") + ");";
                }
        );

        // A glowing ring rising from the inner radius to its peak and fading out by the outer radius.
        shape("glow_ring", "shine",
                List.of(DevParams.Spec.num("inner", 0.8), DevParams.Spec.num("peak", 1.0), DevParams.Spec.num("outer", 1.3),
                        DevParams.Spec.color("color", 0x6CFFF0)),
                f -> VFXHelper.Billboards.glowRing(f.list(), f.m(), f.c(), f.cam(), f.f("inner") * f.s(), f.f("peak") * f.s(),
                        f.f("outer") * f.s(), f.p().rgb("color"), f.a(), 48),
                c -> {
                    // The 48 segments are a literal in both the draw and this snippet, so changing
                    // one without the other makes the emitted code differ from the preview.
                    return "VFXHelper.Billboards.glowRing(" + c.a("layer") + ", m, c, cam, " + c.a("inner") + " * s, " + c.a("peak") + " * s, "
                            + c.a("outer") + " * s, " + c.a("color") + ", a, 48);";
                }
        );

        // A star of arms around the anchor, turned by the spin.
        shape("ray_burst", "shine",
                List.of(DevParams.Spec.integer("arms", 8), DevParams.Spec.num("length", 2.0), DevParams.Spec.num("width", 0.1),
                        DevParams.Spec.color("color", 0xFFE45A)),
                f -> VFXHelper.Billboards.starBurst(f.list(), f.m(), f.c(), f.cam(), f.i("arms"), f.f("length") * f.s(), f.f("width") * f.s(), f.p().rgb("color"), f.a(), f.r()),
                c -> "VFXHelper.Billboards.starBurst(" + c.a("layer") + ", m, c, cam, " + c.a("arms") + ", " + c.a("length") + " * s, " + c.a("width") + " * s, " + c.a("color") + ", a, r);"
        );

        // Spiral arms around the anchor, turned by the spin.
        shape("swirl", "shine",
                List.of(DevParams.Spec.num("radius", 1.5), DevParams.Spec.integer("arms", 3), DevParams.Spec.num("turns", 1.5),
                        DevParams.Spec.num("width", 0.08), DevParams.Spec.color("color", 0xB07CFF)),
                f -> VFXHelper.Billboards.swirl(f.list(), f.m(), f.c(), f.cam(), f.f("radius") * f.s(), f.i("arms"), f.f("turns"), f.f("width") * f.s(), f.p().rgb("color"), f.a(), f.r(), 48),
                c -> "VFXHelper.Billboards.swirl(" + c.a("layer") + ", m, c, cam, " + c.a("radius") + " * s, " + c.a("arms") + ", " + c.a("turns") + ", " + c.a("width") + " * s, " + c.a("color") + ", a, r, 48);"
        );

        // A tapered strip from the anchor along the facing axis, blending from the start colour to the end colour.
        shape("streak", "shine",
                List.of(DevParams.Spec.num("length", 4.0), DevParams.Spec.num("start_width", 0.4), DevParams.Spec.num("end_width", 0.05),
                        DevParams.Spec.color("start_color", 0xFFFFFF), DevParams.Spec.color("end_color", 0x6C9BFF)),
                f -> VFXHelper.Billboards.streak(f.list(), f.m(), f.c(), f.c().add(f.n().scale(f.f("length") * f.s())),
                        f.f("start_width") * f.s(), f.f("end_width") * f.s(), f.col("start_color"), f.col("end_color"), f.cam()),
                c -> {
                    // The end point lies length·s along n from the anchor; for example length 4 at
                    // s = 1.5 ends 6 units out. Both widths shrink with s, and both colours carry
                    // the envelope alpha.
                    return "VFXHelper.Billboards.streak(" + c.a("layer") + ", m, c, c.add(n.scale(" + c.a("length") + " * s)), "
                            + c.a("start_width") + " * s, " + c.a("end_width") + " * s, " + col(c, "start_color") + ", " + col(c, "end_color") + ", cam);";
                }
        );

        // A waving ribbon laid out along the facing axis, whose wave moves with time.
        shape("wave_ribbon", "shine",
                List.of(DevParams.Spec.num("length", 4.0), DevParams.Spec.num("width", 0.3), DevParams.Spec.num("amplitude", 0.4),
                        DevParams.Spec.num("waves", 2.0), DevParams.Spec.num("speed", 0.2), DevParams.Spec.integer("points", 24),
                        DevParams.Spec.color("color", 0x6CFFF0)),
                f -> {
                    // The wave phase is age times speed, so with speed 0.2 at t = 40 the phase is
                    // 8. Length and amplitude scale with s, while the wave count and the point
                    // count do not.
                    Vec3[] pts = VFXHelper.Anim.wave(f.c(), f.n(), f.f("length") * f.s(), f.f("amplitude") * f.s(), f.f("waves"), f.t() * f.f("speed"), f.i("points"));
                    // The width and colour arrays are sized from pts.length rather than the points
                    // parameter, so they always match what wave actually returned.
                    VFXHelper.Billboards.ribbon(f.list(), f.m(), pts, VFXHelper.Anim.taper(pts.length, f.f("width") * f.s()), VFXHelper.Anim.solid(pts.length, f.col("color")), f.cam());
                },
                c -> {
                    // Spans two statements, so block re-indents the second line.
                    return "Vec3[] pts = VFXHelper.Anim.wave(c, n, " + c.a("length") + " * s, " + c.a("amplitude") + " * s, " + c.a("waves") + ", t * " + c.a("speed") + ", " + c.a("points") + ");"
                            + "\nVFXHelper.Billboards.ribbon(" + c.a("layer") + ", m, pts, VFXHelper.Anim.taper(pts.length, " + c.a("width") + " * s), VFXHelper.Anim.solid(pts.length, " + col(c, "color") + "), cam);";
                }
        );

        // A jagged bolt from the anchor along the facing axis, reshaped every restrike ticks.
        shape("lightning_arc", "shine",
                List.of(DevParams.Spec.num("length", 4.0), DevParams.Spec.num("jag", 0.6), DevParams.Spec.integer("detail", 4),
                        DevParams.Spec.num("thickness", 0.05), DevParams.Spec.num("restrike", 2.0), DevParams.Spec.color("color", 0xB4C8FF)),
                f -> VFXHelper.Shapes.drawLightningArc(f.list(), f.m(), f.c(), f.c().add(f.n().scale(f.f("length") * f.s())),
                        f.f("jag") * f.s(), f.i("detail"), f.f("thickness") * f.s(), f.col("color"),
                        f.seed() + (long) (f.t() / Math.max(0.5f, f.f("restrike"))) * 7919L),
                c -> {
                    // Repeats the restrike formula, clamp included, so a snippet reseeds on the
                    // same ticks as the preview.
                    return "VFXHelper.Shapes.drawLightningArc(" + c.a("layer") + ", m, c, c.add(n.scale(" + c.a("length") + " * s)), "
                            + c.a("jag") + " * s, " + c.a("detail") + ", " + c.a("thickness") + " * s, " + col(c, "color")
                            + ", seed + (long) (t / Math.max(0.5F, " + c.a("restrike") + ")) * 7919L);";
                }
        );

        // ---- Planar shapes (any radius, any orientation via m/c/n/r) --------------------------------------------
        shape("flat_ring", "shine",
                List.of(DevParams.Spec.num("radius", 2.0), DevParams.Spec.num("width", 0.15), DevParams.Spec.color("inner_color", 0xFF3A20),
                        DevParams.Spec.color("outer_color", 0xFFC060)),
                f -> VFXHelper.Shapes.drawFlatRing(f.list(), f.plane(), (f.f("radius") - f.f("width")) * f.s(), f.f("radius") * f.s(), 64, f.col("inner_color"), f.col("outer_color")),
                c -> {
                    // Radius marks the outer edge and width is cut inward from it: radius 2 and
                    // width 0.15 at s = 1 give a band from 1.85 to 2.0, drawn with a fixed 64
                    // segments.
                    return "VFXHelper.Shapes.drawFlatRing(" + c.a("layer") + ", " + plane() + ", (" + c.a("radius") + " - " + c.a("width") + ") * s, "
                            + c.a("radius") + " * s, 64, " + col(c, "inner_color") + ", " + col(c, "outer_color") + ");";
                }
        );
        // A disc on the surface plane, blending from the centre colour to the edge colour.
        shape("flat_disc", "shine",
                List.of(DevParams.Spec.num("radius", 1.5), DevParams.Spec.color("center_color", 0xFFE45A),
                        DevParams.Spec.color("edge_color", 0xFF3A20), DevParams.Spec.num("edge_alpha", 0)),
                f -> VFXHelper.Shapes.drawFlatDisc(f.list(), f.plane(), Vec3.ZERO, f.f("radius") * f.s(), 48, f.col("center_color"), VFXHelper.Colors.pack(f.a() * f.f("edge_alpha"), f.p().rgb("edge_color"))),
                c -> {
                    return "VFXHelper.Shapes.drawFlatDisc(" + c.a("layer") + ", " + plane() + ", Vec3.ZERO, " + c.a("radius") + " * s, 48, "
                            + col(c, "center_color") + ", VFXHelper.Colors.pack(a * " + c.a("edge_alpha") + ", " + c.a("edge_color") + "));";
                }
        );
        // start/sweep are given in degrees; the helper takes radians.
        shape("flat_arc", "shine",
                List.of(DevParams.Spec.num("radius", 2.0), DevParams.Spec.num("width", 0.1), DevParams.Spec.num("start", 0),
                        DevParams.Spec.num("sweep", 180), DevParams.Spec.color("color", 0xFFC060)),
                f -> VFXHelper.Shapes.drawFlatArc(f.list(), f.plane(), f.f("radius") * f.s(), f.f("width") * f.s(),
                        f.f("start") * Mth.DEG_TO_RAD, (f.f("start") + f.f("sweep")) * Mth.DEG_TO_RAD, 48, f.col("color"), f.col("color")),
                c -> {
                    // The end angle is start + sweep, so start 0 and sweep 180 become 0 and π. The
                    // same packed colour goes in as both colours, so the arc is one tint.
                    return "VFXHelper.Shapes.drawFlatArc(" + c.a("layer") + ", " + plane() + ", " + c.a("radius") + " * s, " + c.a("width") + " * s, "
                            + c.a("start") + " * Mth.DEG_TO_RAD, (" + c.a("start") + " + " + c.a("sweep") + ") * Mth.DEG_TO_RAD, 48, "
                            + col(c, "color") + ", " + col(c, "color") + ");";
                }
        );
        // The vertex phase is passed as 0; rotation comes from the plane's spin.
        shape("polygon", "shine",
                List.of(DevParams.Spec.integer("sides", 6), DevParams.Spec.num("radius", 2.0), DevParams.Spec.num("thickness", 0.04),
                        DevParams.Spec.color("color", 0xFFC060)),
                f -> VFXHelper.Shapes.drawPolygon(f.list(), f.plane(), f.i("sides"), f.f("radius") * f.s(), 0, f.f("thickness") * f.s(), f.col("color")),
                c -> "VFXHelper.Shapes.drawPolygon(" + c.a("layer") + ", " + plane() + ", " + c.a("sides") + ", " + c.a("radius") + " * s, 0.0F, " + c.a("thickness") + " * s, " + col(c, "color") + ");"
        );
        // A star outline that joins every skip-th of the points around the circle, drawn on the
        // surface plane with a zero phase.
        shape("star_polygon", "shine",
                List.of(DevParams.Spec.integer("points", 5), DevParams.Spec.integer("skip", 2), DevParams.Spec.num("radius", 2.0),
                        DevParams.Spec.num("thickness", 0.04), DevParams.Spec.color("color", 0xFFC060)),
                f -> VFXHelper.Shapes.drawStarPolygon(f.list(), f.plane(), f.i("points"), f.i("skip"), f.f("radius") * f.s(), 0, f.f("thickness") * f.s(), f.col("color")),
                c -> "VFXHelper.Shapes.drawStarPolygon(" + c.a("layer") + ", " + plane() + ", " + c.a("points") + ", " + c.a("skip") + ", "
                        + c.a("radius") + " * s, 0.0F, " + c.a("thickness") + " * s, " + col(c, "color") + ");"
        );
        // Phase is fixed at 0 here too; points and thickness pass straight through, and only
        // radius and thickness scale with s.
        shape("magic_circle", "shine",
                List.of(DevParams.Spec.num("radius", 2.0), DevParams.Spec.integer("points", 6), DevParams.Spec.num("thickness", 0.04),
                        DevParams.Spec.color("color", 0x8CE0FF)),
                f -> VFXHelper.Shapes.drawMagicCircle(f.list(), f.plane(), f.f("radius") * f.s(), f.i("points"), 0, f.f("thickness") * f.s(), f.col("color")),
                c -> "VFXHelper.Shapes.drawMagicCircle(" + c.a("layer") + ", " + plane() + ", " + c.a("radius") + " * s, " + c.a("points") + ", 0.0F, " + c.a("thickness") + " * s, " + col(c, "color") + ");"
        );
        // The glyphs come from the frame seed, which is constant for one effect, so the band keeps
        // the same glyphs from frame to frame while the plane spins it.
        shape("rune_band", "shine",
                List.of(DevParams.Spec.num("radius", 2.0), DevParams.Spec.num("height", 0.3), DevParams.Spec.integer("glyphs", 24),
                        DevParams.Spec.color("color", 0xFF5A28)),
                f -> VFXHelper.Shapes.drawRuneBand(f.list(), f.plane(), f.f("radius") * f.s(), f.f("height") * f.s(), f.i("glyphs"), 0, f.col("color"), f.seed()),
                c -> "VFXHelper.Shapes.drawRuneBand(" + c.a("layer") + ", " + plane() + ", " + c.a("radius") + " * s, " + c.a("height") + " * s, "
                        + c.a("glyphs") + ", 0.0F, " + col(c, "color") + ", seed);"
        );

        // A magic circle sheet region drawn on the surface plane, tinted; the part name maps onto the Part enum.
        shape("tensura_circle", null,
                List.of(DevParams.Spec.choice("sheet", DevParams.Kind.CIRCLE, "flame"), DevParams.Spec.choice("part", DevParams.Kind.CIRCLE_PART, "outer"),
                        DevParams.Spec.num("radius", 2.0), DevParams.Spec.color("tint", 0xFFFFFF)),
                f -> VFXHelper.MagicCircles.draw(f.layers(), f.plane(), VFXHelper.MagicCircles.byName(f.p().text("sheet")),
                        VFXHelper.MagicCircles.Part.valueOf(f.p().text("part").toUpperCase(Locale.ROOT)),
                        f.f("radius") * f.s(), 0, f.t(), f.col("tint")),
                c -> {
                    // This draw writes to layers rather than a named list, consistent with its
                    // null layer; time t is passed through as well.
                    return "VFXHelper.MagicCircles.draw(layers, " + plane() + ", " + c.a("sheet") + ", " + c.a("part") + ", "
                            + c.a("radius") + " * s, 0.0F, t, " + col(c, "tint") + ");";
                }
        );

        // A disc of spiral arms on the surface plane, coloured from core to edge, with a fixed 48
        // segments and a trailing 0 that the emitted code repeats as 0.0F.
        shape("vortex_disc", "shine",
                List.of(DevParams.Spec.num("radius", 2.0), DevParams.Spec.integer("arms", 4), DevParams.Spec.num("turns", 1.5),
                        DevParams.Spec.num("thickness", 0.05), DevParams.Spec.color("core", 0xFFFFFF), DevParams.Spec.color("edge", 0x7A44FF)),
                f -> VFXHelper.Shapes.drawVortexDisc(f.list(), f.plane(), f.f("radius") * f.s(), f.i("arms"), f.f("turns"), 48, f.f("thickness") * f.s(), f.col("core"), f.col("edge"), 0),
                c -> {
                    // Both colours go through col, so the core and edge fade with the envelope
                    // alpha.
                    return "VFXHelper.Shapes.drawVortexDisc(" + c.a("layer") + ", " + plane() + ", " + c.a("radius") + " * s, " + c.a("arms")
                            + ", " + c.a("turns") + ", 48, " + c.a("thickness") + " * s, " + col(c, "core") + ", " + col(c, "edge") + ", 0.0F);";
                }
        );

        // A coil wound on the surface plane.
        shape("helix", "shine",
                List.of(DevParams.Spec.num("radius", 0.8), DevParams.Spec.num("height", 3.0), DevParams.Spec.integer("turns", 3),
                        DevParams.Spec.num("thickness", 0.04), DevParams.Spec.color("color", 0x6CFFF0)),
                f -> VFXHelper.Shapes.drawHelix(f.list(), f.plane(), f.f("radius") * f.s(), f.f("height") * f.s(),
                        f.i("turns"), 64, f.f("thickness") * f.s(), f.col("color")),
                c -> {
                    // Turns is an integer parameter and is not scaled; radius, height and
                    // thickness are, and the 64 segments are repeated here as in the draw.
                    return "VFXHelper.Shapes.drawHelix(" + c.a("layer") + ", " + plane() + ", " + c.a("radius") + " * s, " + c.a("height")
                            + " * s, " + c.a("turns") + ", 64, " + c.a("thickness") + " * s, " + col(c, "color") + ");";
                }
        );

        // A torus on the surface plane: both radii scale with s, and the 24 and 12 segment counts
        // are literals shared with the snippet.
        shape("torus", "shine",
                List.of(DevParams.Spec.num("major", 1.5), DevParams.Spec.num("minor", 0.3), DevParams.Spec.num("thickness", 0.03),
                        DevParams.Spec.color("color", 0x6CFFF0)),
                f -> VFXHelper.Shapes.drawTorus(f.list(), f.plane(), f.f("major") * f.s(), f.f("minor") * f.s(), 24, 12, f.f("thickness") * f.s(), f.col("color")),
                c -> "VFXHelper.Shapes.drawTorus(" + c.a("layer") + ", " + plane() + ", " + c.a("major") + " * s, "
                        + c.a("minor") + " * s, 24, 12, " + c.a("thickness") + " * s, " + col(c, "color") + ");"
        );

        // ---- Surfaces & projectiles -----------------------------------------------------------------------------
        shape("solid_sphere", "dark",
                List.of(DevParams.Spec.num("radius", 1.0), DevParams.Spec.color("top", 0x8CE0FF), DevParams.Spec.color("bottom", 0x2A4F8C)),
                f -> VFXHelper.Shapes.drawSphere(f.list(), f.m(), f.c(), f.f("radius") * f.s(), 10, 14, f.col("top"), f.col("bottom")),
                c -> "VFXHelper.Shapes.drawSphere(" + c.a("layer") + ", m, c, " + c.a("radius") + " * s, 10, 14, " + col(c, "top") + ", " + col(c, "bottom") + ");"
        );
        // A faceted spike whose tip lies length·s along n from the anchor.
        shape("crystal_spike", "dark",
                List.of(DevParams.Spec.num("length", 2.0), DevParams.Spec.num("radius", 0.4), DevParams.Spec.integer("sides", 6),
                        DevParams.Spec.color("light", 0xBFEFFF), DevParams.Spec.color("shade", 0x2E8BFF), DevParams.Spec.color("tip", 0xFFFFFF)),
                f -> VFXHelper.Shapes.drawCrystal(f.list(), f.m(), f.c(), f.c().add(f.n().scale(f.f("length") * f.s())),
                        f.f("radius") * f.s(), f.i("sides"), f.r(), f.col("light"), f.col("shade"), f.col("tip")),
                c -> {
                    return "VFXHelper.Shapes.drawCrystal(" + c.a("layer") + ", m, c, c.add(n.scale(" + c.a("length") + " * s)), "
                            + c.a("radius") + " * s, " + c.a("sides") + ", r, " + col(c, "light") + ", " + col(c, "shade") + ", " + col(c, "tip") + ");";
                }
        );

        // A cel-shaded blob; it is stretched along the facing only when stretch isn't 1, and its wobble steps every 2 ticks.
        shape("cel_blob", null,
                List.of(DevParams.Spec.num("radius", 1.0), DevParams.Spec.num("stretch", 1.0), DevParams.Spec.color("rim", 0x7414EE),
                        DevParams.Spec.color("pocket", 0xB406F8), DevParams.Spec.color("body", 0xFA2CFF), DevParams.Spec.color("light", 0xFF86FC),
                        DevParams.Spec.color("core", 0xFFE8FB), DevParams.Spec.bool("hot", true)),
                f -> VFXHelper.Firing.celBlob(f.layers(), f.m(), f.cam(), f.c(), f.f("radius") * f.s(), f.f("stretch"),
                        f.f("stretch") != 1.0f ? f.n() : null, (float) Math.floor(f.t() / 2.0f) * 1.7f, f.a(),
                        pal(f, "rim", "pocket", "body", "light", "core"), f.p().bool("hot"), f.seed()),
                c -> {
                    // Radius scales with s but stretch does not; the palette expression comes from
                    // palCode, built from the same names as pal.
                    return "VFXHelper.Firing.celBlob(layers, m, cam, c, " + c.a("radius") + " * s, " + c.a("stretch") + ", "
                            + "n, (float) Math.floor(t / 2.0F) * 1.7F, a, " + palCode(c, "rim", "pocket", "body", "light", "core")
                            + ", " + c.a("hot") + ", seed);";
                }
        );

        // A cel-shaded heart.
        shape("cel_heart", null,
                List.of(DevParams.Spec.num("size", 1.0), DevParams.Spec.num("squeeze", 1.0), DevParams.Spec.color("outline", 0xB406F8),
                        DevParams.Spec.color("body", 0xFA2CFF), DevParams.Spec.color("light", 0xFF86FC)),
                f -> VFXHelper.Firing.celHeart(f.layers(), f.m(), f.cam(), f.c(), f.f("size") * f.s(), f.f("squeeze"),
                        f.a(), pal(f, "outline", "outline", "body", "light", "light")),
                c -> {
                    // The palette repeats outline in the rim and pocket slots and light in the
                    // light and core slots, matching the pal call in the draw.
                    return "VFXHelper.Firing.celHeart(layers, m, cam, c, " + c.a("size") + " * s, " + c.a("squeeze") + ", a, "
                            + palCode(c, "outline", "outline", "body", "light", "light") + ");";
                }
        );

        // A jagged flame along the facing axis, reseeded every "flicker" ticks.
        shape("jagged_flame", null,
                List.of(DevParams.Spec.num("length", 1.2), DevParams.Spec.num("width", 0.3), DevParams.Spec.num("lean", 0.2),
                        DevParams.Spec.color("outer", 0xFF5A1A), DevParams.Spec.color("mid", 0xFFB81E), DevParams.Spec.color("core", 0xFFF6C8),
                        DevParams.Spec.num("flicker", 2.0)),
                f -> VFXHelper.Firing.jaggedFlame(f.layers(), f.m(), f.cam(), f.c(), VFXHelper.Anim.across(f.n()),
                        f.n(), f.f("lean"), f.f("length") * f.s(), f.f("width") * f.s(),
                        f.p().rgb("outer"), f.p().rgb("mid"), f.p().rgb("core"), f.a(),
                        RandomSource.create(f.seed() + (long) (f.t() / Math.max(0.5f, f.f("flicker"))) * 7919L)),
                c -> {
                    // Lean is passed unscaled while length and width scale with s; the three
                    // colours are raw rgb, with alpha a passed separately.
                    return "VFXHelper.Firing.jaggedFlame(layers, m, cam, c, VFXHelper.Anim.across(n), n, " + c.a("lean") + ", "
                            + c.a("length") + " * s, " + c.a("width") + " * s, " + c.a("outer") + ", " + c.a("mid") + ", " + c.a("core")
                            + ", a, RandomSource.create(seed + (long) (t / Math.max(0.5F, " + c.a("flicker") + ")) * 7919L));";
                }
        );

        // Motes evenly spaced on an orbit around the anchor.
        shape("orbit_motes", "shine",
                List.of(DevParams.Spec.integer("count", 8), DevParams.Spec.num("radius", 1.5), DevParams.Spec.num("size", 0.12),
                        DevParams.Spec.color("color", 0xFFE45A)),
                f -> {
                    // Clamped to at least one mote, so a count of zero or below still draws one
                    // instead of dividing by zero in the angle step.
                    int count = Math.max(1, f.i("count"));
                    for (int i = 0; i < count; i++) {
                        // Motes are spaced 2π/count apart and the whole set is turned by r; with
                        // count 4 they sit a quarter turn apart.
                        Vec3 p = VFXHelper.Anim.orbit(f.c(), f.n(), f.f("radius") * f.s(), f.r() + i * Mth.TWO_PI / count);
                        // Each mote is a small glow disc with a fixed 12 segments, sized by
                        // size·s.
                        VFXHelper.Billboards.glowDisc(f.list(), f.m(), p, f.cam(), f.f("size") * f.s(), f.p().rgb("color"), f.a(), 12);
                    }
                },
                c -> "for (int i = 0; i < " + c.a("count") + "; i++) {"
                        + "\n    Vec3 p = VFXHelper.Anim.orbit(c, n, " + c.a("radius") + " * s, r + i * Mth.TWO_PI / " + c.a("count") + ");"
                        + "\n    VFXHelper.Billboards.glowDisc(" + c.a("layer") + ", m, p, cam, " + c.a("size") + " * s, " + c.a("color") + ", a, 12);"
                        + "\n}"
        );

        // An expanding ring on the surface plane that starts over every "every" ticks.
        shape("ground_wave", "shine",
                List.of(DevParams.Spec.num("radius", 4.0), DevParams.Spec.num("thickness", 0.4), DevParams.Spec.num("duration", 20.0),
                        DevParams.Spec.num("every", 30.0), DevParams.Spec.color("color", 0x6CFFF0)),
                f -> VFXHelper.Firing.groundShockwave(f.list(), f.plane(), f.t() % Math.max(1.0f, f.f("every")), f.f("duration"),
                        f.f("radius") * f.s(), f.f("thickness") * f.s(), f.p().rgb("color"), f.a()),
                c -> "VFXHelper.Firing.groundShockwave(" + c.a("layer") + ", " + plane() + ", t % Math.max(1.0F, " + c.a("every") + "), " + c.a("duration")
                        + ", " + c.a("radius") + " * s, " + c.a("thickness") + " * s, " + c.a("color") + ", a);"
        );
    }
}
