/*
 * Builds, once at class initialisation, a name-keyed registry of dev-studio presets. Each preset
 * pairs a list of tunable parameter specs with two callbacks: a render callback that drives a
 * VFXBuilder live, and an export callback that writes the matching Java call as text. Both
 * callbacks receive a Ctx holding the builder, the current parameter values, the preview element's
 * anchor and facing, the clock and the preset itself. The static block fills an insertion-ordered
 * map, so lookups and listings keep registration order. Export text is in world space unless the
 * shared static exportFrame is set, in which case positions and directions are written relative to
 * that frame.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * The catalogue of preset-driven FX used by the Dev Studio. One {@link Preset} carries both how it renders
 * ({@link Render}) and the code it exports ({@link Export}).
 *
 * <p>Adding a preset = append one entry to {@link #PRESETS}.
 */
public final class VfxPresets {

    /** Picker grouping. */
    public enum Category { SHAPE, EFFECT, DRAW, ITEM, BODY }

    /** Renders the preset in the sandbox from the current scratch state. */
    public interface Render {
        /**
         * The implementations here are lambdas that read props through ctx.p() and geometry
         * through ctx.e(). They return nothing, so any drawing is a side effect of calls on
         * ctx.vfx() or on a builder derived from it.
         */
        void render(Ctx ctx);
    }

    /** Emits the call-site code that renders the preset. */
    public interface Export {
        /**
         * Returns Java source text, not a value. Each export in this catalogue mirrors its render
         * lambda argument by argument. If one side's argument list changes and the other does not,
         * the exported code stops matching the preview.
         */
        String code(Ctx ctx);
    }

    /**
     * Captured props of the active preview element. {@link #timed()} pins the clock to the looping
     * age, {@code t % loop}.
     */
    public record Ctx(VFXBuilder vfx, DevParams p, DevElement e, float t, Preset preset) {

        /** The looping clock this preset animates with — the dev {@code loop} prop, else runtime time. */
        public float age() {
            // Any non-positive loop value, including zero, falls through to the raw clock. This
            // also avoids a float remainder by zero, which would yield NaN.
            float loop = p.f("loop");
            // Example: t = 100 with loop = 90 gives 100 % 90 = 10, so the animation restarts every
            // 90 units. With loop = 0 the result is simply 100.
            return loop > 0f ? t % loop : t;
        }

        /** A builder pinned to {@link #age()}. */
        public VFXBuilder timed() {
            // Hands the wrapped clock to the builder's time setter and returns its result. This
            // lets the timed presets below loop without taking an age argument themselves. The
            // effect calls must be chained on the returned builder.
            return vfx.time(age());
        }

        /** A target point {@code length} blocks along the aim. */
        public Vec3 end(String length) {
            // Scales the facing vector by the named prop and adds it to the anchor. Example:
            // anchor (0, 64, 0), facing (0, 0, 1) and length 12 give (0, 64, 12). The distance
            // equals the prop only when facing has unit length.
            return e.anchor.add(e.facing.scale(p.d(length)));
        }

        /** The currently-selected body region, from the {@code part} prop. */
        public VFXBuilder.Body body() {
            // Starts from the builder's body accessor and narrows it to one region below. bodyCode
            // must map the same part names to the same calls, or the exported receiver will differ
            // from what the preview drew.
            VFXBuilder.Body b = vfx.body();
            // Matching is on exact strings. Any unlisted value, including "torso" itself, falls to
            // torso().
            return switch (p.text("part")) {
                case "head" -> b.head();
                // arm_r and arm_l differ only in the first boolean; the second is false for both.
                case "arm_r" -> b.arm(true, false);
                case "arm_l" -> b.arm(false, false);
                // Both leg names reach the same leg() call, because no side argument is passed
                // here.
                case "leg_r", "leg_l" -> b.leg();
                default -> b.torso();
            };
        }

        /** Source code for a spec's current value by name, or {@code "0"} if the preset has no such spec. */
        public String a(String name) {
            // Linear scan over this preset's own spec list, so only props the preset declared can
            // be exported. If two specs shared a name, the first would win.
            for (DevParams.Spec spec : preset.specs()) {
                // The whole spec, not just its name, goes to DevParams.code. Its result is the
                // text this method returns.
                if (spec.name().equals(name)) return p.code(spec);
            }
            // Returning "0" keeps the generated call syntactically complete when an export asks
            // for a name its preset never declared.
            return "0";
        }

        // ----- generated-call argument capture ------------------------------------------------

        /** The anchor as export code, frame-local when an export frame is set. */
        public String pos()    { return point(e.anchor); }

        /** The aim as export code, frame-local when an export frame is set. */
        public String dir()    {
            // With no frame, the world-space facing is written out directly through DevParams.vec.
            if (exportFrame == null) return DevParams.vec(e.facing);
            // Directions are projected without subtracting the origin, because a direction carries
            // no position; see Frame.localDir.
            Vec3 dir = exportFrame.localDir(e.facing);
            // The emitted text calls VFXHelper.Anim.localDir with an identifier b, so the code
            // receiving this export needs a variable b in scope. Each component is trimmed and
            // given a D suffix so it reads as a double literal.
            return "VFXHelper.Anim.localDir(b, " + DevParams.trim(dir.x) + "D, "
                    + DevParams.trim(dir.y) + "D, " + DevParams.trim(dir.z) + "D)";
        }

        /** A point {@code length} blocks along the aim, as export code. */
        public String endCode(String length) { return point(end(length)); }

        /** Size multiplier prefix for export code when an export frame is set. */
        public String scale() {
            // Returns an empty string in world mode, so callers can concatenate it
            // unconditionally. In frame mode the prefix multiplies the following expression by a
            // size variable that must exist at the call site.
            return exportFrame == null ? "" : "size * ";
        }

        /**
         * Static because it depends only on its argument and the class-wide exportFrame. pos and
         * endCode both route through it, so anchors and end points always share one coordinate
         * convention.
         */
        private static String point(Vec3 world) {
            if (exportFrame == null) return DevParams.vec(world);
            // Example: with origin (10, 64, 10) and the axis-aligned basis side (1, 0, 0), up (0,
            // 1, 0), dir (0, 0, 1), world (10, 65, 13) becomes (0, 1, 3).
            Vec3 p = exportFrame.local(world);
            // The generated code names o, b and size, so the consuming call site must define all
            // three. size is passed along after the three local components.
            return "VFXHelper.Anim.local(o, b, " + DevParams.trim(p.x) + "D, "
                    + DevParams.trim(p.y) + "D, " + DevParams.trim(p.z) + "D, size)";
        }

        /** The {@code VFXBuilder} receiver for the whole-body presets, from the {@code part} prop. */
        public String bodyCode() {
            // Mirrors the switch in body() but returns call text instead of a builder. Keep the
            // two switches in step when adding a part name.
            String b = switch (p.text("part")) {
                case "head" -> "head()";
                case "arm_r" -> "arm(true, false)";
                case "arm_l" -> "arm(false, false)";
                case "leg_r", "leg_l" -> "leg()";
                default -> "torso()";
            };
            // Example: part "arm_l" yields "body().arm(false, false)". Each BODY export then
            // appends its own method call to this text.
            return "body()." + b;
        }

        /** The ARGB value of a color prop named {@code name}. */
        public int argb(String name) { return p.argb(name); }
    }

    /** A named preset: its params, its sandbox render and its code export. */
    public record Preset(String name, Category category, List<DevParams.Spec> specs,
                          Render render, Export export) {}

    /**
     * Insertion-ordered, so all() and names() list presets in registration order. It must stay
     * above the static block: static initialisers run in source order, and if this line came after
     * the block the map would still be null when add first runs.
     */
    private static final Map<String, Preset> PRESETS = new LinkedHashMap<>();
    /**
     * Shared, mutable, package-visible state read by every Ctx export helper. Null, the default,
     * means exports are written in world coordinates. Being static, a set frame applies to every
     * preset's export until it is changed.
     */
    static VfxPresets.Frame exportFrame;

    /** The frame export code is written relative to: an origin and a basis. */
    public record Frame(Vec3 origin, VFXHelper.MathHelper.Basis basis) {
        /**
         * Translates by origin, then takes dot products with the side, up and dir axes to give x,
         * y and z. These are true coordinates only when the three basis vectors are orthonormal.
         */
        public Vec3 local(Vec3 world) {
            Vec3 rel = world.subtract(origin);
            return new Vec3(rel.dot(basis.side()), rel.dot(basis.up()), rel.dot(basis.dir()));
        }

        /**
         * The same projection as local without the origin subtraction, which makes it linear and
         * suitable for directions. localDir(v) equals local(origin + v).
         */
        public Vec3 localDir(Vec3 world) {
            return new Vec3(world.dot(basis.side()), world.dot(basis.up()), world.dot(basis.dir()));
        }
    }

    // Shape presets register first, then this base catalogue.
    static {
        // Runs before any add below. Anything it registers is therefore inserted into PRESETS
        // first and comes ahead of this catalogue in all() and names(). A name it has already used
        // cannot be reused here without tripping the duplicate check.
        VfxShapes.registerAll();
        // The export passes pos and dir, so a set export frame rewrites the anchor and aim as
        // frame-local expressions. Scalar props go through a, so each one is written from its
        // declared spec.
        add("meteor", Category.EFFECT, specs(DevParams.Spec.num("size", 2.2)),
                c -> c.vfx().effects().meteor(c.e().anchor, c.e().facing, c.p().f("size")),
                c -> "effects().meteor(" + c.pos() + ", " + c.dir() + ", " + c.a("size") + ")");
        // Age-driven presets like this one pass c.age() to render but emit the bare identifiers
        // age and level, so the exported call assumes both are in scope. Here loop 90 is longer
        // than life 70, so each preview cycle runs 20 units past the life value before the clock
        // wraps.
        add("meteor_impact", Category.EFFECT, specs(DevParams.Spec.num("radius", 6.0), DevParams.Spec.num("life", 70), DevParams.Spec.num("loop", 90)),
                c -> c.vfx().effects().meteorImpact(c.e().anchor, c.age(), c.p().f("life"), c.p().f("radius"), Minecraft.getInstance().level),
                c -> "effects().meteorImpact(" + c.pos() + ", age, " + c.a("life") + ", " + c.a("radius") + ", level)");
        // The ice palette is read with p.ice for rendering. It is exported through a, which writes
        // the spec declared with Kind.ICE.
        add("iceberg", Category.EFFECT, specs(DevParams.Spec.num("size", 4.5), DevParams.Spec.num("fall", 0.5), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().effects().iceberg(c.e().anchor, c.e().facing, c.p().f("size"), c.p().f("fall"), c.p().ice("ice")),
                c -> "effects().iceberg(" + c.pos() + ", " + c.dir() + ", " + c.a("size") + ", " + c.a("fall") + ", " + c.a("ice") + ")");
        add("iceberg_impact", Category.EFFECT, specs(DevParams.Spec.num("radius", 8.0), DevParams.Spec.num("life", 70), DevParams.Spec.num("loop", 90), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().effects().icebergImpact(c.e().anchor, c.age(), c.p().f("life"), c.p().f("radius"), c.p().ice("ice"), Minecraft.getInstance().level),
                c -> "effects().icebergImpact(" + c.pos() + ", age, " + c.a("life") + ", " + c.a("radius") + ", " + c.a("ice") + ", level)");
        // The second argument is a literal null on both sides, keeping render and export identical
        // in that position.
        add("energy_ball", Category.EFFECT, specs(DevParams.Spec.num("radius", 0.6), DevParams.Spec.color("core", 0xFFFFFF),
                        DevParams.Spec.color("glow", 0x6CFFF0), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().energyBall(c.e().anchor, null, c.p().f("radius"), c.p().rgb("core"), c.p().rgb("glow"), c.p().f("alpha")),
                c -> "effects().energyBall(" + c.pos() + ", null, " + c.a("radius") + ", " + c.a("core") + ", " + c.a("glow") + ", " + c.a("alpha") + ")");
        // The funnel runs from the anchor to end("length"). Exporting that point with endCode
        // keeps it under the same frame conversion as pos.
        add("ice_funnel", Category.EFFECT, specs(DevParams.Spec.num("length", 12.0), DevParams.Spec.num("fade", 1.0), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().effects().iceFunnel(c.e().anchor, c.end("length"), c.p().f("fade"), c.p().ice("ice")),
                c -> "effects().iceFunnel(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("fade") + ", " + c.a("ice") + ")");
        // roll is read with p.d rather than p.f, so this windBlade parameter accepts a double.
        add("wind_blade", Category.EFFECT, specs(DevParams.Spec.num("radius", 1.5), DevParams.Spec.num("roll", 0.0), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().windBlade(c.e().anchor, c.e().facing, c.p().d("roll"), c.p().f("radius"), c.p().f("alpha")),
                c -> "effects().windBlade(" + c.pos() + ", " + c.dir() + ", " + c.a("roll") + ", " + c.a("radius") + ", " + c.a("alpha") + ")");
        // glow comes before core in both render and export. Swapping them on one side only would
        // swap the colours in the exported code.
        add("lightning_beam", Category.EFFECT, specs(DevParams.Spec.num("length", 12.0), DevParams.Spec.num("width", 0.4), DevParams.Spec.color("glow", 0x6C9BFF),
                        DevParams.Spec.color("core", 0xFFFFFF), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().lightningBeam(c.e().anchor, c.end("length"), c.p().f("width"), c.p().rgb("glow"), c.p().rgb("core"), c.p().f("alpha")),
                c -> "effects().lightningBeam(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("width") + ", " + c.a("glow") + ", " + c.a("core") + ", " + c.a("alpha") + ")");
        // A null sits in the third position on both sides.
        add("heat_beam", Category.EFFECT, specs(DevParams.Spec.num("length", 12.0), DevParams.Spec.num("width", 0.5), DevParams.Spec.num("intensity", 1.0)),
                c -> c.vfx().effects().heatBeam(c.e().anchor, c.end("length"), null, c.p().f("width"), c.p().f("intensity")),
                c -> "effects().heatBeam(" + c.pos() + ", " + c.endCode("length") + ", null, " + c.a("width") + ", " + c.a("intensity") + ")");
        // From here the timed presets call c.timed() instead of passing age, so the builder's
        // clock carries the loop. Their exports contain no time argument, leaving timing to
        // whatever builder the generated code is called on.
        add("holy_ray", Category.EFFECT, specs(DevParams.Spec.num("length", 16.0), DevParams.Spec.num("life", 60), DevParams.Spec.num("power", 1.0), DevParams.Spec.num("loop", 80)),
                c -> c.timed().effects().holyRay(c.e().anchor, c.end("length"), c.p().f("life"), c.p().f("power")),
                c -> "effects().holyRay(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("life") + ", " + c.a("power") + ")");
        // The beam runs from the anchor to end("length"). loop 60 exceeds life 40 by 20 units.
        add("death_ray", Category.EFFECT, specs(DevParams.Spec.num("length", 16.0), DevParams.Spec.num("life", 40), DevParams.Spec.num("width", 1.0), DevParams.Spec.num("loop", 60)),
                c -> c.timed().effects().deathRay(c.e().anchor, c.end("length"), c.p().f("life"), c.p().f("width")),
                c -> "effects().deathRay(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("life") + ", " + c.a("width") + ")");
        // Same shape as death_ray: an end point from length, then life and width, with a 60-unit
        // loop.
        add("flame_cannon", Category.EFFECT, specs(DevParams.Spec.num("length", 14.0), DevParams.Spec.num("life", 40), DevParams.Spec.num("width", 1.0), DevParams.Spec.num("loop", 60)),
                c -> c.timed().effects().flameCannon(c.e().anchor, c.end("length"), c.p().f("life"), c.p().f("width")),
                c -> "effects().flameCannon(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("life") + ", " + c.a("width") + ")");
        // Unlike the beams, frost_breath takes the aim direction plus a numeric length rather than
        // an end point. The length therefore goes in as a number and is exported with a.
        add("frost_breath", Category.EFFECT, specs(DevParams.Spec.num("length", 8.0), DevParams.Spec.num("angle", 20), DevParams.Spec.num("life", 40), DevParams.Spec.num("loop", 60)),
                c -> c.timed().effects().frostBreath(c.e().anchor, c.e().facing, c.p().f("life"), c.p().f("length"), c.p().f("angle")),
                c -> "effects().frostBreath(" + c.pos() + ", " + c.dir() + ", " + c.a("life") + ", " + c.a("length") + ", " + c.a("angle") + ")");
        // life is declared with Spec.integer and read with p.i, unlike the float life props of
        // neighbouring presets. shards is a boolean spec, and shard_core is read with rgb.
        add("dragon_break", Category.EFFECT, specs(DevParams.Spec.num("length", 16.0), DevParams.Spec.integer("life", 40), DevParams.Spec.num("width", 1.0),
                        DevParams.Spec.palette("palette", DevParams.Kind.DRAGON), DevParams.Spec.bool("shards", true),
                        DevParams.Spec.color("shard_core", 0xFFFFFF), DevParams.Spec.num("loop", 60)),
                c -> c.timed().effects().dragonBreak(c.e().anchor, c.end("length"), c.p().i("life"), c.p().f("width"),
                        c.p().dragon("palette"), c.p().bool("shards"), c.p().rgb("shard_core")),
                c -> "effects().dragonBreak(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("life") + ", " + c.a("width") + ", "
                        + c.a("palette") + ", " + c.a("shards") + ", " + c.a("shard_core") + ")");
        // Positional only: life comes before radius here, and both colours follow in
        // core-then-glow order on both sides.
        add("explosion", Category.EFFECT, specs(DevParams.Spec.num("radius", 4.0), DevParams.Spec.num("life", 40),
                        DevParams.Spec.color("core", 0xFFFFFF), DevParams.Spec.color("glow", 0xFF8A3C), DevParams.Spec.num("loop", 60)),
                c -> c.timed().effects().explosion(c.e().anchor, c.p().f("life"), c.p().f("radius"), c.p().rgb("core"), c.p().rgb("glow")),
                c -> "effects().explosion(" + c.pos() + ", " + c.a("life") + ", " + c.a("radius") + ", " + c.a("core") + ", " + c.a("glow") + ")");
        // Six arguments in a fixed order: life, radius, thickness, colour and alpha. The export
        // repeats that order through a.
        add("shockwave", Category.EFFECT, specs(DevParams.Spec.num("radius", 6.0), DevParams.Spec.num("life", 22), DevParams.Spec.num("thickness", 1.2),
                        DevParams.Spec.color("color", 0x6CFFF0), DevParams.Spec.num("alpha", 0.9), DevParams.Spec.num("loop", 40)),
                c -> c.timed().effects().shockwave(c.e().anchor, c.p().f("life"), c.p().f("radius"), c.p().f("thickness"), c.p().rgb("color"), c.p().f("alpha")),
                c -> "effects().shockwave(" + c.pos() + ", " + c.a("life") + ", " + c.a("radius") + ", " + c.a("thickness") + ", " + c.a("color") + ", " + c.a("alpha") + ")");
        // The colour array is rebuilt on every render from the current core and shell values, in
        // that order. The export writes the same two values in the same order inside a new int[]
        // literal.
        add("charge_orb", Category.EFFECT, specs(DevParams.Spec.num("charge", 1.0), DevParams.Spec.num("radius", 1.0),
                        DevParams.Spec.color("shell", 0x6CFFF0), DevParams.Spec.color("core", 0xFFFFFF)),
                c -> c.vfx().effects().chargeOrb(c.e().anchor, c.p().f("charge"), c.p().f("radius"),
                        c.p().rgb("shell"), c.p().rgb("core"), new int[]{c.p().rgb("core"), c.p().rgb("shell")}),
                c -> "effects().chargeOrb(" + c.pos() + ", " + c.a("charge") + ", " + c.a("radius") + ", " + c.a("shell") + ", "
                        + c.a("core") + ", new int[]{" + c.a("core") + ", " + c.a("shell") + "})");
        // progress comes from the prop, not the clock. This preset neither passes age nor calls
        // timed().
        add("ice_collapse", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.num("width", 0.6), DevParams.Spec.num("progress", 0.5), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().effects().iceCollapse(c.e().anchor, c.p().f("height"), c.p().f("width"), c.p().f("progress"), c.p().ice("ice")),
                c -> "effects().iceCollapse(" + c.pos() + ", " + c.a("height") + ", " + c.a("width") + ", " + c.a("progress") + ", " + c.a("ice") + ")");
        // Unlike the age-driven presets, this one passes c.t(), the unwrapped clock, and declares
        // no loop spec. The export still writes the identifier age.
        add("ice_encasement", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.num("width", 0.6), DevParams.Spec.num("alpha", 1.0), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().effects().iceEncasement(c.e().anchor, c.t(), c.p().f("height"), c.p().f("width"), c.p().f("alpha"), c.p().ice("ice")),
                c -> "effects().iceEncasement(" + c.pos() + ", age, " + c.a("height") + ", " + c.a("width") + ", " + c.a("alpha") + ", " + c.a("ice") + ")");
        add("gravity_pin", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.num("width", 0.6), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().gravityPin(c.e().anchor, c.p().f("height"), c.p().f("width"), c.p().f("alpha")),
                c -> "effects().gravityPin(" + c.pos() + ", " + c.a("height") + ", " + c.a("width") + ", " + c.a("alpha") + ")");
        // The four colours go in the fixed order outer, inner, core, spark on both sides.
        add("aura", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.num("radius", 0.6), DevParams.Spec.num("intensity", 1.0),
                        DevParams.Spec.color("outer", 0xFF8A3C), DevParams.Spec.color("inner", 0xFFC23C), DevParams.Spec.color("core", 0xFFFFFF), DevParams.Spec.color("spark", 0xFFE45A)),
                c -> c.vfx().effects().aura(c.e().anchor, c.p().f("height"), c.p().f("radius"), c.p().f("intensity"),
                        c.p().rgb("outer"), c.p().rgb("inner"), c.p().rgb("core"), c.p().rgb("spark")),
                c -> "effects().aura(" + c.pos() + ", " + c.a("height") + ", " + c.a("radius") + ", " + c.a("intensity") + ", "
                        + c.a("outer") + ", " + c.a("inner") + ", " + c.a("core") + ", " + c.a("spark") + ")");
        // The two hand points are offset by spread along world X, not relative to facing. The
        // joined point sits half a block along the aim. Example: anchor (0, 0, 0), spread 0.5 and
        // facing (0, 0, 1) give (-0.5, 0, 0), (0.5, 0, 0) and (0, 0, 0.5). The export writes the
        // names leftHand, rightHand and joined instead of those points.
        add("brilliant_chant", Category.EFFECT, specs(DevParams.Spec.num("progress", 0.8), DevParams.Spec.num("scale", 1.0), DevParams.Spec.num("spread", 0.5)),
                c -> c.vfx().effects().brilliantChant(c.e().anchor.add(-c.p().d("spread"), 0, 0), c.e().anchor.add(c.p().d("spread"), 0, 0), c.e().anchor.add(c.e().facing.scale(0.5)), c.p().f("progress"), c.p().f("scale")),
                c -> "effects().brilliantChant(leftHand, rightHand, joined, " + c.a("progress") + ", " + c.a("scale") + ")");
        add("brilliant_flame", Category.EFFECT, specs(DevParams.Spec.num("size", 0.8), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().brilliantFlame(c.e().anchor, c.e().facing, c.p().f("size"), c.p().f("alpha")),
                c -> "effects().brilliantFlame(" + c.pos() + ", " + c.dir() + ", " + c.a("size") + ", " + c.a("alpha") + ")");
        // massive is a boolean spec written through a, so the export carries the toggle's current
        // state.
        add("flame_explosion", Category.EFFECT, specs(DevParams.Spec.num("radius", 6.0), DevParams.Spec.num("life", 40), DevParams.Spec.bool("massive", true), DevParams.Spec.num("loop", 60)),
                c -> c.vfx().effects().flameExplosion(c.e().anchor, c.age(), c.p().f("life"), c.p().f("radius"), c.p().bool("massive")),
                c -> "effects().flameExplosion(" + c.pos() + ", age, " + c.a("life") + ", " + c.a("radius") + ", " + c.a("massive") + ")");
        // Passes both the aim direction and the wrapped age, over a 120-unit loop.
        add("grand_flame_circle", Category.EFFECT, specs(DevParams.Spec.num("radius", 10.0), DevParams.Spec.num("alpha", 1.0), DevParams.Spec.num("loop", 120)),
                c -> c.vfx().effects().grandFlameCircle(c.e().anchor, c.e().facing, c.age(), c.p().f("radius"), c.p().f("alpha")),
                c -> "effects().grandFlameCircle(" + c.pos() + ", " + c.dir() + ", age, " + c.a("radius") + ", " + c.a("alpha") + ")");
        // Charge ramps as age / 12, capped at 1. With loop 24 it climbs for 12 units and then
        // holds at 1. Example: age 6 gives 0.5, and age 18 gives 1. The export writes the
        // identifier charge in place of this expression.
        add("draconic_charge", Category.EFFECT, specs(DevParams.Spec.num("size", 0.45), DevParams.Spec.num("loop", 24)),
                c -> c.vfx().effects().draconicCharge(c.e().anchor, Math.min(1f, c.age() / 12f), c.p().f("size")),
                c -> "effects().draconicCharge(" + c.pos() + ", charge, " + c.a("size") + ")");
        // Takes both the aim direction and the wrapped age. loop 40 exceeds life 26 by 14 units.
        add("draconic_burst", Category.EFFECT, specs(DevParams.Spec.num("radius", 6.0), DevParams.Spec.num("life", 26), DevParams.Spec.num("loop", 40)),
                c -> c.vfx().effects().draconicBurst(c.e().anchor, c.e().facing, c.age(), c.p().f("life"), c.p().f("radius")),
                c -> "effects().draconicBurst(" + c.pos() + ", " + c.dir() + ", age, " + c.a("life") + ", " + c.a("radius") + ")");
        add("nuclear_sun", Category.EFFECT, specs(DevParams.Spec.num("radius", 1.4), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().nuclearSun(c.e().anchor, c.p().f("radius"), c.p().f("alpha")),
                c -> "effects().nuclearSun(" + c.pos() + ", " + c.a("radius") + ", " + c.a("alpha") + ")");
        // Math.max(1f, ...) keeps the divisor at least 1, so a charge_ticks of zero or less cannot
        // divide by zero. Example: age 30 with charge_ticks 60 gives 0.5, and with loop 90 the
        // charge holds at 1 for the last 30 units. The literal -1f fills the position the export
        // writes as levelPhase.
        add("nuclear_charge", Category.EFFECT, specs(DevParams.Spec.num("radius", 1.2), DevParams.Spec.num("charge_ticks", 60), DevParams.Spec.num("loop", 90)),
                c -> c.vfx().effects().nuclearCharge(c.e().anchor, Math.min(1f, c.age() / Math.max(1f, c.p().f("charge_ticks"))), -1f, c.p().f("radius")),
                c -> "effects().nuclearCharge(" + c.pos() + ", charge, levelPhase, " + c.a("radius") + ")");
        add("nuclear_detonation", Category.EFFECT, specs(DevParams.Spec.num("radius", 10.0), DevParams.Spec.num("life", 70), DevParams.Spec.num("loop", 90)),
                c -> c.vfx().effects().nuclearDetonation(c.e().anchor, c.age(), c.p().f("life"), c.p().f("radius")),
                c -> "effects().nuclearDetonation(" + c.pos() + ", age, " + c.a("life") + ", " + c.a("radius") + ")");
        // The age wraps every 40 units, and size and alpha come straight from props.
        add("nuclear_reticle", Category.EFFECT, specs(DevParams.Spec.num("size", 2.0), DevParams.Spec.num("alpha", 1.0), DevParams.Spec.num("loop", 40)),
                c -> c.vfx().effects().nuclearReticle(c.e().anchor, c.age(), c.p().f("size"), c.p().f("alpha")),
                c -> "effects().nuclearReticle(" + c.pos() + ", age, " + c.a("size") + ", " + c.a("alpha") + ")");
        add("forbidden_aura", Category.EFFECT, specs(DevParams.Spec.num("intensity", 1.0), DevParams.Spec.num("height", 2.9)),
                c -> c.vfx().effects().forbiddenAura(c.e().anchor, c.e().facing, c.p().f("intensity"), c.p().f("height")),
                c -> "effects().forbiddenAura(" + c.pos() + ", " + c.dir() + ", " + c.a("intensity") + ", " + c.a("height") + ")");
        // Same capped ramp as nuclear_charge: charge_ticks 80 with loop 100 gives a full charge
        // for the final 20 units of each cycle.
        add("forbidden_charge", Category.EFFECT, specs(DevParams.Spec.num("size", 0.75), DevParams.Spec.num("charge_ticks", 80), DevParams.Spec.num("loop", 100)),
                c -> c.vfx().effects().forbiddenCharge(c.e().anchor, Math.min(1f, c.age() / Math.max(1f, c.p().f("charge_ticks"))), c.p().f("size")),
                c -> "effects().forbiddenCharge(" + c.pos() + ", charge, " + c.a("size") + ")");
        add("core_damage_heart", Category.EFFECT, specs(DevParams.Spec.num("size", 0.24), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().coreDamageHeart(c.e().anchor, c.p().f("size"), c.p().f("alpha")),
                c -> "effects().coreDamageHeart(" + c.pos() + ", " + c.a("size") + ", " + c.a("alpha") + ")");
        // The spin value is derived as age * 0.9; for example, age 10 gives 9. The export writes
        // the identifier spin in its place.
        add("reaping_edge", Category.EFFECT, specs(DevParams.Spec.num("size", 1.2), DevParams.Spec.num("blades", 1.0), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().reapingEdge(c.e().anchor, c.e().facing, c.p().f("size"), c.p().f("blades"), c.age() * 0.9f, c.p().f("alpha")),
                c -> "effects().reapingEdge(" + c.pos() + ", " + c.dir() + ", " + c.a("size") + ", " + c.a("blades") + ", spin, " + c.a("alpha") + ")");
        // Same guarded charge ramp, here over 80 ticks within a 120-unit loop, with the facing
        // also passed.
        add("reaping_charge", Category.EFFECT, specs(DevParams.Spec.num("size", 0.7), DevParams.Spec.num("charge_ticks", 80), DevParams.Spec.num("loop", 120)),
                c -> c.vfx().effects().reapingCharge(c.e().anchor, c.e().facing, Math.min(1f, c.age() / Math.max(1f, c.p().f("charge_ticks"))), c.p().f("size")),
                c -> "effects().reapingCharge(" + c.pos() + ", " + c.dir() + ", charge, " + c.a("size") + ")");
        add("reaping_dome", Category.EFFECT, specs(DevParams.Spec.num("radius", 6.0), DevParams.Spec.num("life", 40), DevParams.Spec.num("loop", 60)),
                c -> c.vfx().effects().reapingDome(c.e().anchor, c.age(), c.p().f("life"), c.p().f("radius")),
                c -> "effects().reapingDome(" + c.pos() + ", age, " + c.a("life") + ", " + c.a("radius") + ")");
        // radius and reach are separate props, and the 140-unit loop is the longest wrap in this
        // block.
        add("darkest_void", Category.EFFECT, specs(DevParams.Spec.num("radius", 3.0), DevParams.Spec.num("reach", 4.8), DevParams.Spec.num("alpha", 1.0), DevParams.Spec.num("loop", 140)),
                c -> c.vfx().effects().darkestVoid(c.e().anchor, c.age(), c.p().f("radius"), c.p().f("reach"), c.p().f("alpha")),
                c -> "effects().darkestVoid(" + c.pos() + ", age, " + c.a("radius") + ", " + c.a("reach") + ", " + c.a("alpha") + ")");
        add("forbidden_bloom", Category.EFFECT, specs(DevParams.Spec.num("size", 1.4), DevParams.Spec.num("alpha", 1.0), DevParams.Spec.num("loop", 24)),
                c -> c.vfx().effects().forbiddenBloom(c.e().anchor, c.e().facing, c.age(), c.p().f("size"), c.p().f("alpha")),
                c -> "effects().forbiddenBloom(" + c.pos() + ", " + c.dir() + ", age, " + c.a("size") + ", " + c.a("alpha") + ")");
        add("forbidden_comet", Category.EFFECT, specs(DevParams.Spec.num("size", 0.8), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().forbiddenComet(c.e().anchor, c.e().facing, c.p().f("size"), c.p().f("alpha")),
                c -> "effects().forbiddenComet(" + c.pos() + ", " + c.dir() + ", " + c.a("size") + ", " + c.a("alpha") + ")");
        // No life prop here: only the wrapped age, the facing and size reach the call.
        add("forbidden_impact", Category.EFFECT, specs(DevParams.Spec.num("size", 1.4), DevParams.Spec.num("loop", 44)),
                c -> c.vfx().effects().forbiddenImpact(c.e().anchor, c.e().facing, c.age(), c.p().f("size")),
                c -> "effects().forbiddenImpact(" + c.pos() + ", " + c.dir() + ", age, " + c.a("size") + ")");
        add("solar_orb", Category.EFFECT, specs(DevParams.Spec.num("radius", 0.8), DevParams.Spec.num("heat", 1.0), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().solarOrb(c.e().anchor, c.p().f("radius"), c.p().f("heat"), c.p().f("alpha")),
                c -> "effects().solarOrb(" + c.pos() + ", " + c.a("radius") + ", " + c.a("heat") + ", " + c.a("alpha") + ")");
        add("solar_aura", Category.EFFECT, specs(DevParams.Spec.num("intensity", 1.0), DevParams.Spec.num("height", 1.8),
                        DevParams.Spec.num("heat", 1.0), DevParams.Spec.bool("grand", false)),
                c -> c.vfx().effects().solarAura(c.e().anchor, c.p().f("intensity"), c.p().f("height"), c.p().f("heat"), c.p().bool("grand")),
                c -> "effects().solarAura(" + c.pos() + ", " + c.a("intensity") + ", " + c.a("height") + ", " + c.a("heat") + ", " + c.a("grand") + ")");
        // Same guarded charge ramp as the other charge presets: 60 ticks inside a 90-unit loop.
        add("solar_charge", Category.EFFECT, specs(DevParams.Spec.num("size", 0.7), DevParams.Spec.num("charge_ticks", 60), DevParams.Spec.num("loop", 90)),
                c -> c.vfx().effects().solarCharge(c.e().anchor, Math.min(1f, c.age() / Math.max(1f, c.p().f("charge_ticks"))), c.p().f("size")),
                c -> "effects().solarCharge(" + c.pos() + ", charge, " + c.a("size") + ")");
        add("solar_flare", Category.EFFECT, specs(DevParams.Spec.num("size", 1.0), DevParams.Spec.num("loop", 24)),
                c -> c.vfx().effects().solarFlare(c.e().anchor, c.e().facing, c.age(), c.p().f("size")),
                c -> "effects().solarFlare(" + c.pos() + ", " + c.dir() + ", age, " + c.a("size") + ")");
        add("sun_cleaver", Category.EFFECT, specs(DevParams.Spec.num("size", 1.2), DevParams.Spec.num("loop", 36)),
                c -> c.vfx().effects().sunCleaver(c.e().anchor, c.e().facing, c.age(), c.p().f("size")),
                c -> "effects().sunCleaver(" + c.pos() + ", " + c.dir() + ", age, " + c.a("size") + ")");
        // Two values come from one clock. fill = min(1, age / max(1, fill_ticks)). priming stays
        // -1 until age passes fill_ticks, then ramps over 50 units, capped at 1. Example with
        // fill_ticks 100: age 80 gives fill 0.8 and priming -1; age 125 gives fill 1 and priming
        // 0.5; age 150 onward gives priming 1. The comparison uses the raw fill_ticks, unlike the
        // guarded divisor.
        add("solar_gather", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.num("fill_ticks", 100), DevParams.Spec.num("loop", 160)),
                c -> c.vfx().effects().solarGather(c.e().anchor, Math.min(1f, c.age() / Math.max(1f, c.p().f("fill_ticks"))),
                        c.age() > c.p().f("fill_ticks") ? Math.min(1f, (c.age() - c.p().f("fill_ticks")) / 50f) : -1f, c.p().f("height")),
                c -> "effects().solarGather(" + c.pos() + ", fill, priming, " + c.a("height") + ")");
        // noon is a boolean spec passed after height on both sides.
        add("solar_ascend", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.bool("noon", true), DevParams.Spec.num("loop", 56)),
                c -> c.vfx().effects().solarAscend(c.e().anchor, c.age(), c.p().f("height"), c.p().bool("noon")),
                c -> "effects().solarAscend(" + c.pos() + ", age, " + c.a("height") + ", " + c.a("noon") + ")");
        add("holy_god_awakening", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.num("alpha", 1.0), DevParams.Spec.num("loop", 84)),
                c -> c.vfx().effects().holyGodAwakening(c.e().anchor, c.age(), c.p().f("height"), c.p().f("alpha")),
                c -> "effects().holyGodAwakening(" + c.pos() + ", age, " + c.a("height") + ", " + c.a("alpha") + ")");
        add("evil_god_awakening", Category.EFFECT, specs(DevParams.Spec.num("height", 1.8), DevParams.Spec.num("alpha", 1.0), DevParams.Spec.num("loop", 84)),
                c -> c.vfx().effects().evilGodAwakening(c.e().anchor, c.age(), c.p().f("height"), c.p().f("alpha")),
                c -> "effects().evilGodAwakening(" + c.pos() + ", age, " + c.a("height") + ", " + c.a("alpha") + ")");
        // Only the wrapped age and radius drive the call.
        add("solar_sigil", Category.EFFECT, specs(DevParams.Spec.num("radius", 4.0), DevParams.Spec.num("loop", 44)),
                c -> c.vfx().effects().solarSigil(c.e().anchor, c.age(), c.p().f("radius")),
                c -> "effects().solarSigil(" + c.pos() + ", age, " + c.a("radius") + ")");
        add("solar_spiral", Category.EFFECT, specs(DevParams.Spec.num("radius", 3.0), DevParams.Spec.num("height", 4.0), DevParams.Spec.num("loop", 40)),
                c -> c.vfx().effects().solarSpiral(c.e().anchor, c.age(), c.p().f("radius"), c.p().f("height")),
                c -> "effects().solarSpiral(" + c.pos() + ", age, " + c.a("radius") + ", " + c.a("height") + ")");
        // count is an integer spec read with p.i and exported through a.
        add("crazy_prominence", Category.EFFECT, specs(DevParams.Spec.integer("count", 6), DevParams.Spec.num("size", 1.0), DevParams.Spec.num("loop", 36)),
                c -> c.vfx().effects().crazyProminence(c.e().anchor, c.e().facing, c.age(), c.p().i("count"), c.p().f("size")),
                c -> "effects().crazyProminence(" + c.pos() + ", " + c.dir() + ", age, " + c.a("count") + ", " + c.a("size") + ")");
        add("fist_flame", Category.EFFECT, specs(DevParams.Spec.num("size", 0.25), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().fistFlame(c.e().anchor, c.p().f("size"), c.p().f("alpha")),
                c -> "effects().fistFlame(" + c.pos() + ", " + c.a("size") + ", " + c.a("alpha") + ")");
        // floorMod wraps any style, including negative ones, into the table. Example: style -1
        // selects the last entry. The export writes the same wrapped index, so it matches the
        // preview for any style.
        add("fang_bite", Category.EFFECT, specs(DevParams.Spec.integer("style", 0), DevParams.Spec.num("size", 1.6), DevParams.Spec.num("loop", 34)),
                c -> c.vfx().effects().fangBite(c.e().anchor, c.age(), c.p().f("size"), VFXHelper.Colors.FANG_BITE[Math.floorMod(c.p().i("style"), VFXHelper.Colors.FANG_BITE.length)]),
                c -> "effects().fangBite(" + c.pos() + ", age, " + c.a("size") + ", VFXHelper.Colors.FANG_BITE[" + Math.floorMod(c.p().i("style"), VFXHelper.Colors.FANG_BITE.length) + "])");
        // kind is passed through as an int with no wrapping, unlike the style of fang_bite above.
        add("life_emote", Category.EFFECT, specs(DevParams.Spec.integer("kind", 0), DevParams.Spec.num("size", 0.5), DevParams.Spec.num("loop", 32)),
                c -> c.vfx().effects().lifeEmote(c.e().anchor, c.age(), c.p().f("size"), c.p().i("kind")),
                c -> "effects().lifeEmote(" + c.pos() + ", age, " + c.a("size") + ", " + c.a("kind") + ")");
        // factor is declared as a palette spec of Kind.FACTOR but read with p.i, so its value
        // reaches dragonHaki as an int.
        add("dragon_haki", Category.EFFECT, specs(DevParams.Spec.palette("factor", DevParams.Kind.FACTOR), DevParams.Spec.num("body_height", 1.8),
                        DevParams.Spec.num("body_width", 0.6), DevParams.Spec.num("radius", 8.0), DevParams.Spec.num("aura", 1.0), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().dragonHaki(c.e().anchor, c.p().i("factor"), c.p().f("body_height"), c.p().f("body_width"),
                        c.p().f("radius"), c.p().f("aura"), c.p().f("alpha")),
                c -> "effects().dragonHaki(" + c.pos() + ", " + c.a("factor") + ", " + c.a("body_height") + ", " + c.a("body_width") + ", "
                        + c.a("radius") + ", " + c.a("aura") + ", " + c.a("alpha") + ")");
        // Same factor handling as dragon_haki. sparks is a boolean toggle that is off by default.
        add("haki_aura", Category.EFFECT, specs(DevParams.Spec.palette("factor", DevParams.Kind.FACTOR), DevParams.Spec.num("body_height", 1.8),
                        DevParams.Spec.num("body_width", 0.6), DevParams.Spec.num("intensity", 1.0), DevParams.Spec.bool("sparks", false)),
                c -> c.vfx().effects().hakiAura(c.e().anchor, c.p().i("factor"), c.p().f("body_height"), c.p().f("body_width"),
                        c.p().f("intensity"), c.p().bool("sparks")),
                c -> "effects().hakiAura(" + c.pos() + ", " + c.a("factor") + ", " + c.a("body_height") + ", " + c.a("body_width") + ", "
                        + c.a("intensity") + ", " + c.a("sparks") + ")");
        add("haki_motif", Category.EFFECT, specs(DevParams.Spec.palette("factor", DevParams.Kind.FACTOR), DevParams.Spec.num("reach", 4.0), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().effects().hakiMotif(c.e().anchor, c.p().i("factor"), c.p().f("reach"), c.p().f("alpha")),
                c -> "effects().hakiMotif(" + c.pos() + ", " + c.a("factor") + ", " + c.a("reach") + ", " + c.a("alpha") + ")");
        // DRAW presets start here. These colours are declared with Spec.argb and read through
        // c.argb, and sides is an integer spec.
        add("crystal", Category.DRAW, specs(DevParams.Spec.num("length", 1.5), DevParams.Spec.num("radius", 0.2), DevParams.Spec.integer("sides", 6),
                        DevParams.Spec.argb("light", 0xF0C8F6FF), DevParams.Spec.argb("dark", 0xF01E8FB8), DevParams.Spec.argb("tip", 0xFFFFFFFF)),
                c -> c.vfx().draw().crystal(c.e().anchor, c.end("length"), c.p().f("radius"), c.p().i("sides"),
                        c.argb("light"), c.argb("dark"), c.argb("tip")),
                c -> "draw().crystal(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("radius") + ", " + c.a("sides") + ", "
                        + c.a("light") + ", " + c.a("dark") + ", " + c.a("tip") + ")");
        // radius is read with p.d here, while most radii in this file use p.f.
        add("sphere", Category.DRAW, specs(DevParams.Spec.num("radius", 1.0), DevParams.Spec.argb("top", 0xE06FD8F2), DevParams.Spec.argb("bottom", 0xE01E8FB8)),
                c -> c.vfx().draw().sphere(c.e().anchor, c.p().d("radius"), c.argb("top"), c.argb("bottom")),
                c -> "draw().sphere(" + c.pos() + ", " + c.a("radius") + ", " + c.a("top") + ", " + c.a("bottom") + ")");
        add("line", Category.DRAW, specs(DevParams.Spec.num("length", 3.0), DevParams.Spec.num("thickness", 0.05), DevParams.Spec.argb("color", 0xFF6CFFF0)),
                c -> c.vfx().draw().line(c.e().anchor, c.end("length"), c.p().f("thickness"), c.argb("color")),
                c -> "draw().line(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("thickness") + ", " + c.a("color") + ")");
        // generations is an integer spec. The bolt spans from the anchor to end("length"), like
        // the beams above.
        add("lightning", Category.DRAW, specs(DevParams.Spec.num("length", 6.0), DevParams.Spec.num("displacement", 0.6), DevParams.Spec.integer("generations", 5),
                        DevParams.Spec.num("thickness", 0.04), DevParams.Spec.argb("color", 0xFFB8C8FF)),
                c -> c.vfx().draw().lightning(c.e().anchor, c.end("length"), c.p().f("displacement"), c.p().i("generations"), c.p().f("thickness"), c.argb("color")),
                c -> "draw().lightning(" + c.pos() + ", " + c.endCode("length") + ", " + c.a("displacement") + ", " + c.a("generations") + ", "
                        + c.a("thickness") + ", " + c.a("color") + ")");
        add("glow", Category.DRAW, specs(DevParams.Spec.num("radius", 1.0), DevParams.Spec.color("color", 0x6CFFF0), DevParams.Spec.num("alpha", 0.6)),
                c -> c.vfx().draw().glow(c.e().anchor, c.p().f("radius"), c.p().rgb("color"), c.p().f("alpha")),
                c -> "draw().glow(" + c.pos() + ", " + c.a("radius") + ", " + c.a("color") + ", " + c.a("alpha") + ")");
        // arms is an integer spec, and length here is a plain size, not an end point along the
        // aim.
        add("star_burst", Category.DRAW, specs(DevParams.Spec.integer("arms", 8), DevParams.Spec.num("length", 1.5), DevParams.Spec.num("width", 0.08),
                        DevParams.Spec.color("color", 0xFFFFFF), DevParams.Spec.num("alpha", 1.0)),
                c -> c.vfx().draw().starBurst(c.e().anchor, c.p().i("arms"), c.p().f("length"), c.p().f("width"), c.p().rgb("color"), c.p().f("alpha")),
                c -> "draw().starBurst(" + c.pos() + ", " + c.a("arms") + ", " + c.a("length") + ", " + c.a("width") + ", "
                        + c.a("color") + ", " + c.a("alpha") + ")");
        // ITEM presets build their spec lists with item(), which puts scale and spin first. The
        // render and export here read only the preset-specific props.
        add("longsword", Category.ITEM, item(DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().items().longsword(c.p().ice("ice")),
                c -> "items().longsword(" + c.a("ice") + ")");
        // The export bypasses a for pole and writes p.d("pole") followed by D, producing a double
        // literal directly from the value.
        add("scythe", Category.ITEM, item(DevParams.Spec.palette("ice", DevParams.Kind.ICE), DevParams.Spec.num("pole", 0.55)),
                c -> c.vfx().items().scythe(c.p().ice("ice"), c.p().d("pole")),
                c -> "items().scythe(" + c.a("ice") + ", " + c.p().d("pole") + "D)");
        add("gauntlet", Category.ITEM, item(DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().items().gauntlet(c.p().ice("ice")),
                c -> "items().gauntlet(" + c.a("ice") + ")");
        add("gauntlet_worn", Category.ITEM, item(DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().items().gauntletWorn(c.p().ice("ice")),
                c -> "items().gauntletWorn(" + c.a("ice") + ")");
        // style and form are plain number specs cast to int, which truncates toward zero: 2.7
        // becomes 2 and -0.5 becomes 0. The last argument is the fixed long 0L on both sides. The
        // export applies the same casts, so it matches the preview.
        add("armory", Category.ITEM, item(DevParams.Spec.num("style", 0), DevParams.Spec.num("form", 0), DevParams.Spec.num("pole", 0)),
                c -> c.vfx().items().armory((int) c.p().d("style"), (int) c.p().d("form"), c.p().d("pole"), 0L),
                c -> "items().armory(" + (int) c.p().d("style") + ", " + (int) c.p().d("form") + ", " + c.p().d("pole") + "D, 0L)");
        // id gets the same truncating int cast in render and export.
        add("legend_weapon", Category.ITEM, item(DevParams.Spec.num("id", 0), DevParams.Spec.num("pole", 0)),
                c -> c.vfx().items().legend((int) c.p().d("id"), c.p().d("pole")),
                c -> "items().legend(" + (int) c.p().d("id") + ", " + c.p().d("pole") + "D)");
        // The three vectors are fixed constants, and the export writes the same numbers as double
        // literals. Editing one side alone would make them disagree.
        add("crystal_blade", Category.ITEM, item(DevParams.Spec.num("width", 0.15), DevParams.Spec.num("thickness", 0.05), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.vfx().items().blade(new Vec3(0.2, 0.2, 0.5), new Vec3(0.92, 0.92, 0.5), new Vec3(-1, 1, 0),
                        c.p().d("width"), c.p().d("thickness"), c.p().ice("ice")),
                c -> "items().blade(new Vec3(0.2D, 0.2D, 0.5D), new Vec3(0.92D, 0.92D, 0.5D), new Vec3(-1.0D, 1.0D, 0.0D), "
                        + c.p().d("width") + "D, " + c.p().d("thickness") + "D, " + c.a("ice") + ")");
        // The two corner vectors are fixed; only the three ARGB colours come from props.
        add("plate", Category.ITEM, item(DevParams.Spec.argb("bottom", 0xF05B90E2), DevParams.Spec.argb("top", 0xF0C8F6FF), DevParams.Spec.argb("edge", 0xC0FFFFFF)),
                c -> c.vfx().items().plate(new Vec3(0.3, 0.2, 0.3), new Vec3(0.7, 0.8, 0.7), c.argb("bottom"), c.argb("top"), c.argb("edge")),
                c -> "items().plate(new Vec3(0.3D, 0.2D, 0.3D), new Vec3(0.7D, 0.8D, 0.7D), " + c.a("bottom") + ", " + c.a("top") + ", " + c.a("edge") + ")");
        // BODY presets declare a part spec, torso by default here. They render through c.body()
        // and export with c.bodyCode(), so both the preview region and the exported receiver
        // follow the part prop. Example: the default part gives an export starting
        // body().torso().voidShell(.
        add("void_shell", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("progress", 1.0),
                        DevParams.Spec.color("top", 0x2A1F66), DevParams.Spec.color("bottom", 0x08080A)),
                c -> c.body().voidShell(c.p().f("progress"), c.p().rgb("top"), c.p().rgb("bottom")),
                c -> c.bodyCode() + ".voidShell(" + c.a("progress") + ", " + c.a("top") + ", " + c.a("bottom") + ")");
        // The body palette uses Kind.SPACE_BODY and is read with p.spaceBody. bright is a boolean
        // toggle.
        add("galaxy_skin", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("intensity", 1.0),
                        DevParams.Spec.palette("body", DevParams.Kind.SPACE_BODY), DevParams.Spec.bool("bright", true)),
                c -> c.body().galaxySkin(c.p().f("intensity"), c.p().spaceBody("body"), c.p().bool("bright")),
                c -> c.bodyCode() + ".galaxySkin(" + c.a("intensity") + ", " + c.a("body") + ", " + c.a("bright") + ")");
        // The palette is of Kind.VALKYRIE and read with p.valkyrie. top and bottom are independent
        // toggles, passed in that order.
        add("water_armor", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("alpha", 0.95), DevParams.Spec.palette("palette", DevParams.Kind.VALKYRIE),
                        DevParams.Spec.bool("top", true), DevParams.Spec.bool("bottom", true)),
                c -> c.body().waterArmor(c.p().f("alpha"), c.p().valkyrie("palette"), c.p().bool("top"), c.p().bool("bottom")),
                c -> c.bodyCode() + ".waterArmor(" + c.a("alpha") + ", " + c.a("palette") + ", " + c.a("top") + ", " + c.a("bottom") + ")");
        // per_edge is an integer. lo_x, hi_x and top are three independent toggles passed in that
        // order, followed by the two colours.
        add("flames", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("intensity", 1.0), DevParams.Spec.integer("per_edge", 2),
                        DevParams.Spec.bool("lo_x", true), DevParams.Spec.bool("hi_x", true), DevParams.Spec.bool("top", true),
                        DevParams.Spec.color("color", 0x6CFFF0), DevParams.Spec.color("core", 0xEFFFFF)),
                c -> c.body().flames(c.p().f("intensity"), c.p().i("per_edge"), c.p().bool("lo_x"), c.p().bool("hi_x"), c.p().bool("top"), c.p().rgb("color"), c.p().rgb("core")),
                c -> c.bodyCode() + ".flames(" + c.a("intensity") + ", " + c.a("per_edge") + ", " + c.a("lo_x") + ", " + c.a("hi_x") + ", "
                        + c.a("top") + ", " + c.a("color") + ", " + c.a("core") + ")");
        add("stars", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("intensity", 1.0),
                        DevParams.Spec.integer("count", 20), DevParams.Spec.color("color", 0xFFFFFF)),
                c -> c.body().stars(c.p().f("intensity"), c.p().i("count"), c.p().rgb("color")),
                c -> c.bodyCode() + ".stars(" + c.a("intensity") + ", " + c.a("count") + ", " + c.a("color") + ")");
        add("hatching", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("intensity", 1.0),
                        DevParams.Spec.integer("strokes", 4), DevParams.Spec.color("color", 0xFFFFFF)),
                c -> c.body().hatching(c.p().f("intensity"), c.p().i("strokes"), c.p().rgb("color")),
                c -> c.bodyCode() + ".hatching(" + c.a("intensity") + ", " + c.a("strokes") + ", " + c.a("color") + ")");
        add("demon_wings", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("unfurl", 1.0),
                        DevParams.Spec.num("span", 1.2), DevParams.Spec.color("color", 0x121214)),
                c -> c.body().demonWings(c.p().f("unfurl"), c.p().f("span"), c.p().rgb("color")),
                c -> c.bodyCode() + ".demonWings(" + c.a("unfurl") + ", " + c.a("span") + ", " + c.a("color") + ")");
        // blades is an integer spec, placed between unfurl and span on both sides.
        add("ice_wings", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("unfurl", 1.0), DevParams.Spec.integer("blades", 7),
                        DevParams.Spec.num("span", 1.4), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.body().iceWings(c.p().f("unfurl"), c.p().i("blades"), c.p().f("span"), c.p().ice("ice")),
                c -> c.bodyCode() + ".iceWings(" + c.a("unfurl") + ", " + c.a("blades") + ", " + c.a("span") + ", " + c.a("ice") + ")");
        add("valkyrie_wings", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("unfurl", 1.0), DevParams.Spec.num("span", 1.3),
                        DevParams.Spec.palette("palette", DevParams.Kind.VALKYRIE)),
                c -> c.body().valkyrieWings(c.p().f("unfurl"), c.p().f("span"), c.p().valkyrie("palette")),
                c -> c.bodyCode() + ".valkyrieWings(" + c.a("unfurl") + ", " + c.a("span") + ", " + c.a("palette") + ")");
        add("ice_tail", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("unfurl", 1.0),
                        DevParams.Spec.num("length", 1.6), DevParams.Spec.palette("ice", DevParams.Kind.ICE)),
                c -> c.body().iceTail(c.p().f("unfurl"), c.p().f("length"), c.p().ice("ice")),
                c -> c.bodyCode() + ".iceTail(" + c.a("unfurl") + ", " + c.a("length") + ", " + c.a("ice") + ")");
        // coat is a Kind.COAT palette read with p.coat, passed after progress and collar.
        add("cape", Category.BODY, specs(DevParams.Spec.part("torso"), DevParams.Spec.num("progress", 1.0),
                        DevParams.Spec.num("collar", 1.0), DevParams.Spec.palette("coat", DevParams.Kind.COAT)),
                c -> c.body().cape(c.p().f("progress"), c.p().f("collar"), c.p().coat("coat")),
                c -> c.bodyCode() + ".cape(" + c.a("progress") + ", " + c.a("collar") + ", " + c.a("coat") + ")");
        // horns, flame_hair and eyes default the part spec to head instead of torso.
        add("horns", Category.BODY, specs(DevParams.Spec.part("head"), DevParams.Spec.num("grow", 1.0), DevParams.Spec.num("length", 0.5),
                        DevParams.Spec.num("radius", 0.08), DevParams.Spec.color("base", 0x121214), DevParams.Spec.color("ridge", 0x2A2A30), DevParams.Spec.color("tip", 0x8A0A10)),
                c -> c.body().horns(c.p().f("grow"), c.p().f("length"), c.p().f("radius"), c.p().rgb("base"), c.p().rgb("ridge"), c.p().rgb("tip")),
                c -> c.bodyCode() + ".horns(" + c.a("grow") + ", " + c.a("length") + ", " + c.a("radius") + ", "
                        + c.a("base") + ", " + c.a("ridge") + ", " + c.a("tip") + ")");
        add("flame_hair", Category.BODY, specs(DevParams.Spec.part("head"), DevParams.Spec.num("intensity", 1.0),
                        DevParams.Spec.color("base", 0x8AF6EC), DevParams.Spec.color("tip", 0x6CFFF0)),
                c -> c.body().flameHair(c.p().f("intensity"), c.p().rgb("base"), c.p().rgb("tip")),
                c -> c.bodyCode() + ".flameHair(" + c.a("intensity") + ", " + c.a("base") + ", " + c.a("tip") + ")");
        // width and height here are integer specs, unlike the float sizes elsewhere.
        add("eyes", Category.BODY, specs(DevParams.Spec.part("head"), DevParams.Spec.num("progress", 1.0), DevParams.Spec.integer("width", 2),
                        DevParams.Spec.integer("height", 1), DevParams.Spec.color("eye", 0xFFFFFF), DevParams.Spec.color("glow", 0x6CFFF0)),
                c -> c.body().eyes(c.p().f("progress"), c.p().i("width"), c.p().i("height"), c.p().rgb("eye"), c.p().rgb("glow")),
                c -> c.bodyCode() + ".eyes(" + c.a("progress") + ", " + c.a("width") + ", " + c.a("height") + ", "
                        + c.a("eye") + ", " + c.a("glow") + ")");
    }

    /**
     * Private constructor: the class only holds static state, and nothing in it creates an
     * instance.
     */
    private VfxPresets() {}

    /**
     * Returns null for an unknown name, since a map lookup yields null for a missing key. Callers
     * must check before using the result.
     */
    public static Preset get(String name) {
        return PRESETS.get(name);
    }

    /** Every preset (registration order). */
    public static Collection<Preset> all() {
        // Returns the map's live values view, not a copy. It keeps registration order and also
        // reflects any preset registered later.
        return PRESETS.values();
    }

    /**
     * Unlike all(), copies the keys into a new ArrayList. Callers can change or keep that list
     * without affecting the registry.
     */
    public static List<String> names() {
        return new ArrayList<>(PRESETS.keySet());
    }

    /**
     * Every registration passes through here. A name clash throws IllegalStateException. During
     * class initialisation that failure surfaces as an ExceptionInInitializerError, and VfxPresets
     * then cannot be used.
     */
    private static void add(String name, Category category, List<DevParams.Spec> specs, Render render, Export export) {
        if (PRESETS.containsKey(name)) throw new IllegalStateException("Duplicate dev studio preset: " + name);
        PRESETS.put(name, new Preset(name, category, specs, render, export));
    }

    /** Package-visible registration for preset modules; a duplicate name throws. */
    static void register(String name, Category category, List<DevParams.Spec> specs, Render render, Export export) {
        // Entry point for other classes in the package. It applies the same duplicate check as the
        // built-in entries.
        add(name, category, specs, render, export);
    }

    /**
     * List.of yields an unmodifiable list and rejects null elements, so a preset built this way
     * cannot have its specs changed after registration.
     */
    private static List<DevParams.Spec> specs(DevParams.Spec... specs) {
        return List.of(specs);
    }

    /**
     * Builds a mutable list that starts with scale 2.0 and spin true, then appends the extras.
     * Every ITEM preset in this file therefore lists those two specs first.
     */
    private static List<DevParams.Spec> item(DevParams.Spec... extra) {
        List<DevParams.Spec> out = new ArrayList<>(List.of(DevParams.Spec.num("scale", 2.0), DevParams.Spec.bool("spin", true)));
        out.addAll(List.of(extra));
        return out;
    }
}
