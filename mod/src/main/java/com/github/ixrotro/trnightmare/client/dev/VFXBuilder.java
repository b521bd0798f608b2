/*
 * Wraps the static emitters of VFXHelper in a chainable builder that carries one Layers target
 * plus a matrix, camera, time and seed. Four inner sub-builders (Body, Effects, Items, Draw)
 * forward each call to a single VFXHelper routine and fill in the root's fields as they stand at
 * the moment of that call, so state setters must run before the emitter calls that should see
 * them. Ground-anchored effects go through at(), which rebases the matrix onto the anchor point,
 * and they receive the camera as an offset from that same point. Once the calls are chained, emit
 * or emitOn pushes the accumulated layers into a MultiBufferSource under a pose, and flush ends
 * the batches. Because the sub-builders are non-static inner classes, they share the root's
 * fields, and done() hands back that same root.
 */
package com.github.ixrotro.trnightmare.client.dev;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Fluent front-end for emitting VFX through {@link VFXHelper}.
 *
 * Emitters are grouped by sub-builder:
 *
 * <pre>
 *   VFXBuilder vfx = VFXBuilder.create().matrix(poseStack.last().pose());
 *   vfx.body().torso()
 *      .waterShell(0.9f, palette);
 *   vfx.effects().meteor(center, travel, size);
 *   vfx.items().longsword(ice);
 *   vfx.draw().tube(spine, radii, colors, sides);
 *   vfx.emit(poseStack, bufferSource);
 * </pre>
 *
 * State is carried by the builder (target layers, matrix, camera, time, seed) and set once;
 * {@code .done()} returns to the root. Callers may also use {@link VFXHelper} directly.
 */
public final class VFXBuilder {
    /**
     * Target that every emitter call writes into. It is final, so a builder always feeds the same
     * Layers instance. Through on() that instance can be shared with other builders and emitted
     * once for all of them.
     */
    private final VFXHelper.Layers layers;
    /**
     * Base transform handed to the helper, null until matrix(...) is called. Direct emitter calls
     * pass it through as is, null included, while at() substitutes identity for null.
     */
    private @Nullable Matrix4f matrix;
    /**
     * World-space camera position, defaulting to the origin. With the default,
     * camera.subtract(anchor) in the anchored effects yields the negated anchor: an anchor of (10,
     * 64, -5) gives (-10, -64, 5).
     */
    private Vec3 camera = Vec3.ZERO;
    /**
     * Animation clock that time-driven emitters receive. It starts at 0 and is read only by the
     * sub-builders, at the time each of their calls runs.
     */
    private float time;
    /**
     * Seed for the randomized emitters. It starts at 0, so two builders that are never seeded pass
     * identical seeds.
     */
    private long seed;

    /**
     * Private, so builders are obtained through create() or on(). The given Layers reference is
     * stored directly rather than copied.
     */
    private VFXBuilder(VFXHelper.Layers layers) {
        this.layers = layers;
    }

    /**
     * Gives the builder a Layers of its own, so nothing from other builders mixes into its output.
     */
    public static VFXBuilder create() {
        return new VFXBuilder(new VFXHelper.Layers());
    }

    /**
     * Lets several builders, for example with different matrices or seeds, accumulate into one
     * existing Layers so a single emit call outputs all of them.
     */
    public static VFXBuilder on(VFXHelper.Layers layers) {
        return new VFXBuilder(layers);
    }

    // --- carried state ------------------------------------------------------------------------

    public VFXBuilder matrix(@Nullable Matrix4f matrix) {
        // Stores the reference itself, so later changes to the same Matrix4f object are seen by
        // subsequent direct emitter calls. at() works on a copy instead. Passing null returns the
        // builder to the unset state, where at() uses identity.
        this.matrix = matrix;
        return this;
    }

    public VFXBuilder camera(Vec3 camera) {
        // Each camera-dependent emitter reads this field when it is invoked, so set it before
        // those calls. Calls made earlier received the old value.
        this.camera = camera;
        return this;
    }

    public VFXBuilder time(float time) {
        // Like the camera, the clock is read at call time, so a per-frame update belongs before
        // the chain of emitter calls.
        this.time = time;
        return this;
    }

    public VFXBuilder seed(long seed) {
        // Items.bloodWeapon and Items.armory ignore this value in favor of their own seed
        // argument. Every other seeded emitter receives it.
        this.seed = seed;
        return this;
    }

    public VFXHelper.Layers layers() {
        // Returns the live target, not a copy, so callers can interleave direct VFXHelper calls
        // into the same batch before emitting.
        return layers;
    }

    @Nullable
    public Matrix4f matrix() {
        // Returns the stored reference, which may be null. It is not the identity fallback that
        // at() builds.
        return matrix;
    }

    public Vec3 camera() {
        // The stored world-space camera, Vec3.ZERO unless camera(...) was called.
        return camera;
    }

    public long seed() {
        // The seed currently passed to seeded emitters.
        return seed;
    }

    // --- sub-builder roots --------------------------------------------------------------------

    public Body body() {
        // Each call builds a new Body whose box starts at the torso defaults. A region chosen with
        // box(), head(), arm() or leg() is therefore gone after calling body() again, so keep the
        // returned Body to reuse a region.
        return new Body();
    }

    public Effects effects() {
        // A new Effects per call. It holds no state of its own and reads the root's fields on each
        // method, so discarding it loses nothing.
        return new Effects();
    }

    public Items items() {
        // A new Items per call. Like Effects, it keeps no state beyond its link to this root.
        return new Items();
    }

    public Draw draw() {
        // A new Draw per call, also stateless apart from the enclosing root.
        return new Draw();
    }

    // --- one-step emission --------------------------------------------------------------------

    /** Emits every accumulated layer into {@code buffers} under {@code pose}. */
    public void emit(MultiBufferSource buffers, Matrix4f pose) {
        // The pose given here is independent of the matrix field. The field went to each emitter
        // call, while this pose goes to Layers.emit alone.
        layers.emit(buffers, pose);
    }

    /** {@link #emit} under the current pose stack's pose. */
    public void emit(PoseStack poseStack, MultiBufferSource buffers) {
        // The argument order is the reverse of the Matrix4f overload: PoseStack first, buffers
        // second. Only the top pose entry is read, and the stack is left unchanged.
        layers.emit(buffers, poseStack.last().pose());
    }

    /**
     * Emits while riding a body part: pushes the pose, lifts it into the part's model space,
     * emits, then restores.
     */
    public void emitOn(PoseStack poseStack, MultiBufferSource buffers, ModelPart part) {
        // Pushing first scopes the part's transform to this one emission.
        poseStack.pushPose();
        // Applies the part's transform to the top entry, so the emitted layers follow the part's
        // position and rotation.
        part.translateAndRotate(poseStack);
        // Emits under the combined pose, which is the caller's pose followed by the part
        // transform.
        layers.emit(buffers, poseStack.last().pose());
        // Popping restores the caller's pose. Without it the part transform would stay on the
        // stack for everything rendered afterwards, and the caller's push/pop pairs would no
        // longer balance.
        poseStack.popPose();
    }

    /** Ends the batches of every layer on {@code buffers}. */
    public void flush(MultiBufferSource.BufferSource buffers) {
        // Delegates to the static endBatch, so only the buffers matter here; this builder's
        // layers, matrix and other state play no part.
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Scales a pose stack uniformly around an explicit point. */
    public static void scaleAround(PoseStack poseStack, float x, float y, float z, float scale) {
        // Translate, scale, translate back: for a vertex v the result is p + s * (v - p). With
        // point (0, 12, 0) and scale 2, (0, 12, 0) stays put and (0, 13, 0) moves to (0, 14, 0).
        // The three steps must keep this order or the pivot shifts.
        poseStack.translate(x, y, z);
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-x, -y, -z);
    }

    // --- helpers ------------------------------------------------------------------------------

    /** The builder's matrix (identity when none is set) translated to {@code origin}. */
    private Matrix4f at(Vec3 origin) {
        // Copies the matrix, or starts from identity when none is set, so that translating leaves
        // the shared matrix field untouched. Without the copy, each anchored effect would shift
        // the base used by every later call.
        Matrix4f base = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
        // JOML translate multiplies on the right, so the anchor is applied in the base matrix's
        // local space. Callers pair the result with camera.subtract(origin), which puts the camera
        // in the same anchor-relative frame.
        return base.translate((float) origin.x, (float) origin.y, (float) origin.z);
    }

    // --- body sub-builder ---------------------------------------------------------------------

    /**
     * Paints layers over a body region described as a box in pixels. Set the region, then chain
     * layers onto it.
     */
    public final class Body {
        /**
         * The default box equals torso(), so a fresh Body paints over the torso region unless
         * another region is chosen.
         */
        private Vec3 min = new Vec3(-4, 0, -2);
        private Vec3 max = new Vec3(4, 12, 2);
        /**
         * Outward padding that travels with the box to every box-based layer. head() raises it to
         * 0.55; the other presets use 0.30.
         */
        private float inflate = 0.30f;

        /** Sets the box in pixels (min/max) and its inflate. */
        public Body box(Vec3 minPx, Vec3 maxPx, float inflate) {
            // Vec3 is immutable, so keeping the caller's instances directly means they cannot
            // change under the Body later.
            this.min = minPx;
            this.max = maxPx;
            this.inflate = inflate;
            return this;
        }

        /** Canonical 8x8x8 head region. */
        public Body head() {
            // Spans y from -8 to 0, so it sits on the opposite side of y = 0 from the torso and
            // legs, which run from 0 to 12.
            return box(new Vec3(-4, -8, -4), new Vec3(4, 0, 4), 0.55f);
        }

        /** Canonical 8x12x4 torso region. */
        public Body torso() {
            // Restores the defaults exactly, which is useful after another region was set on the
            // same Body.
            return box(new Vec3(-4, 0, -2), new Vec3(4, 12, 2), 0.30f);
        }

        /** Canonical 4x12x4 (slim 3x12x4) arm region. */
        public Body arm(boolean right, boolean slim) {
            // Traced case by case: right wide is x -3 to 1 and right slim is -2 to 1, while left
            // wide is -1 to 3 and left slim is -1 to 2. That gives widths of 4 and 3, mirrored
            // about the side, with y -2 to 10 in every case.
            return box(new Vec3(right ? (slim ? -2 : -3) : -1, -2, -2),
                    new Vec3(right ? 1 : (slim ? 2 : 3), 10, 2), 0.30f);
        }

        /** Canonical 4x12x4 leg region. */
        public Body leg() {
            // The box is the same for both legs, since there is no side flag.
            return box(new Vec3(-2, 0, -2), new Vec3(2, 12, 2), 0.30f);
        }

        public Body voidShell(float progress, int topRgb, int bottomRgb) {
            // Passes only the matrix, box, progress and two colors, with no time or seed, so its
            // output does not vary with the clock or the seed.
            VFXHelper.Firing.voidShell(layers, matrix, min, max, inflate, progress, topRgb, bottomRgb);
            return this;
        }

        public Body waterShell(float alpha, int[] ice) {
            // Draws on the box with both the clock and the seed, so the same seed and time
            // reproduce the same input to the helper.
            VFXHelper.Firing.waterShell(layers, matrix, time, min, max, inflate, alpha, ice, seed);
            return this;
        }

        public Body waterArmor(float alpha, int[] palette, boolean top, boolean bottom) {
            // The top and bottom flags are passed through unchanged, together with the box, clock
            // and seed.
            VFXHelper.Firing.waterArmor(layers, matrix, time, min, max, inflate, alpha, palette, seed, top, bottom);
            return this;
        }

        public Body skinShell(boolean openTop, float progress, int[] skin) {
            // Like voidShell, it passes no time or seed; openTop and progress are forwarded as
            // given.
            VFXHelper.Firing.skinShell(layers, matrix, min, max, inflate, openTop, progress, skin);
            return this;
        }

        // --- galaxy skin layers -------------------------------------------------------------------
        // Each layer is also available alone; `galaxySkin` stacks them.

        /** Void shell, nebula, galactic band, spirals and stars over a
         *  {@link VFXHelper.Colors#spaceGalaxy}-derived palette. Counts scale with the region's
         *  front area. */
        public Body galaxySkin(float intensity, int[] bodyPalette, boolean bright) {
            // Indices 0 to 6 of the returned array are read below, so it must hold at least seven
            // entries.
            int[] g = VFXHelper.Colors.spaceGalaxy(bodyPalette, bright);
            // Front-face area in square pixels from the x and y extents; z is ignored. The torso's
            // 8 by 12 box gives 96, the head gives 64, a wide arm 48 and a slim arm 36.
            double area = (max.x - min.x) * (max.y - min.y);
            // Area divided by 32, rounded, and clamped to at least 1. The torso gives 96/32 = 3, a
            // wide arm 48/32 = 1.5 which rounds to 2, and a slim arm 36/32 rounds to 1. An
            // inverted box with min above max has a negative area and still yields 1.
            int density = Math.max(1, (int) Math.round(area / 32.0));
            // Layers stack in call order, starting with the void shell. Its bottom color g[1] is
            // reused as the band's dust color.
            voidShell(intensity, g[0], g[1]);
            // Three palette entries tint the nebula, and the count grows three per density step:
            // torso 3*3+2 = 11, slim arm 5.
            nebula(intensity, new int[] {g[2], g[3], g[4]}, density * 3 + 2);
            // The band color g[5] also serves as the spiral arm color on the next line.
            galacticBand(intensity, g[5], g[1]);
            // Half the density, rounded down, with a floor of 1. Torso 3/2 = 1 and wide arm 2/2 =
            // 1, so all four presets get one spiral.
            spirals(intensity, Math.max(1, density / 2), g[5], g[6]);
            // Stars draw last with g[6], the spiral core color. Counts are torso 3*6+4 = 22, head
            // 2*6+4 = 16 and slim arm 10. Returning stars' result returns this same Body.
            return stars(intensity, density * 6 + 4, g[6]);
        }

        public Body nebula(float intensity, int[] rgbs, int count) {
            // Uses the full box plus clock and seed. rgbs and count pass through unchanged;
            // galaxySkin supplies three colors here.
            VFXHelper.Firing.nebulaSkin(layers, matrix, time, intensity, min, max, inflate, rgbs, count, seed);
            return this;
        }

        public Body galacticBand(float intensity, int rgb, int dustRgb) {
            // Box-based like the layers above; dustRgb is a separate color argument.
            VFXHelper.Firing.galacticBand(layers, matrix, time, intensity, min, max, inflate, rgb, dustRgb, seed);
            return this;
        }

        public Body spirals(float intensity, int count, int armRgb, int coreRgb) {
            // Forwards to skinGalaxies, which places count spirals on the box using the clock and
            // seed.
            VFXHelper.Firing.skinGalaxies(layers, matrix, time, intensity, min, max, inflate, count, armRgb, coreRgb, seed);
            return this;
        }

        public Body stars(float intensity, int count, int rgb) {
            // Forwards to starField with the box, clock and seed; count sets how many stars are
            // requested.
            VFXHelper.Firing.starField(layers, matrix, time, intensity, min, max, inflate, count, rgb, seed);
            return this;
        }

        public Body specks(float intensity, int count, int rgb, float scale) {
            // The only box-based layer with a trailing scale argument, which comes after the seed.
            VFXHelper.Firing.voidSpecks(layers, matrix, time, intensity, min, max, inflate, count, rgb, seed, scale);
            return this;
        }

        public Body hatching(float intensity, int strokes, int rgb) {
            // strokes is forwarded as the stroke count, along with the box, clock and seed.
            VFXHelper.Firing.sketchHatching(layers, matrix, time, intensity, min, max, inflate, strokes, rgb, seed);
            return this;
        }

        public Body flames(float intensity, int perEdge, boolean loX, boolean hiX, boolean topEdges, int rgb, int coreRgb) {
            // loX, hiX and topEdges are forwarded to choose which box edges carry flames, and
            // perEdge sets the count along each edge.
            VFXHelper.Firing.flameEdges(layers, matrix, time, intensity, min, max, inflate, perEdge, loX, hiX, topEdges, rgb, coreRgb, seed);
            return this;
        }

        public Body demonWings(float unfurl, float span, int rgb) {
            // From here down to eyes, the layers ignore the box and inflate entirely. They pass
            // the matrix and, depending on the method, the clock and seed.
            VFXHelper.Firing.demonWings(layers, matrix, time, unfurl, span, rgb, seed);
            return this;
        }

        public Body iceWings(float unfurl, int blades, float span, int[] ice) {
            // blades and span are forwarded with the ice palette, clock and seed.
            VFXHelper.Firing.iceWings(layers, matrix, time, unfurl, blades, span, ice, seed);
            return this;
        }

        public Body valkyrieWings(float unfurl, float span, int[] palette) {
            // Takes no seed, unlike demonWings and iceWings, so only the clock and arguments vary
            // its input.
            VFXHelper.Firing.valkyrieWings(layers, matrix, time, unfurl, span, palette);
            return this;
        }

        public Body iceTail(float unfurl, float length, int[] ice) {
            // length is forwarded with the clock and seed; unfurl works as in the wing layers.
            VFXHelper.Firing.iceTail(layers, matrix, time, unfurl, length, ice, seed);
            return this;
        }

        public Body cape(float progress, float collar, int[] coat) {
            // Forwards to spiralCape; collar is passed alongside progress and the coat palette.
            VFXHelper.Firing.spiralCape(layers, matrix, time, progress, collar, coat, seed);
            return this;
        }

        public Body capeShreds(float intensity, int count, int[] coat) {
            // Forwards to capeShreds with a count, clock and seed, independent of the box.
            VFXHelper.Firing.capeShreds(layers, matrix, time, intensity, count, coat, seed);
            return this;
        }

        public Body horns(float grow, float length, float baseRadius, int baseRgb, int ridgeRgb, int tipRgb) {
            // Takes neither time nor seed, so the horns depend only on grow, the dimensions and
            // the three colors.
            VFXHelper.Firing.demonHorns(layers, matrix, grow, length, baseRadius, baseRgb, ridgeRgb, tipRgb);
            return this;
        }

        public Body flameHair(float intensity, int baseRgb, int tipRgb) {
            // Forwards to flameCrest with the clock and seed.
            VFXHelper.Firing.flameCrest(layers, matrix, time, intensity, baseRgb, tipRgb, seed);
            return this;
        }

        public Body eyes(float progress, int eyeWidth, int eyeHeight, int eyeRgb, int glowRgb) {
            // Takes the clock but no seed; the eye size is given in whole units as ints.
            VFXHelper.Firing.spiritEyes(layers, matrix, time, progress, eyeWidth, eyeHeight, eyeRgb, glowRgb);
            return this;
        }

        public Body embers(float intensity, Vec3 from, Vec3 to, int count, float rise, int rgb) {
            // Takes an explicit from/to span instead of the box, so it can cover any region; rise
            // is forwarded as given.
            VFXHelper.Firing.chakraEmbers(layers, matrix, time, intensity, from, to, count, rise, rgb, seed);
            return this;
        }

        public Body frostMotes(float intensity, Vec3 from, Vec3 to, int count, float fall, int rgb) {
            // Same from/to form as embers, with fall in place of rise.
            VFXHelper.Firing.iceMotes(layers, matrix, time, intensity, from, to, count, fall, rgb, seed);
            return this;
        }

        public Body drips(float intensity, Vec3 from, Vec3 to, int count, float fall, int[] ice) {
            // Also uses from/to and fall, colored from an ice palette instead of a single rgb.
            VFXHelper.Firing.waterDrips(layers, matrix, time, intensity, from, to, count, fall, ice, seed);
            return this;
        }

        public Body glints(float intensity, Vec3 from, Vec3 to, int count, int rgbA, int rgbB) {
            // Two colors rgbA and rgbB are forwarded over the from/to span.
            VFXHelper.Firing.starGlints(layers, matrix, time, intensity, from, to, count, rgbA, rgbB, seed);
            return this;
        }

        public Body glitchShards(float intensity, Vec3 from, Vec3 to, int count, int bodyRgb, int edgeRgb) {
            // Forwards to glitchFragments, with separate body and edge colors, over the from/to
            // span.
            VFXHelper.Firing.glitchFragments(layers, matrix, time, intensity, from, to, count, bodyRgb, edgeRgb, seed);
            return this;
        }

        public Body orbitingGalaxies(float intensity, int count, double radius, double scale, int armRgb, int coreRgb) {
            // radius and scale are doubles, unlike most float sizes here, and pass through
            // unchanged.
            VFXHelper.Firing.orbitingGalaxies(layers, matrix, time, intensity, count, radius, scale, armRgb, coreRgb, seed);
            return this;
        }

        public Body halo(float intensity, double radius, int rgb) {
            // Forwards to reverseSpiralHalo with the clock but no seed.
            VFXHelper.Firing.reverseSpiralHalo(layers, matrix, time, intensity, radius, rgb);
            return this;
        }

        public Body inflow(float intensity, int count, double radius, int darkRgb, int sparkRgb) {
            // Forwards to voidInflow with a count, radius, two colors, clock and seed.
            VFXHelper.Firing.voidInflow(layers, matrix, time, intensity, count, radius, darkRgb, sparkRgb, seed);
            return this;
        }

        public VFXBuilder done() {
            // Returns the enclosing root, not a copy. The Body stays usable afterwards and keeps
            // its box.
            return VFXBuilder.this;
        }
    }

    // --- effects sub-builder ------------------------------------------------------------------

    public final class Effects {
        public Effects meteor(Vec3 pos, Vec3 dir, float size) {
            // Positions are in world space, and the helper receives the builder's full camera
            // along with the matrix.
            VFXHelper.Firing.meteor(layers, matrix, camera, pos, dir, time, size, seed);
            return this;
        }

        public Effects meteorImpact(Vec3 origin, float age, float life, float radius, @Nullable BlockGetter level) {
            // Anchored form: the matrix is rebased on origin and the camera is given relative to
            // it. The raw origin and the nullable level are also passed as given.
            VFXHelper.Firing.meteorImpact(layers, at(origin), camera.subtract(origin), age, life, radius, seed, level, origin);
            return this;
        }

        public Effects iceberg(Vec3 pos, Vec3 dir, float size, float fall, int[] ice) {
            // World-space like meteor, with a fall value and ice palette added.
            VFXHelper.Firing.iceberg(layers, matrix, camera, pos, dir, time, size, fall, ice, seed);
            return this;
        }

        public Effects icebergImpact(Vec3 origin, float age, float life, float radius, int[] ice, @Nullable BlockGetter level) {
            // Anchored like meteorImpact, passing both the rebased matrix and the raw origin with
            // the level.
            VFXHelper.Firing.icebergImpact(layers, at(origin), camera.subtract(origin), age, life, radius, ice, seed, level, origin);
            return this;
        }

        public Effects energyBall(Vec3 center, @Nullable Vec3 velocity, float radius, int coreRgb, int glowRgb, float alpha) {
            // velocity may be null and is forwarded as is.
            VFXHelper.Firing.energyBall(layers, matrix, camera, center, velocity, time, radius, coreRgb, glowRgb, alpha, seed);
            return this;
        }

        public Effects iceFunnel(Vec3 tail, Vec3 head, float fade, int[] ice) {
            // tail and head mark the funnel's two ends in world space.
            VFXHelper.Firing.iceFunnel(layers, matrix, camera, tail, head, time, fade, ice, seed);
            return this;
        }

        public Effects windBlade(Vec3 pos, Vec3 dir, double roll, float radius, float alpha) {
            // roll is a double and is forwarded with the direction.
            VFXHelper.Firing.windBlade(layers, matrix, camera, pos, dir, roll, time, radius, alpha, seed);
            return this;
        }

        public Effects drillShot(Vec3 start, Vec3 end, float travelTicks, float grindTicks, float length,
                                 float baseRadius, int flutes, float turns, int bodyRgb, int edgeRgb) {
            // Every argument is forwarded in order, with the clock inserted after end and the seed
            // last.
            VFXHelper.Firing.drillShot(layers, matrix, camera, start, end, time, travelTicks, grindTicks,
                    length, baseRadius, flutes, turns, bodyRgb, edgeRgb, seed);
            return this;
        }

        public Effects lightningBeam(Vec3 start, Vec3 end, float width, int glowRgb, int coreRgb, float alpha) {
            // Goes through Beams rather than Firing, and its argument order differs: width, time
            // and seed come before the colors.
            VFXHelper.Beams.lightningBeam(layers, matrix, camera, start, end, width, time, seed, glowRgb, coreRgb, alpha);
            return this;
        }

        public Effects heatBeam(Vec3 start, Vec3 end, @Nullable Vec3 hitNormal, float width, float intensity) {
            // hitNormal may be null and is forwarded unchanged.
            VFXHelper.Firing.heatBeam(layers, matrix, camera, start, end, hitNormal, time, width, intensity, seed);
            return this;
        }

        public Effects holyRay(Vec3 start, Vec3 end, float life, float power) {
            // Forwards to holyRayBeam; life and power follow the clock.
            VFXHelper.Firing.holyRayBeam(layers, matrix, camera, start, end, time, life, power, seed);
            return this;
        }

        public Effects deathRay(Vec3 start, Vec3 end, float life, float width) {
            // Forwards start, end, clock, life and width in world space with the full camera.
            VFXHelper.Firing.deathRay(layers, matrix, camera, start, end, time, life, width, seed);
            return this;
        }

        public Effects flameCannon(Vec3 start, Vec3 end, float life, float width) {
            // Same argument layout as deathRay.
            VFXHelper.Firing.flameCannon(layers, matrix, camera, start, end, time, life, width, seed);
            return this;
        }

        public Effects frostBreath(Vec3 origin, Vec3 dir, float life, float length, float halfAngleDegrees) {
            // The cone is given by a direction, length and a half-angle in degrees.
            VFXHelper.Firing.frostBreath(layers, matrix, camera, origin, dir, time, life, length, halfAngleDegrees, seed);
            return this;
        }

        public Effects dragonBreak(Vec3 start, Vec3 end, int life, float width, int[] palette, boolean shards, int shardCoreRgb) {
            // life is an int here, unlike the float lives elsewhere. The shards flag and
            // shardCoreRgb are forwarded as given.
            VFXHelper.Firing.dragonBreak(layers, matrix, camera, start, end, time, life, width, palette, shards, shardCoreRgb, seed);
            return this;
        }

        public Effects explosion(Vec3 center, float life, float radius, int coreRgb, int glowRgb) {
            // Forwards center, clock, life, radius and two colors with the camera and seed.
            VFXHelper.Firing.explosion(layers, matrix, camera, center, time, life, radius, coreRgb, glowRgb, seed);
            return this;
        }

        public Effects shockwave(Vec3 center, float life, float radius, float thickness, int rgb, float alpha) {
            // Writes only to the shine layer, with no camera or seed. The anchor is lifted 0.08
            // above center, so (0, 64, 0) becomes (0, 64.08, 0) before at() rebases the matrix.
            VFXHelper.Firing.groundShockwave(layers.shine, at(center.add(0, 0.08, 0)), time, life, radius, thickness, rgb, alpha);
            return this;
        }

        public Effects chargeOrb(Vec3 center, float charge, float radius, int shellRgb, int coreRgb, int[] lineColors) {
            // The seed goes before the colors here, and lineColors is forwarded unchanged.
            VFXHelper.Firing.chargeOrb(layers, matrix, camera, center, charge, time, radius, seed, shellRgb, coreRgb, lineColors);
            return this;
        }

        public Effects iceCollapse(Vec3 center, float height, float width, float progress, int[] ice) {
            // World-space center with height, width and progress; no clock is passed.
            VFXHelper.Firing.iceCollapse(layers, matrix, camera, center, height, width, progress, ice, seed);
            return this;
        }

        public Effects iceEncasement(Vec3 feet, float age, float height, float width, float alpha, int[] ice) {
            // Anchored at the feet with a camera offset, and no clock is passed; age drives it
            // instead.
            VFXHelper.Firing.iceEncasement(layers, at(feet), camera.subtract(feet), age, height, width, alpha, ice, seed);
            return this;
        }

        public Effects gravityPin(Vec3 feet, float height, float width, float alpha) {
            // Anchored at the feet like iceEncasement, but it also receives the clock.
            VFXHelper.Firing.gravityPin(layers, at(feet), camera.subtract(feet), time, height, width, alpha, seed);
            return this;
        }

        public Effects aura(Vec3 feet, float height, float radius, float intensity, int outer, int inner, int core, int spark) {
            // Anchored as well, forwarding to kiAura with four colors for the outer, inner, core
            // and spark parts.
            VFXHelper.Firing.kiAura(layers, at(feet), camera.subtract(feet), height, radius, time, intensity, outer, inner, core, spark, seed);
            return this;
        }

        public Effects brilliantChant(Vec3 leftHand, Vec3 rightHand, Vec3 joined, float progress, float scale) {
            // Three world-space points are forwarded: each hand and the joined position.
            VFXHelper.Firing.brilliantChant(layers, matrix, camera, leftHand, rightHand, joined, time, progress, scale, seed);
            return this;
        }

        public Effects brilliantFlame(Vec3 center, @Nullable Vec3 velocity, float size, float alpha) {
            // velocity may be null, as with energyBall.
            VFXHelper.Firing.brilliantFlame(layers, matrix, camera, center, velocity, time, size, alpha, seed);
            return this;
        }

        public Effects flameExplosion(Vec3 center, float age, float life, float radius, boolean massive) {
            // Driven by age and life instead of the clock; massive is forwarded as given.
            VFXHelper.Firing.flameExplosion(layers, matrix, camera, center, age, life, radius, massive, seed);
            return this;
        }

        public Effects grandFlameCircle(Vec3 center, Vec3 facing, float age, float radius, float alpha) {
            // Passes no camera, unlike its neighbours; facing sets the orientation.
            VFXHelper.Firing.grandFlameCircle(layers, matrix, center, facing, age, radius, alpha, seed);
            return this;
        }

        public Effects draconicCharge(Vec3 fist, float charge, float size) {
            // Forwards the fist position with the clock, charge and size.
            VFXHelper.Firing.draconicCharge(layers, matrix, camera, fist, time, charge, size, seed);
            return this;
        }

        public Effects draconicBurst(Vec3 origin, Vec3 direction, float age, float life, float radius) {
            // Driven by age and life, with no clock.
            VFXHelper.Firing.draconicBurst(layers, matrix, camera, origin, direction, age, life, radius, seed);
            return this;
        }

        public Effects nuclearSun(Vec3 center, float radius, float alpha) {
            // The default-colored variant. The palette overloads further down append a palette
            // after the seed.
            VFXHelper.Firing.nuclearSun(layers, matrix, camera, center, time, radius, alpha, seed);
            return this;
        }

        public Effects nuclearCharge(Vec3 center, float charge, float levelPhase, float radius) {
            // levelPhase is forwarded after charge.
            VFXHelper.Firing.nuclearCharge(layers, matrix, camera, center, time, charge, levelPhase, radius, seed);
            return this;
        }

        public Effects nuclearDetonation(Vec3 center, float age, float life, float radius) {
            // Driven by age and life, with the seed last.
            VFXHelper.Firing.nuclearDetonation(layers, matrix, camera, center, age, life, radius, seed);
            return this;
        }

        public Effects nuclearReticle(Vec3 center, float age, float size, float alpha) {
            // Passes no seed.
            VFXHelper.Firing.nuclearReticle(layers, matrix, camera, center, age, size, alpha);
            return this;
        }

        // --- forbidden ------------------------------------------------------------------------

        public Effects forbiddenAura(Vec3 feet, Vec3 facing, float intensity, float height) {
            // The forbidden group all pass the matrix and full camera in world space; palette
            // variants appear further down.
            VFXHelper.Firing.forbiddenAura(layers, matrix, camera, feet, facing, time, intensity, height, seed);
            return this;
        }

        public Effects forbiddenCharge(Vec3 palm, float charge, float size) {
            VFXHelper.Firing.forbiddenCharge(layers, matrix, camera, palm, time, charge, size, seed);
            return this;
        }

        public Effects coreDamageHeart(Vec3 chest, float size, float alpha) {
            // Passes no seed.
            VFXHelper.Firing.coreDamageHeart(layers, matrix, camera, chest, time, size, alpha);
            return this;
        }

        public Effects reapingEdge(Vec3 center, Vec3 facing, float size, float blades, float spin, float alpha) {
            // No seed; blades is a float and spin is forwarded as given.
            VFXHelper.Firing.reapingEdge(layers, matrix, camera, center, facing, time, size, blades, spin, alpha);
            return this;
        }

        public Effects reapingCharge(Vec3 palm, Vec3 facing, float charge, float size) {
            // facing and charge are forwarded with the clock and seed.
            VFXHelper.Firing.reapingCharge(layers, matrix, camera, palm, facing, time, charge, size, seed);
            return this;
        }

        public Effects reapingWake(Vec3 head, Vec3 dir, float size, float alpha) {
            // Passes no seed.
            VFXHelper.Firing.reapingWake(layers, matrix, camera, head, dir, time, size, alpha);
            return this;
        }

        public Effects reapingDome(Vec3 center, float age, float life, float radius) {
            // Driven by age and life over a radius.
            VFXHelper.Firing.reapingDome(layers, matrix, camera, center, age, life, radius, seed);
            return this;
        }

        public Effects darkestVoid(Vec3 center, float age, float radius, float reach, float alpha) {
            // Takes both the clock and age, with reach after radius.
            VFXHelper.Firing.darkestVoid(layers, matrix, camera, center, time, age, radius, reach, alpha, seed);
            return this;
        }

        public Effects forbiddenBloom(Vec3 origin, Vec3 direction, float age, float size, float alpha) {
            // Driven by age, with no clock.
            VFXHelper.Firing.forbiddenBloom(layers, matrix, camera, origin, direction, age, size, alpha, seed);
            return this;
        }

        public Effects forbiddenComet(Vec3 head, Vec3 direction, float size, float alpha) {
            // Clock-driven, with head and direction in world space.
            VFXHelper.Firing.forbiddenComet(layers, matrix, camera, head, direction, time, size, alpha, seed);
            return this;
        }

        public Effects forbiddenImpact(Vec3 center, Vec3 direction, float age, float size) {
            // Driven by age, with no clock.
            VFXHelper.Firing.forbiddenImpact(layers, matrix, camera, center, direction, age, size, seed);
            return this;
        }

        // --- palette overloads ----------------------------------------------------------------

        public Effects nuclearSun(Vec3 center, float radius, float alpha, int[] palette) {
            // Same arguments as the shorter overload, with the palette appended after the seed.
            VFXHelper.Firing.nuclearSun(layers, matrix, camera, center, time, radius, alpha, seed, palette);
            return this;
        }

        public Effects nuclearCharge(Vec3 center, float charge, float levelPhase, float radius, int[] palette) {
            // Palette appended after the seed.
            VFXHelper.Firing.nuclearCharge(layers, matrix, camera, center, time, charge, levelPhase, radius, seed, palette);
            return this;
        }

        public Effects nuclearDetonation(Vec3 center, float age, float life, float radius, int[] palette) {
            // Palette appended after the seed.
            VFXHelper.Firing.nuclearDetonation(layers, matrix, camera, center, age, life, radius, seed, palette);
            return this;
        }

        public Effects nuclearReticle(Vec3 center, float age, float size, float alpha, int[] palette) {
            // Palette appended after alpha, since this family passes no seed.
            VFXHelper.Firing.nuclearReticle(layers, matrix, camera, center, age, size, alpha, palette);
            return this;
        }

        // --- solar ----------------------------------------------------------------------------

        public Effects solarOrb(Vec3 center, float radius, float heat, float alpha) {
            // The solar group passes the matrix and full camera in world space; heat is forwarded
            // as given.
            VFXHelper.Firing.solarOrb(layers, matrix, camera, center, time, radius, heat, alpha, seed);
            return this;
        }

        public Effects solarAura(Vec3 feet, float intensity, float height, float heat, boolean grand) {
            // grand is forwarded as a flag alongside heat and height.
            VFXHelper.Firing.solarAura(layers, matrix, camera, feet, time, intensity, height, heat, grand, seed);
            return this;
        }

        public Effects solarCharge(Vec3 palm, float charge, float size) {
            // Same layout as the other charge effects: palm, clock, charge, size, seed.
            VFXHelper.Firing.solarCharge(layers, matrix, camera, palm, time, charge, size, seed);
            return this;
        }

        public Effects solarFlare(Vec3 origin, Vec3 direction, float age, float size) {
            // Driven by age, with no clock.
            VFXHelper.Firing.solarFlare(layers, matrix, camera, origin, direction, age, size, seed);
            return this;
        }

        public Effects sunCleaver(Vec3 center, Vec3 direction, float age, float size) {
            // Driven by age, with no clock.
            VFXHelper.Firing.sunCleaver(layers, matrix, camera, center, direction, age, size, seed);
            return this;
        }

        public Effects solarGather(Vec3 feet, float fill, float priming, float height) {
            // fill and priming follow the clock.
            VFXHelper.Firing.solarGather(layers, matrix, camera, feet, time, fill, priming, height, seed);
            return this;
        }

        public Effects solarAscend(Vec3 feet, float age, float height, boolean noon) {
            // noon is forwarded as a flag.
            VFXHelper.Firing.solarAscend(layers, matrix, camera, feet, age, height, noon, seed);
            return this;
        }

        public Effects holyGodAwakening(Vec3 feet, float age, float height, float alpha) {
            // The holy and evil awakenings share one argument layout.
            VFXHelper.Firing.holyGodAwakening(layers, matrix, camera, feet, age, height, alpha, seed);
            return this;
        }

        public Effects evilGodAwakening(Vec3 feet, float age, float height, float alpha) {
            // Same layout as holyGodAwakening.
            VFXHelper.Firing.evilGodAwakening(layers, matrix, camera, feet, age, height, alpha, seed);
            return this;
        }

        public Effects solarSigil(Vec3 center, float age, float radius) {
            // Driven by age over a radius.
            VFXHelper.Firing.solarSigil(layers, matrix, camera, center, age, radius, seed);
            return this;
        }

        public Effects solarSpiral(Vec3 center, float age, float radius, float height) {
            // Driven by age with a radius and height.
            VFXHelper.Firing.solarSpiral(layers, matrix, camera, center, age, radius, height, seed);
            return this;
        }

        public Effects solarScorch(Vec3 feet, float age, float radius, float alpha) {
            // Driven by age from the feet point.
            VFXHelper.Firing.solarScorch(layers, matrix, camera, feet, age, radius, alpha, seed);
            return this;
        }

        public Effects crazyProminence(Vec3 origin, Vec3 direction, float age, int count, float size) {
            // count is forwarded unchanged.
            VFXHelper.Firing.crazyProminence(layers, matrix, camera, origin, direction, age, count, size, seed);
            return this;
        }

        // --- more palette overloads -----------------------------------------------------------

        public Effects forbiddenAura(Vec3 feet, Vec3 facing, float intensity, float height, int[] palette) {
            // Palette variants of the forbidden group; each appends the palette after the seed,
            // except coreDamageHeart, which has no seed.
            VFXHelper.Firing.forbiddenAura(layers, matrix, camera, feet, facing, time, intensity, height, seed, palette);
            return this;
        }

        public Effects forbiddenCharge(Vec3 palm, float charge, float size, int[] palette) {
            VFXHelper.Firing.forbiddenCharge(layers, matrix, camera, palm, time, charge, size, seed, palette);
            return this;
        }

        public Effects coreDamageHeart(Vec3 chest, float size, float alpha, int[] palette) {
            // Palette appended after alpha, since there is no seed.
            VFXHelper.Firing.coreDamageHeart(layers, matrix, camera, chest, time, size, alpha, palette);
            return this;
        }

        public Effects forbiddenBloom(Vec3 origin, Vec3 direction, float age, float size, float alpha, int[] palette) {
            // Palette appended after the seed.
            VFXHelper.Firing.forbiddenBloom(layers, matrix, camera, origin, direction, age, size, alpha, seed, palette);
            return this;
        }

        public Effects forbiddenComet(Vec3 head, Vec3 direction, float size, float alpha, int[] palette) {
            // Palette appended after the seed.
            VFXHelper.Firing.forbiddenComet(layers, matrix, camera, head, direction, time, size, alpha, seed, palette);
            return this;
        }

        public Effects forbiddenImpact(Vec3 center, Vec3 direction, float age, float size, int[] palette) {
            // Palette appended after the seed.
            VFXHelper.Firing.forbiddenImpact(layers, matrix, camera, center, direction, age, size, seed, palette);
            return this;
        }

        public Effects draconicCharge(Vec3 fist, float charge, float size, int[] palette) {
            // Palette appended after the seed.
            VFXHelper.Firing.draconicCharge(layers, matrix, camera, fist, time, charge, size, seed, palette);
            return this;
        }

        public Effects draconicBurst(Vec3 origin, Vec3 direction, float age, float life, float radius, int[] palette) {
            // Palette appended after the seed.
            VFXHelper.Firing.draconicBurst(layers, matrix, camera, origin, direction, age, life, radius, seed, palette);
            return this;
        }

        // --- fist / fang ----------------------------------------------------------------------

        public Effects fistFlame(Vec3 fist, float size, float alpha) {
            // Clock-driven fist effect forwarded in world space.
            VFXHelper.Firing.fistFlame(layers, matrix, camera, fist, time, size, alpha, seed);
            return this;
        }

        public Effects fangBite(Vec3 center, float age, float size, int[] palette) {
            // The palette comes before the seed here.
            VFXHelper.Firing.fangBite(layers, matrix, camera, center, age, size, palette, seed);
            return this;
        }

        // --- life -----------------------------------------------------------------------------

        public Effects lifeEmote(Vec3 center, float age, float size, int kind) {
            // kind is an int forwarded unchanged to lifeEmote.
            VFXHelper.Firing.lifeEmote(layers, matrix, camera, center, age, size, kind, seed);
            return this;
        }

        public Effects lifeWedding(Vec3 feet, float age, float radius) {
            // Driven by age over a radius from the feet point.
            VFXHelper.Firing.lifeWedding(layers, matrix, camera, feet, age, radius, seed);
            return this;
        }

        // --- piety ----------------------------------------------------------------------------

        public Effects pietyProclaim(Vec3 center, Vec3 mark, float age, float radius) {
            // mark is a second world-space point forwarded with center.
            VFXHelper.Firing.pietyProclaim(layers, matrix, camera, center, mark, age, radius, seed);
            return this;
        }

        public Effects pietyMark(Vec3 head, float age, float size) {
            // Driven by age at the head position.
            VFXHelper.Firing.pietyMark(layers, matrix, camera, head, age, size, seed);
            return this;
        }

        // --- vanity ---------------------------------------------------------------------------

        public Effects vanityInjection(Vec3 feet, float height, float age, float life) {
            // In the vanity group, height comes before age; watch the positional order when
            // calling.
            VFXHelper.Firing.vanityInjection(layers, matrix, camera, feet, height, age, life, seed);
            return this;
        }

        public Effects vanityPushback(Vec3 chest, float age, float size) {
            // Driven by age at the chest.
            VFXHelper.Firing.vanityPushback(layers, matrix, camera, chest, age, size, seed);
            return this;
        }

        public Effects vanityBackfire(Vec3 chest, float age, float size) {
            // Same layout as vanityPushback.
            VFXHelper.Firing.vanityBackfire(layers, matrix, camera, chest, age, size, seed);
            return this;
        }

        public Effects vanityPurge(Vec3 feet, float height, float age) {
            // Height before age, with no life argument.
            VFXHelper.Firing.vanityPurge(layers, matrix, camera, feet, height, age, seed);
            return this;
        }

        public Effects vanityRadiant(Vec3 feet, float height, float age, float life) {
            // Same layout as vanityInjection.
            VFXHelper.Firing.vanityRadiant(layers, matrix, camera, feet, height, age, life, seed);
            return this;
        }

        public Effects vanityMirrorThrone(Vec3 feet, float height, float age, float life) {
            // Same layout as vanityInjection.
            VFXHelper.Firing.vanityMirrorThrone(layers, matrix, camera, feet, height, age, life, seed);
            return this;
        }

        public Effects vanityReflect(Vec3 chest, float age, float size) {
            // Chest, age and size.
            VFXHelper.Firing.vanityReflect(layers, matrix, camera, chest, age, size, seed);
            return this;
        }

        public Effects vanityCorrupt(Vec3 chest, float age, float size) {
            // Same layout as vanityReflect.
            VFXHelper.Firing.vanityCorrupt(layers, matrix, camera, chest, age, size, seed);
            return this;
        }

        public Effects vanityManifest(Vec3 feet, float height, float age) {
            // Same layout as vanityPurge.
            VFXHelper.Firing.vanityManifest(layers, matrix, camera, feet, height, age, seed);
            return this;
        }

        public Effects vanityCollapse(Vec3 center, float radius, float age, float life) {
            // radius comes before age and life.
            VFXHelper.Firing.vanityCollapse(layers, matrix, camera, center, radius, age, life, seed);
            return this;
        }

        // --- trace ----------------------------------------------------------------------------

        public Effects traceAnalysis(VFXHelper.Firing.TraceRig rig, float age, float life, float progress) {
            // The trace group receives positions through a TraceRig instead of Vec3 anchors, with
            // the full camera and seed.
            VFXHelper.Firing.traceAnalysis(layers, matrix, camera, rig, age, life, progress, seed);
            return this;
        }

        public Effects traceComplete(VFXHelper.Firing.TraceRig rig, float age) {
            // Driven by age alone.
            VFXHelper.Firing.traceComplete(layers, matrix, camera, rig, age, seed);
            return this;
        }

        public Effects traceProject(VFXHelper.Firing.TraceRig rig, float age, float life, float progress) {
            // Same layout as traceAnalysis.
            VFXHelper.Firing.traceProject(layers, matrix, camera, rig, age, life, progress, seed);
            return this;
        }

        public Effects traceProjected(VFXHelper.Firing.TraceRig rig, float age) {
            // Driven by age alone.
            VFXHelper.Firing.traceProjected(layers, matrix, camera, rig, age, seed);
            return this;
        }

        public Effects traceReinforceBody(VFXHelper.Firing.TraceRig rig, float age) {
            // Driven by age alone.
            VFXHelper.Firing.traceReinforceBody(layers, matrix, camera, rig, age, seed);
            return this;
        }

        public Effects traceReinforceWeapon(VFXHelper.Firing.TraceRig rig, float age, boolean heroic) {
            // heroic is forwarded as a flag.
            VFXHelper.Firing.traceReinforceWeapon(layers, matrix, camera, rig, age, heroic, seed);
            return this;
        }

        public Effects traceAvalon(VFXHelper.Firing.TraceRig rig, float age, float life) {
            // Takes age and life.
            VFXHelper.Firing.traceAvalon(layers, matrix, camera, rig, age, life, seed);
            return this;
        }

        public Effects traceHeroic(VFXHelper.Firing.TraceRig rig, float age) {
            // Driven by age alone.
            VFXHelper.Firing.traceHeroic(layers, matrix, camera, rig, age, seed);
            return this;
        }

        public Effects traceFade(VFXHelper.Firing.TraceRig rig, float age) {
            // Driven by age alone.
            VFXHelper.Firing.traceFade(layers, matrix, camera, rig, age, seed);
            return this;
        }

        public Effects traceArcher(VFXHelper.Firing.TraceRig rig, float age) {
            // Driven by age alone.
            VFXHelper.Firing.traceArcher(layers, matrix, camera, rig, age, seed);
            return this;
        }

        // --- creation -------------------------------------------------------------------------

        public Effects creationHammerCharge(VFXHelper.Firing.TraceRig rig, float age, float life, float power) {
            // The creation group mixes rig-based and point-based calls; all pass the full camera
            // and seed. power is forwarded as given.
            VFXHelper.Firing.creationHammerCharge(layers, matrix, camera, rig, age, life, power, seed);
            return this;
        }

        public Effects creationSlam(Vec3 center, float radius, float age, float power) {
            // radius comes before age.
            VFXHelper.Firing.creationSlam(layers, matrix, camera, center, radius, age, power, seed);
            return this;
        }

        public Effects creationShockwave(Vec3 origin, float yaw, float length, float age, float power) {
            // The direction is a float yaw rather than a vector.
            VFXHelper.Firing.creationShockwave(layers, matrix, camera, origin, yaw, length, age, power, seed);
            return this;
        }

        public Effects creationSandSigns(VFXHelper.Firing.TraceRig rig, float age, float life, float progress) {
            // Rig-based, with the same layout as traceAnalysis.
            VFXHelper.Firing.creationSandSigns(layers, matrix, camera, rig, age, life, progress, seed);
            return this;
        }

        public Effects creationSandWhirl(Vec3 center, float radius, float age, float life, float power) {
            // Point-based, with radius, age, life and power.
            VFXHelper.Firing.creationSandWhirl(layers, matrix, camera, center, radius, age, life, power, seed);
            return this;
        }

        public Effects creationSwallow(Vec3 at, float width, float age, float power) {
            // width is forwarded at the given point.
            VFXHelper.Firing.creationSwallow(layers, matrix, camera, at, width, age, power, seed);
            return this;
        }

        public Effects creationRushRock(Vec3 center, float radius, float yaw, float age, float power) {
            // Both a radius and a yaw are forwarded.
            VFXHelper.Firing.creationRushRock(layers, matrix, camera, center, radius, yaw, age, power, seed);
            return this;
        }

        public Effects creationJetHammer(Vec3 pos, Vec3 dir, float size, float age, float broken) {
            // broken is a float forwarded after age.
            VFXHelper.Firing.creationJetHammer(layers, matrix, camera, pos, dir, size, age, broken, seed);
            return this;
        }

        public Effects creationEnvy(VFXHelper.Firing.TraceRig rig, float age, float stacks) {
            // stacks is a float forwarded after age.
            VFXHelper.Firing.creationEnvy(layers, matrix, camera, rig, age, stacks, seed);
            return this;
        }

        // --- gideon ---------------------------------------------------------------------------

        public Effects gideonTremor(Vec3 center, float radius, float age, float warn, float power) {
            // warn is forwarded between age and power.
            VFXHelper.Firing.gideonTremor(layers, matrix, camera, center, radius, age, warn, power, seed);
            return this;
        }

        public Effects gideonEruption(Vec3 center, float radius, float age, float power) {
            // Center, radius, age and power.
            VFXHelper.Firing.gideonEruption(layers, matrix, camera, center, radius, age, power, seed);
            return this;
        }

        public Effects gideonGladius(Vec3 at, float yaw, float width, float age, float power) {
            // Yaw and width are forwarded at the given point.
            VFXHelper.Firing.gideonGladius(layers, matrix, camera, at, yaw, width, age, power, seed);
            return this;
        }

        // --- invasion -------------------------------------------------------------------------

        public Effects invasionInvade(VFXHelper.Firing.TraceRig rig, Vec3 head, boolean hit, float age, float sub) {
            // head and hit are forwarded alongside the rig.
            VFXHelper.Firing.invasionInvade(layers, matrix, camera, rig, head, hit, age, sub, seed);
            return this;
        }

        public Effects invasionPuppet(Vec3 feet, float height, float width, float age, float life) {
            // Feet, height, width, age and life.
            VFXHelper.Firing.invasionPuppet(layers, matrix, camera, feet, height, width, age, life, seed);
            return this;
        }

        public Effects invasionRewrite(Vec3 feet, float height, float width, float age, float life, float mode) {
            // mode is a float appended after life.
            VFXHelper.Firing.invasionRewrite(layers, matrix, camera, feet, height, width, age, life, mode, seed);
            return this;
        }

        public Effects invasionEmotion(Vec3 feet, float height, float age, float life, float progress) {
            // progress follows age and life.
            VFXHelper.Firing.invasionEmotion(layers, matrix, camera, feet, height, age, life, progress, seed);
            return this;
        }

        public Effects invasionNightmareCharge(VFXHelper.Firing.TraceRig rig, @Nullable Vec3 target, float age, float life, float progress) {
            // target may be null and is forwarded as is.
            VFXHelper.Firing.invasionNightmareCharge(layers, matrix, camera, rig, target, age, life, progress, seed);
            return this;
        }

        public Effects invasionNightmare(Vec3 feet, float height, float width, float age, float life) {
            // Same layout as invasionPuppet.
            VFXHelper.Firing.invasionNightmare(layers, matrix, camera, feet, height, width, age, life, seed);
            return this;
        }

        public Effects invasionHerritt(VFXHelper.Firing.TraceRig rig, float age) {
            // Rig and age only.
            VFXHelper.Firing.invasionHerritt(layers, matrix, camera, rig, age, seed);
            return this;
        }

        public Effects invasionMark(Vec3 feet, float height, float age, float life) {
            // Feet, height, age and life.
            VFXHelper.Firing.invasionMark(layers, matrix, camera, feet, height, age, life, seed);
            return this;
        }

        public Effects invasionLostMemory(VFXHelper.Firing.TraceRig rig, float age) {
            // Rig and age only.
            VFXHelper.Firing.invasionLostMemory(layers, matrix, camera, rig, age, seed);
            return this;
        }

        // --- forest ---------------------------------------------------------------------------

        public Effects forestCannonCharge(Vec3 center, Vec3 forward, float age, float progress, float size) {
            // forward orients the charge; progress follows age.
            VFXHelper.Firing.forestCannonCharge(layers, matrix, camera, center, forward, age, progress, size, seed);
            return this;
        }

        public Effects forestCannonBeam(Vec3 from, Vec3 to, float age, float width) {
            // Beam from one world point to another.
            VFXHelper.Firing.forestCannonBeam(layers, matrix, camera, from, to, age, width, seed);
            return this;
        }

        public Effects forestStampede(Vec3 center, float age, float radius, boolean crit) {
            // crit is forwarded as a flag.
            VFXHelper.Firing.forestStampede(layers, matrix, camera, center, age, radius, crit, seed);
            return this;
        }

        public Effects forestSlam(Vec3 center, float age, float radius, boolean thorns) {
            // thorns is forwarded as a flag.
            VFXHelper.Firing.forestSlam(layers, matrix, camera, center, age, radius, thorns, seed);
            return this;
        }

        // --- dragon haki ----------------------------------------------------------------------

        /** Dragon haki effect about a ground point. */
        public Effects dragonHaki(Vec3 feet, int factor, float bodyHeight, float bodyWidth, float radius, float aura, float alpha) {
            // Anchored at the feet, and factor is forwarded unchanged along with the body
            // dimensions.
            VFXHelper.Firing.dragonHaki(layers, at(feet), camera.subtract(feet), time, factor, bodyHeight, bodyWidth,
                    radius, aura, alpha, seed);
            return this;
        }

        /** Dragon haki aura colored by {@link VFXHelper.Colors#dragonHaki} for {@code factor}. */
        public Effects hakiAura(Vec3 feet, int factor, float bodyHeight, float bodyWidth, float intensity, boolean sparks) {
            // factor is used only to look up the color, and the aura call receives that color
            // instead of factor itself.
            VFXHelper.Firing.dragonHakiAura(layers, at(feet), camera.subtract(feet), time, bodyHeight, bodyWidth,
                    intensity, VFXHelper.Colors.dragonHaki(factor), sparks, seed);
            return this;
        }

        /** Dragon haki motif colored by {@link VFXHelper.Colors#dragonHaki} for {@code factor}. */
        public Effects hakiMotif(Vec3 feet, int factor, float reach, float alpha) {
            // Here factor reaches the helper twice: directly, and through the color derived from
            // it.
            VFXHelper.Firing.dragonHakiMotif(layers, at(feet), camera.subtract(feet), time, factor, reach,
                    VFXHelper.Colors.dragonHaki(factor), alpha, seed);
            return this;
        }

        public VFXBuilder done() {
            // Returns the enclosing root, so further state changes apply to this same Effects.
            return VFXBuilder.this;
        }
    }

    // --- items sub-builder --------------------------------------------------------------------

    public final class Items {
        public Items longsword(int[] ice) {
            // Passes only the matrix, clock and ice palette, with no seed.
            VFXHelper.Firing.frozenLongsword(layers, matrix, time, ice);
            return this;
        }

        public Items scythe(int[] ice, double pole) {
            // pole is forwarded as a double.
            VFXHelper.Firing.frozenScythe(layers, matrix, time, ice, pole);
            return this;
        }

        public Items gauntlet(int[] ice) {
            // Same layout as longsword.
            VFXHelper.Firing.frozenGauntlet(layers, matrix, time, ice);
            return this;
        }

        public Items gauntletWorn(int[] ice) {
            // Same layout as longsword.
            VFXHelper.Firing.frozenGauntletWorn(layers, matrix, time, ice);
            return this;
        }

        // --- generated-weapon surface builders --------------------------------------------------

        public Items bloodWeapon(int kind, double pole, long seed) {
            // The seed parameter shadows the builder's field, so the caller's argument goes to the
            // helper and the root's seed is not used.
            VFXHelper.Firing.bloodWeapon(layers, matrix, time, kind, pole, seed);
            return this;
        }

        public Items armory(int style, int form, double pole, long seed) {
            // As with bloodWeapon, the explicit seed argument replaces the root's seed.
            VFXHelper.Firing.armoryWeapon(layers, matrix, time, style, form, pole, seed);
            return this;
        }

        public Items legend(int id, double pole) {
            // Passes no seed; id and pole are forwarded unchanged.
            VFXHelper.Firing.legendWeapon(layers, matrix, time, id, pole);
            return this;
        }

        public Items grip(Vec3 start, Vec3 end, float radius) {
            // No clock: a static shape between start and end.
            VFXHelper.Firing.grip(layers, matrix, start, end, radius);
            return this;
        }

        public Items blade(Vec3 base, Vec3 tip, Vec3 flat, double width, double thickness, int[] ice) {
            // flat is forwarded as a third vector with the width and thickness.
            VFXHelper.Firing.crystalBlade(layers, matrix, base, tip, flat, width, thickness, ice);
            return this;
        }

        public Items plate(Vec3 lo, Vec3 hi, int bottomArgb, int topArgb, int edgeArgb) {
            // Colors are ARGB, so alpha travels in the top byte.
            VFXHelper.Firing.plate(layers, matrix, lo, hi, bottomArgb, topArgb, edgeArgb);
            return this;
        }

        public Items crystal(Vec3 base, Vec3 tip, float radius, int sides, int lightArgb, int darkArgb, int tipArgb) {
            // Identical to Draw.crystal: it writes to the dark layer and passes the fixed 0
            // argument.
            VFXHelper.Shapes.drawCrystal(layers.dark, matrix, base, tip, radius, sides, 0, lightArgb, darkArgb, tipArgb);
            return this;
        }

        public VFXBuilder done() {
            // Returns the enclosing root.
            return VFXBuilder.this;
        }
    }

    // --- draw sub-builder (primitives) --------------------------------------------------------

    public final class Draw {
        public Draw crystal(Vec3 base, Vec3 tip, float radius, int sides, int lightArgb, int darkArgb, int tipArgb) {
            // Primitives in this sub-builder pick a layer directly. Solids such as this one go to
            // the dark layer; the fixed 0 is passed positionally.
            VFXHelper.Shapes.drawCrystal(layers.dark, matrix, base, tip, radius, sides, 0, lightArgb, darkArgb, tipArgb);
            return this;
        }

        public Draw tube(Vec3[] spine, float[] radii, int[] colors, int sides) {
            // The arrays pass through unchanged, and sides sets the cross-section count.
            VFXHelper.Shapes.drawTube(layers.dark, matrix, spine, radii, colors, sides);
            return this;
        }

        public Draw sphere(Vec3 center, double radius, int topArgb, int bottomArgb) {
            // Both detail values are fixed at 10 and 14, so callers cannot change them here.
            VFXHelper.Shapes.drawSphere(layers.dark, matrix, center, radius, 10, 14, topArgb, bottomArgb);
            return this;
        }

        public Draw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
            // The same argb is given for all four corners, so the quad gets one uniform color.
            VFXHelper.Shapes.drawTwoSidedQuad(layers.dark, matrix, a, b, c, d, argb, argb, argb, argb);
            return this;
        }

        public Draw fan(Vec3 center, Vec3[] edge, int centerArgb, int edgeArgb) {
            // Center and edge colors are forwarded as given.
            VFXHelper.Shapes.drawFan(layers.dark, matrix, center, edge, centerArgb, edgeArgb);
            return this;
        }

        public Draw line(Vec3 start, Vec3 end, float thickness, int argb) {
            // Lines go to the glow layer rather than dark.
            VFXHelper.Shapes.drawVolumetricLine(layers.glow, matrix, start, end, thickness, argb);
            return this;
        }

        public Draw taperedLine(Vec3 start, Vec3 end, float thickStart, float thickEnd, int argbStart, int argbEnd) {
            // Also on the glow layer, with separate thickness and color at each end.
            VFXHelper.Shapes.drawTaperedLine(layers.glow, matrix, start, end, thickStart, thickEnd, argbStart, argbEnd);
            return this;
        }

        public Draw lightning(Vec3 start, Vec3 end, float displacement, int generations, float thickness, int argb) {
            // Goes to the shine layer with the root's seed, the only seed passed.
            VFXHelper.Shapes.drawLightningArc(layers.shine, matrix, start, end, displacement, generations, thickness, argb, seed);
            return this;
        }

        public Draw glow(Vec3 center, float radius, int rgb, float alpha) {
            // A camera-facing disc on the shine layer, with 20 fixed as the last argument.
            VFXHelper.Billboards.glowDisc(layers.shine, matrix, center, camera, radius, rgb, alpha, 20);
            return this;
        }

        public Draw haze(Vec3 center, float radius, int rgb, float alpha) {
            // The same call as glow, but on the haze layer with 16 as the last argument.
            VFXHelper.Billboards.glowDisc(layers.haze, matrix, center, camera, radius, rgb, alpha, 16);
            return this;
        }

        public Draw ribbon(Vec3[] points, float[] widths, int[] colors) {
            // Shine layer, with the camera passed last for camera-facing geometry.
            VFXHelper.Billboards.ribbon(layers.shine, matrix, points, widths, colors, camera);
            return this;
        }

        public Draw starBurst(Vec3 center, int arms, float length, float width, int rgb, float alpha) {
            // Shine layer, with 0 fixed as the final argument.
            VFXHelper.Billboards.starBurst(layers.shine, matrix, center, camera, arms, length, width, rgb, alpha, 0);
            return this;
        }

        public VFXBuilder done() {
            // Returns the enclosing root.
            return VFXBuilder.this;
        }
    }
}
