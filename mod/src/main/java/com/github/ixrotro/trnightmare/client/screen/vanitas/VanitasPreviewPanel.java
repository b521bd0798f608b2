/*
 * Builds and replays a looping 3D preview of the selected spell inside a GUI panel. content()
 * advances a tick clock from wall time, rebuilds the script when a hash of the design inputs
 * changes, lays out the speed, orbit and replay buttons, the stage background and an info line,
 * and records the viewport rectangle. afterContent() then clips to that rectangle and calls
 * render3d, which reads the scripted lists at the current looped tick and hands each live item to
 * VFXHelper. build(), technique(), signature(), fly() and impactAt() fill those lists with
 * tick-stamped events and return the latest tick, which sets the loop length; a rebuild clears
 * every list first.
 */
package com.github.ixrotro.trnightmare.client.screen.vanitas;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityCasting;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityComponents;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanitySignatures;
import com.github.ixrotro.trnightmare.client.event.SpellcraftClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.spellcraft.CompiledSpell;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Animated preview of the current spell. A scripted scene (charge, release, travel, impact and
 * hits on two dummies) is built from the compiled spell whenever the design changes, and replayed
 * in a small 3D viewport that can be turned by dragging.
 */
public final class VanitasPreviewPanel extends VanitasPanel {

    // ======================================================================
    // The world. +x points from the hand toward the targets, y is up.
    // ======================================================================

    private static final float CHARGE = 12f;
    /**
     * Camera pitch in degrees, applied to the pose in render3d and also used there to place the
     * camera point the effects face.
     */
    private static final float TILT = 22f;
    /**
     * Floor plane: the dummies stand on it, the grid is drawn on it, and fly() bounces or stops a
     * shot when it reaches it.
     */
    private static final double FLOOR = -1.0;
    /**
     * Far wall at this x: beams end here, and fly() bounces or stops a shot that reaches it.
     */
    private static final double WALL = 4.3;
    /** Where the hand is. Kept on the left so projectiles have somewhere to go. */
    private static final Vec3 HAND = new Vec3(-3.0, 0.1, 0.0);
    /** Two target dummies standing on the floor at different distances. */
    private static final Vec3[] DUMMIES = { new Vec3(1.6, FLOOR, 0), new Vec3(3.0, FLOOR, 0) };
    /**
     * Playback multipliers cycled by the speed button through speedMode; the button labels them 1,
     * 1/2 and 1/4.
     */
    private static final float[] SPEEDS = { 1f, 0.5f, 0.25f };

    /**
     * path holds one position per tick, beginning at tick start, so end() is the tick of the last
     * point; e.g. four points starting at 12 end at 15. A one-point path has end() equal to start
     * and is never drawn.
     */
    private record Bolt(List<Vec3> path, int start, float size, boolean shard, long seed) {
        int end() { return start + path.size() - 1; }
    }

    /**
     * A flash drawn for 26 ticks from tick, always with the impact look.
     */
    private record Burst(Vec3 at, int tick, float radius) {}

    /**
     * mode 0 is a plain field, 1 adds a domain layer, 2 adds a vortex layer, and 3 draws a wall
     * instead of the field; the short constructor uses mode 0.
     */
    private record Field(Vec3 at, int tick, int duration, float radius, int mode) {
        Field(Vec3 at, int tick, int duration, float radius) { this(at, tick, duration, radius, 0); }
    }

    /**
     * A straight line drawn from tick for life ticks, fading over its last 40%.
     */
    private record Beam(Vec3 from, Vec3 to, int tick, int life, float width) {}

    /** A one-off scene effect; kind selects the renderer. */
    private record Fx(int kind, Vec3 a, Vec3 b, int tick, int life, float v) {}
    /**
     * A circle that opens and closes over life ticks, its plane perpendicular to facing.
     */
    private record Portal(Vec3 at, Vec3 facing, int tick, int life) {}
    /**
     * A charge glow at a point whose fill goes from 0 to 1 over life ticks.
     */
    private record Core(Vec3 at, int tick, int life, float size) {}

    // ======================================================================

    private float yaw = -25f;
    /**
     * When set, the camera yaw turns 18 degrees per real second.
     */
    private boolean orbit;
    /**
     * Index into SPEEDS; the speed button cycles it with a wrap back to 0.
     */
    private int speedMode;
    /**
     * Scene time in ticks, already scaled by the playback speed; a rebuild and the replay button
     * set it back to 0, which restarts the charge.
     */
    private float clock;
    /**
     * Zero means no earlier frame, so the first frame after construction advances the clock by
     * nothing.
     */
    private long lastNanos;

    /**
     * Hash of the inputs the current script was built from; a different hash triggers build().
     */
    private Object builtKey;
    private final List<Bolt> bolts = new ArrayList<>();
    private final List<Burst> bursts = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    private final List<Beam> beams = new ArrayList<>();
    private final List<Fx> fxs = new ArrayList<>();
    private final List<Portal> portals = new ArrayList<>();
    private final List<Core> cores = new ArrayList<>();
    /**
     * Each entry is {dummy index, tick}: from that tick the dummy flinches, fading over 8 ticks.
     */
    private final List<int[]> hits = new ArrayList<>();
    /** Length of the scene in ticks, so the preview loops. */
    private int length = 80;

    /**
     * Viewport rectangle in screen pixels, written by content() for afterContent() and render3d().
     */
    private int vx, vy, vw, vh;
    /**
     * Set by content() and cleared by afterContent(), so the 3D scene is drawn at most once per
     * content pass and never before a viewport exists.
     */
    private boolean hasViewport;

    public VanitasPreviewPanel(VanitasState state) { super("preview", state); }

    @Override public Component title() {
        return Component.translatable("trnightmare.vanity.panel.preview");
    }

    @Override public int prefW() { return 230; }
    @Override public int prefH() { return 170; }

    // === Content ==========================================================

    @Override
    public int content(VanitasUi ui, int x, int y, int w, int viewH) {
        long now = System.nanoTime();
        // The step is capped at 0.25 s, so a long gap between frames advances at most 5 ticks at
        // full speed instead of skipping ahead.
        float dt = lastNanos == 0 ? 0 : Math.min(0.25f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        // 20 ticks per second times the speed; e.g. a 0.1 s frame at 1/2 speed adds 1 tick.
        clock += dt * 20f * SPEEDS[speedMode];
        if (orbit) yaw += dt * 18f;

        VanityCasting.Prepared cast = state.prepared();
        // Rebuild the scene whenever the design changes.
        Object key = Objects.hash(state.designVersion, state.picks, state.activeDesign(), cast.spell().count,
                cast.spell().speed);
        // The key is the Integer from Objects.hash, so equal hashes count as the same design; a
        // rebuild also restarts the clock so the new scene plays from its charge.
        if (!key.equals(builtKey)) {
            builtKey = key;
            build(cast.spell(), state.picks.formValue(), state.picks.powerValue());
            clock = 0;
        }

        int cy = y;
        // Three buttons share the width less two 3-pixel gaps; e.g. w = 230 gives bw = 74, and the
        // replay button takes the remainder so any rounding loss lands on it.
        int bw = (w - 6) / 3;
        ui.button(id + ":speed", x, cy, bw, 12,
                Component.translatable("trnightmare.vanity.preview.speed",
                        SPEEDS[speedMode] >= 1 ? "1" : SPEEDS[speedMode] >= 0.5f ? "1/2" : "1/4"),
                true, () -> speedMode = (speedMode + 1) % SPEEDS.length);
        ui.button(id + ":orbit", x + bw + 3, cy, bw, 12,
                Component.translatable(orbit ? "trnightmare.vanity.preview.orbit_on"
                        : "trnightmare.vanity.preview.orbit_off"),
                true, () -> orbit = !orbit);
        ui.button(id + ":replay", x + 2 * (bw + 3), cy, w - 2 * (bw + 3), 12,
                Component.translatable("trnightmare.vanity.preview.replay"),
                true, () -> clock = 0);
        cy += 15;

        // Leaves room for the 15-pixel button row and the 12-pixel info line, never below 50
        // pixels; e.g. viewH = 170 gives 143.
        int view = Math.max(50, viewH - 15 - 12);
        vx = x; vy = cy; vw = w; vh = view; hasViewport = true;

        // The stage background.
        VanitasTheme.gradient(ui.g, vx, vy, vx + vw, vy + vh, 0xFF0A0204, 0xFF020001);
        // The horizon sits 62% down the viewport, with a glow band from 12 pixels above it to 2
        // below.
        int horizon = vy + vh * 62 / 100;
        VanitasTheme.gradient(ui.g, vx, horizon - 12, vx + vw, horizon + 2,
                0x00000000, VanitasTheme.withAlpha(0xFF7A0816, 70));
        VanitasTheme.outline(ui.g, vx, vy, vw, vh, 0xFF5A0A12);

        // Dragging the viewport turns the camera.
        ui.hit(vx, vy, vw, vh, () -> {}, true);
        // The drag fraction maps linearly to yaw: 0 gives -80 degrees, 0.5 gives 0 and 1 gives 80.
        ui.drag(vx, vy, vw, vh, frac -> yaw = -80f + frac * 160f);

        cy += view + 2;
        CompiledSpell spell = cast.spell();
        // Shape (or form) name, range and speed.
        String shape = state.picks.formValue() == VanityComponents.Form.PROJECTILE
                ? Component.translatable(state.activeDesign().shape().key()).getString()
                : VanityComponents.Category.FORM.display(state.picks.form()).getString();
        // Range is printed in whole metres and speed with two decimals; Locale.ROOT keeps the
        // decimal point the same in every language.
        String info = shape + "  \u00b7  "
                + String.format(Locale.ROOT, "%.0fm", spell.range) + "  \u00b7  "
                + String.format(Locale.ROOT, "%.2fb/t", spell.speed);
        ui.textFit(info, x, cy, w, 0xFF7C565B);
        // Claims the whole view height, so the panel lays out no further content below.
        return viewH;
    }

    @Override
    public void afterContent(VanitasUi ui, int x, int y, int w, int viewH) {
        if (!hasViewport) return;
        hasViewport = false;

        // The panel scrolls, so the viewport is clipped to where it is actually visible.
        int sx0 = Math.max(vx + 1, ui.clipX0), sy0 = Math.max(vy + 1, ui.clipY0);
        int sx1 = Math.min(vx + vw - 1, ui.clipX1), sy1 = Math.min(vy + vh - 1, ui.clipY1);
        // An empty intersection means the viewport is scrolled fully out of view.
        if (sx1 <= sx0 || sy1 <= sy0) return;
        if (VanitasTheme.alpha() < 0.35f) return;  // Skip while the panel is mostly faded out.

        // The scissor keeps the 3D draw inside the viewport; the finally block turns it off even
        // if rendering throws.
        ui.g.enableScissor(sx0, sy0, sx1, sy1);
        try {
            render3d(ui);
        } finally {
            ui.g.disableScissor();
            // Clear the depth buffer (bit 256) so the 3D scene doesn't affect later GUI drawing.
            RenderSystem.clear(256, Minecraft.ON_OSX);
        }
    }

    private void render3d(VanitasUi ui) {
        VanityCasting.Prepared cast = state.prepared();
        // The body look colours charges, shots, beams and fields; the impact look is used only for
        // bursts.
        VFXHelper.SpellLook look = SpellcraftClient.look(cast.design().visual);
        VFXHelper.SpellLook impact = SpellcraftClient.look(cast.design().visual.forImpact());

        cast.spell();
        // The shape ordinal picks the projectile model, and only projectile forms use their design
        // shape; everything else passes 0.
        int shape = state.picks.formValue() == VanityComponents.Form.PROJECTILE
                ? state.activeDesign().shape().ordinal() : 0;

        // Project the scene into the viewport.
        float scale = Math.min(vw / 8.4f, vh / 4.6f);
        PoseStack pose = ui.g.pose();
        pose.pushPose();
        // The origin sits at the viewport centre nudged down by 6% of its height, and is pushed
        // 150 along z.
        pose.translate(vx + vw / 2f, vy + vh / 2f + vh * 0.06f, 150f);
        // The negative y scale makes world up point up on screen, where GUI y grows downward.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(TILT));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));

        // Camera position in world units, used by the effects to face the viewer.
        float tilt = TILT * Mth.DEG_TO_RAD;
        float turn = yaw * Mth.DEG_TO_RAD;
        // A point 100 units out along the view direction given by tilt and yaw; e.g. yaw 0 and
        // tilt 22 give about (0, 37.5, 92.7).
        Vec3 cam = new Vec3(
                -Math.cos(tilt) * Math.sin(turn) * 100,
                Math.sin(tilt) * 100,
                Math.cos(tilt) * Math.cos(turn) * 100);

        MultiBufferSource.BufferSource buffers = ui.g.bufferSource();
        // The pose matrix is captured here and used by layers.emit at the end.
        Matrix4f matrix = new Matrix4f(pose.last().pose());
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // t loops over the scene length, at least 20 ticks, and drives what is visible; time is
        // the unlooped clock, so animation phases keep running across loops.
        float t = clock % Math.max(20f, length);
        float time = clock;

        // The stage floor grid, so you can see how far things travel.
        for (int i = -4; i <= 4; i++) {
            VFXHelper.Shapes.drawVolumetricLine(layers.glow, null,
                    new Vec3(-3.6, FLOOR, i * 0.5), new Vec3(4.4, FLOOR, i * 0.5),
                    0.012f, VanitasTheme.withAlpha(0xFFC8102E, i == 0 ? 90 : 35));
        }
        // Cross lines every 0.5 on x, from -3.5 to 4.0.
        for (int i = -7; i <= 8; i++) {
            VFXHelper.Shapes.drawVolumetricLine(layers.glow, null,
                    new Vec3(i * 0.5, FLOOR, -2), new Vec3(i * 0.5, FLOOR, 2),
                    0.01f, VanitasTheme.withAlpha(0xFF7A0816, 30));
        }

        // The targets, flinching from the scripted hit ticks.
        for (int d = 0; d < DUMMIES.length; d++) {
            float hurt = 0f;
            for (int[] hit : hits) {
                // Each hit gives 1 at its tick, falling to 0 after 8 ticks, and the strongest
                // wins; e.g. a hit at 20 seen at t = 24 gives 0.5.
                if (hit[0] == d && t >= hit[1]) hurt = Math.max(hurt, 1f - (t - hit[1]) / 8f);
            }
            VFXHelper.Firing.vanityPreviewDummy(layers, null, DUMMIES[d], 1.6, Math.max(0, hurt),
                    new Vec3(1, 0, 0));
        }

        // The charge in the hand before the release.
        if (t < CHARGE) {
            // t / CHARGE is the charge progress, 0 at the loop start and near 1 at release.
            VFXHelper.Firing.spellCharge(layers, null, cam, HAND, time, t / CHARGE, 0.45f, look, 4517L);
        }
        for (Core core : cores) {
            float age = t - core.tick;
            if (age < 0 || age > core.life) continue;
            VFXHelper.Firing.spellCharge(layers, null, cam, core.at, time,
                    Math.min(1f, age / Math.max(1f, core.life)), core.size, look, 4519L + core.tick);
        }

        for (Bolt bolt : bolts) {
            // The end tick is excluded, so k never reaches the last point and the head stops
            // before the final segment finishes.
            if (t < bolt.start || t >= bolt.end()) continue;
            float k = t - bolt.start;
            // Clamping to size - 2 keeps i + 1 inside the path.
            int i = Mth.clamp((int) k, 0, bolt.path.size() - 2);
            float f = k - i;
            Vec3 a = bolt.path.get(i), b = bolt.path.get(i + 1);
            // Interpolate the head along the precomputed path.
            Vec3 head = a.lerp(b, f);
            // The unnormalised segment vector, i.e. the velocity over that tick, orients the
            // projectile.
            Vec3 dir = b.subtract(a);
            VFXHelper.Firing.vanityShapedProjectile(layers, null, cam, head, dir, time, bolt.size, look,
                    bolt.shard ? 0 : shape, bolt.seed);
        }

        for (Beam beam : beams) {
            float age = t - beam.tick;
            if (age < 0 || age > beam.life) continue;
            // Full strength for the first 60% of its life, then fade out.
            float alpha = age < beam.life * 0.6f ? 1f : 1f - (age - beam.life * 0.6f) / (beam.life * 0.4f);
            VFXHelper.Firing.spellBeam(layers, null, cam, beam.from, beam.to, time,
                    beam.width, alpha, look, 4517L);
        }

        for (Field field : fields) {
            float age = t - field.tick;
            if (age < 0 || age > field.duration) continue;
            // A wall field replaces the ground field rather than drawing over it.
            if (field.mode == 3) {
                VFXHelper.Firing.vanityWall(layers, null, cam, field.at, new Vec3(1, 0, 0),
                        field.radius, field.radius * 1.1f, time, age, field.duration, look, 0x4DL);
                continue;
            }
            VFXHelper.Firing.spellField(layers, null, cam, field.at, time, age, field.duration,
                    field.radius, look, 0x4DL);
            // Domain and vortex fields draw their own layer on top.
            if (field.mode == 1) VFXHelper.Firing.vanityDomain(layers, null, cam, field.at,
                    time, age, field.duration, field.radius, look, 0x4DL);
            else if (field.mode == 2) VFXHelper.Firing.vanityVortex(layers, null, cam, field.at,
                    time, age, field.duration, field.radius, look, 0x4DL);
        }

        for (Portal portal : portals) {
            float age = t - portal.tick;
            if (age < 0 || age > portal.life) continue;
            // u and v span the portal plane perpendicular to the facing; a vertical facing makes
            // the cross product with up almost zero, so the x axis is used instead.
            Vec3 f = portal.facing.normalize();
            Vec3 u = f.cross(new Vec3(0, 1, 0));
            u = u.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : u.normalize();
            Vec3 v = u.cross(f).normalize();
            // Opens over the first 6 ticks and closes over the last 6; e.g. with life 18, ages 3
            // and 15 both give 0.5, and the radius never drops below 5% of 0.55.
            float open = Math.min(1f, age / 6f) * (1f - Math.max(0f, (age - (portal.life - 6)) / 6f));
            VFXHelper.Firing.spellCircle(layers, null, cam, portal.at, u, v,
                    time, 0.55f * Math.max(0.05f, open), 1f, look, null, 0x38FL);
        }

        for (Fx fx : fxs) {
            float age = t - fx.tick;
            if (age < 0 || age > fx.life) continue;
            // Kind numbers are those used in technique(): 3 cone, 4 pillar, 5 warning, 6 starfall,
            // 7 dash, 8 imbue, 9 orbit, 10 counter, 11 decoy; any other kind draws nothing.
            switch (fx.kind) {
                case 3 -> VFXHelper.Firing.vanityCone(layers, null, cam, fx.a, fx.b, fx.v, age, fx.life, look, 0x33L + fx.tick);
                // A pillar packs its width, height and delay into the x, y and z of b.
                case 4 -> VFXHelper.Firing.vanityPillar(layers, null, cam, fx.a, fx.b.x, fx.b.y, (float) fx.b.z, age, fx.life, look, 0x3DL + fx.tick);
                case 5 -> VFXHelper.Firing.vanityWarning(layers, null, cam, fx.a, fx.v, age, fx.life, look, 0x47L);
                case 6 -> VFXHelper.Firing.vanityStarfall(layers, null, cam, fx.a, fx.b, fx.v, age, fx.life, look, 0x51L + fx.tick);
                case 7 -> VFXHelper.Firing.vanityDash(layers, null, cam, fx.a, fx.b, fx.v, age, fx.life, look, 0x5BL);
                case 8 -> VFXHelper.Firing.vanityImbue(layers, null, cam, fx.a, Math.round(fx.v), time, 1f, look, 0x65L);
                // An orbit packs the blade count into b.x and a degree value into b.y, which is
                // converted to radians here.
                case 9 -> VFXHelper.Firing.vanityOrbit(layers, null, cam, fx.a, (int) fx.b.x, fx.v, Math.toRadians(fx.b.y), fx.b.z, age, fx.life, look, 0x6FL);
                case 10 -> {
                    // Fades in over 4 ticks and out over the last 4.
                    float a = Math.min(1f, age / 4f) * (1f - Math.max(0f, (age - (fx.life - 4)) / 4f));
                    VFXHelper.Firing.vanityCounter(layers, null, cam, fx.a, fx.v, time, a, look, 0x79L);
                }
                case 11 -> {
                    float a = Math.min(1f, age / 4f) * (1f - Math.max(0f, (age - (fx.life - 4)) / 4f));
                    VFXHelper.Firing.vanityDecoy(layers, null, cam, fx.a, fx.v, time, a, look, 0x83L);
                }
                default -> {}
            }
        }

        for (Burst burst : bursts) {
            float age = t - burst.tick;
            // Every burst lasts 26 ticks; the same figure sets the minimum tail in impactAt.
            if (age < 0 || age > 26) continue;
            // Impacts wear the impact look.
            VFXHelper.Firing.spellBurst(layers, null, cam, burst.at, age, 26f, burst.radius,
                    impact, 0x1FL + burst.tick);
        }
        // All layers are emitted with the captured matrix and the batch is flushed before the pose
        // is popped.
        layers.emit(buffers, matrix);
        VFXHelper.Layers.endBatch(buffers);
        pose.popPose();

    }

    // === The script =======================================================

    private void build(CompiledSpell spell, VanityComponents.Form form, int level) {
        // Every list is cleared so no event from the previous design survives.
        bolts.clear(); bursts.clear(); fields.clear(); beams.clear();
        fxs.clear(); portals.clear(); cores.clear(); hits.clear();

        // The release happens right when the charge ends.
        int start = (int) CHARGE;
        // A floor for the scene's last tick, raised by whichever branch runs.
        int last = start + 10;

        // Projectile size grows with the power level and the spell's size.
        float size = Math.max(0.12f, (0.25f + 0.06f * level) * spell.size);

        switch (form) {
            case PROJECTILE -> {
                // At least one shot; a negative spread falls back to 9 degrees.
                int count = Math.max(1, spell.count);
                float spread = spell.spread >= 0f ? spell.spread : 9f;
                // 0.17 blocks per tick per 1.6 of spell speed, with the ratio floored at 0.3, so
                // the slowest shot moves 0.051 per tick.
                double speed = 0.17 * Math.max(0.3, spell.speed / 1.6);
                double gravity = spell.gravity * 0.55;
                // Aim upward to make up for gravity over the run.
                double lift = gravity > 0 ? Math.min(0.35, gravity * 14 / speed) : 0;
                for (int i = 0; i < count; i++) {
                    // Shots fan symmetrically about +x; e.g. three shots at spread 9 aim at -9, 0
                    // and 9 degrees.
                    float yaw = (i - (count - 1) * 0.5f) * spread;
                    double rad = yaw * Mth.DEG_TO_RAD;
                    Vec3 dir = new Vec3(Math.cos(rad), lift, Math.sin(rad)).normalize();
                    // Each shot gets its own seed, and last keeps the latest tick any shot's chain
                    // reaches.
                    last = Math.max(last, fly(HAND, dir.scale(speed), gravity, spell, start, size,
                            false, i * 7919L + 3));
                }
            }
            case BEAM -> {
                // The line itself. No projectile.
                Vec3 end = new Vec3(WALL, HAND.y, 0);
                // The beam reaches from the hand to the wall for 16 ticks, never thinner than
                // 0.15.
                beams.add(new Beam(HAND, end, start, 16, Math.max(0.15f, spell.width * 0.45f)));
                // Every dummy is hit one tick after release, since both stand on the beam's line.
                for (int d = 0; d < DUMMIES.length; d++) hits.add(new int[]{ d, start + 1 });
                // The impact lands just in front of the wall, so explode, split and linger still
                // play out.
                last = impactAt(end.subtract(0.3, 0, 0), start + 2, spell, start + 18);
            }
            case FIELD -> {
                Vec3 at = DUMMIES[0];
                // Half the spell duration in ticks, clamped to 30 to 90; e.g. 4 seconds gives 40.
                int duration = Mth.clamp(Math.round(spell.duration * 20 * 0.5f), 30, 90);
                float radius = Mth.clamp(spell.radius * 0.4f, 0.8f, 2.6f);
                fields.add(new Field(at, start, duration, radius));
                // Only the first dummy, which the field covers, is hit, once every pulse ticks but
                // never more often than every 4.
                for (int p = 0; p < duration; p += Math.max(4, spell.pulse)) hits.add(new int[]{ 0, start + p });
                last = start + duration + 6;
            }
            case DASH, RAIN, CONE, ERUPTION, DOMAIN, IMBUE, VORTEX, GATE_BARRAGE, ORBIT,
                 WALL, COUNTER, DECOY, BLITZ, SIGNATURE -> {
                // technique() returns its own last tick.
                last = technique(spell, form, start, size);
            }
            case MINE -> {
                // A small arming field, then a burst that hits every dummy within its radius.
                Vec3 at = DUMMIES[0];
                int arm = 24;
                float radius = Mth.clamp(spell.radius * 0.4f, 0.8f, 2.6f);
                fields.add(new Field(at, start, arm, Mth.clamp(radius * 0.5f, 0.6f, 1.4f)));
                bursts.add(new Burst(at.add(0, 0.5, 0), start + arm, radius));
                for (int d = 0; d < DUMMIES.length; d++) {
                    // Reach is checked along x only, with 0.4 of slack.
                    if (Math.abs(DUMMIES[d].x - at.x) <= radius + 0.4) hits.add(new int[]{ d, start + arm + 2 });
                }
                last = start + arm + 28;
            }
            default -> {
                // AURA bursts next to the caster; anything else bursts on the first dummy.
                boolean self = state.picks.formValue() == VanityComponents.Form.AURA;
                boolean strike = state.picks.formValue() == VanityComponents.Form.STRIKE;
                Vec3 at = self ? new Vec3(HAND.x + 0.4, -0.2, 0) : DUMMIES[0].add(0, 0.8, 0);
                float radius = Mth.clamp(spell.radius * (strike ? 0.6f : 0.4f), 0.7f, 3f);
                bursts.add(new Burst(at, start, radius));
                for (int d = 0; d < DUMMIES.length; d++) {
                    if (Math.abs(DUMMIES[d].x - at.x) <= radius + 0.4) hits.add(new int[]{ d, start + 2 });
                }
                last = start + 28;
            }
        }

        // 18 idle ticks follow the last event before the loop restarts.
        length = last + 18;
    }

    /**
     * Marks each dummy whose x and z both lie within radius + 0.3 of the point; height is ignored.
     */
    private void hitWithin(Vec3 at, double radius, int tick) {
        for (int d = 0; d < DUMMIES.length; d++) {
            if (Math.abs(DUMMIES[d].x - at.x) <= radius + 0.3
                    && Math.abs(DUMMIES[d].z - at.z) <= radius + 0.3) hits.add(new int[]{ d, tick });
        }
    }

    /** Scripts the scene for the technique forms; returns the last tick of the action. */
    private int technique(CompiledSpell spell, VanityComponents.Form form, int start, float size) {
        // A point on the floor just in front of the hand, used as the caster's footing.
        Vec3 feet = new Vec3(HAND.x + 0.4, FLOOR, 0);
        switch (form) {
            case DASH -> {
                // A dash past the whole line of dummies, hitting each in turn.
                Vec3 from = new Vec3(HAND.x, FLOOR + 0.9, 0);
                Vec3 to = new Vec3(WALL - 0.6, FLOOR + 0.9, 0);
                fxs.add(new Fx(7, from, to, start, 16, 0.45f));
                // Dummies are hit one tick apart, nearest first.
                for (int d = 0; d < DUMMIES.length; d++) hits.add(new int[]{ d, start + 1 + d });
                bursts.add(new Burst(to, start + 2, 0.6f));
                return start + 30;
            }
            case RAIN -> {
                // A wide warning, then staggered strikes alternating between dummies and random spots.
                Vec3 center = new Vec3(DUMMIES[0].x + 0.7, FLOOR, 0);
                float area = Mth.clamp(spell.radius * 0.4f, 1.2f, 2.4f);
                // One strike per charge, 1 to 9.
                int bolts = Mth.clamp(spell.charges, 1, 9);
                float bolt = Math.max(0.45f, area * 0.4f);
                int warn = 16;
                // The warning lasts until 4 ticks after the last strike lands, since strikes come
                // every 3 ticks after the 16-tick warning.
                fxs.add(new Fx(5, center, center, start, warn + bolts * 3 + 4, area));
                // A fixed seed gives the same random spots on every rebuild.
                Random r = new Random(4517L);
                int last = start;
                for (int i = 0; i < bolts; i++) {
                    // Even strikes alternate dummies (i = 0 first, i = 2 second, i = 4 first
                    // again); odd strikes land up to 0.8 area from the centre on x and z.
                    Vec3 at = i % 2 == 0 ? DUMMIES[(i / 2) % DUMMIES.length]
                            : center.add((r.nextDouble() - 0.5) * area * 1.6, 0, (r.nextDouble() - 0.5) * area * 1.6);
                    int land = start + warn + i * 3;
                    // Each falling streak starts 8 ticks before landing, from a point above and
                    // offset from its target.
                    fxs.add(new Fx(6, at.add(0.8, 4.5, 0.4), at, land - 8, 10, bolt));
                    bursts.add(new Burst(at.add(0, 0.3, 0), land, bolt));
                    // The hit radius is 60% of the strike size.
                    hitWithin(at, bolt * 0.6, land + 1);
                    last = land;
                }
                return last + 28;
            }
            case CONE -> {
                // A held stream, striking every dummy in reach on each pulse.
                double reach = Mth.clamp(spell.range * 0.6, 3.5, 7.0);
                Vec3 to = HAND.add(reach, -0.2, 0);
                int pulse = Math.max(3, spell.channel);
                // Pulses span 40 ticks; e.g. channel 10 fires at 0, 10, 20 and 30, each lasting 6
                // ticks longer than a pulse so they overlap.
                for (int p = 0; p < 40; p += pulse) {
                    fxs.add(new Fx(3, HAND, to, start + p, pulse + 6, 0.58f));
                    for (int d = 0; d < DUMMIES.length; d++) {
                        if (DUMMIES[d].x - HAND.x <= reach) hits.add(new int[]{ d, start + p + 2 });
                    }
                }
                return start + 52;
            }
            case ERUPTION -> {
                // A delayed pillar rises under each dummy, then erupts.
                int delay = 10;
                for (int d = 0; d < DUMMIES.length; d++) {
                    // b packs the pillar width 0.45, height 1.9 and the delay as z.
                    fxs.add(new Fx(4, DUMMIES[d], new Vec3(0.45, 1.9, delay), start, delay + 22, 0.45f));
                    hits.add(new int[]{ d, start + delay + 1 });
                }
                return start + delay + 34;
            }
            case DOMAIN -> {
                // An exalted spell raises the radius cap from 3.4 to 4.6.
                float radius = Mth.clamp(spell.radius * 0.5f, 1.5f, spell.exalted ? 4.6f : 3.4f);
                int duration = Mth.clamp(Math.round(spell.duration * 20 * 0.5f), 40, 90);
                fields.add(new Field(feet, start, duration, radius, 1));
                // Dummies inside the domain box are hit on every pulse.
                for (int p = 0; p < duration; p += Math.max(4, spell.pulse)) hitWithin(feet, radius, start + p);
                return start + duration + 6;
            }
            case IMBUE -> {
                // Charges shown on the hand; each strike consumes one.
                int charges = Mth.clamp(spell.charges, 1, 8);
                int step = 12;
                // One display per step from i = 0 to charges, each showing what remains; e.g. 3
                // charges show 3, 2, 1, then 0.
                for (int i = 0; i <= charges; i++) {
                    fxs.add(new Fx(8, HAND, HAND, start + i * step, step, charges - i));
                }
                Vec3 hit = DUMMIES[0].add(0, 0.9, 0);
                // Strikes start one step after release and each consumes one charge.
                for (int i = 1; i <= charges; i++) {
                    bursts.add(new Burst(hit, start + i * step, 0.55f));
                    hits.add(new int[]{ 0, start + i * step });
                }
                return start + (charges + 1) * step + 10;
            }
            case VORTEX -> {
                Vec3 center = new Vec3(DUMMIES[0].x + 0.7, FLOOR, 0);
                float radius = Mth.clamp(spell.radius * 0.4f, 1.2f, 2.6f);
                int duration = Mth.clamp(Math.round(spell.duration * 20 * 0.5f), 40, 90);
                fields.add(new Field(center, start, duration, radius, 2));
                for (int p = 0; p < duration; p += Math.max(4, spell.pulse)) hitWithin(center, radius, start + p);
                // An exalted vortex closes with a burst of its full radius.
                if (spell.exalted) { bursts.add(new Burst(center.add(0, 0.6, 0), start + duration, radius)); hitWithin(center, radius, start + duration + 1); }
                return start + duration + 28;
            }
            case ORBIT -> {
                // The orbit centre is raised to y = 0, about chest height.
                Vec3 center = new Vec3(feet.x, 0, 0);
                int blades = Mth.clamp(spell.charges, 1, 12);
                float radius = Mth.clamp(spell.radius * 0.45f, 0.8f, 1.4f);
                int duration = 60;
                // b packs the blade count and 14 degrees, which render3d reads back.
                fxs.add(new Fx(9, center, new Vec3(blades, 14, 0), start, duration, radius));
                return start + duration + 8;
            }
            case WALL -> {
                // The wall stands 1.4 in front of the first dummy.
                Vec3 at = new Vec3(DUMMIES[0].x - 1.4, FLOOR, 0);
                int duration = Mth.clamp(Math.round(spell.duration * 20 * 0.5f), 40, 90);
                float half = Mth.clamp(spell.radius * 0.35f, 1f, 2f);
                fields.add(new Field(at, start, duration, half, 3));
                // Incoming shots that stop at the wall.
                for (int i = 0; i < 3; i++) {
                    // Three shots come from x = 4.0 at z -0.6, 0 and 0.6, 9 ticks apart; each
                    // four-point path lasts 3 ticks, so the burst at start + 15 + 9i falls exactly
                    // where its bolt ends.
                    Vec3 from = new Vec3(4.0, HAND.y + i * 0.1, (i - 1) * 0.6);
                    Vec3 to = new Vec3(at.x + 0.2, HAND.y + i * 0.1, (i - 1) * 0.6);
                    bolts.add(new Bolt(List.of(from, from.lerp(to, 0.33), from.lerp(to, 0.66), to),
                            start + 12 + i * 9, size * 0.8f, true, 7L * (i + 1)));
                    bursts.add(new Burst(to, start + 15 + i * 9, 0.35f));
                }
                return start + duration + 6;
            }
            case COUNTER -> {
                // The counter stance lasts 44 ticks; the counterattack lands 18 ticks in.
                int window = 44;
                fxs.add(new Fx(10, feet, feet, start, window, 1.8f));
                // The counterattack: a short beam into the first dummy.
                Vec3 chest = new Vec3(feet.x, 0, 0);
                Vec3 target = DUMMIES[0].add(0, 0.9, 0);
                beams.add(new Beam(chest, target, start + 18, 10, 0.2f));
                bursts.add(new Burst(target, start + 19, 0.6f));
                hits.add(new int[]{ 0, start + 19 });
                return start + window + 10;
            }
            case DECOY -> {
                Vec3 at = new Vec3(DUMMIES[0].x - 1.6, FLOOR, 0);
                int duration = 44;
                fxs.add(new Fx(11, at, at, start, duration, 1.8f));
                // When it expires the decoy detonates.
                float radius = Mth.clamp(spell.radius * 0.4f, 0.8f, 2.6f);
                Vec3 blast = at.add(0, 0.9, 0);
                bursts.add(new Burst(blast, start + duration, radius));
                for (int d = 0; d < DUMMIES.length; d++) {
                    // Reach is checked along x only, from the decoy's position.
                    if (Math.abs(DUMMIES[d].x - at.x) <= radius + 0.4) hits.add(new int[]{ d, start + duration + 1 });
                }
                return start + duration + 28;
            }
            case BLITZ -> {
                // Each strike chains from the previous endpoint to alternating dummies, 3 ticks
                // apart.
                int strikes = Mth.clamp(spell.charges, 1, 8);
                Vec3 from = new Vec3(feet.x, FLOOR + 0.9, 0);
                int tick = start;
                for (int i = 0; i < strikes; i++) {
                    int d = i % DUMMIES.length;
                    // The arrival point alternates sides of the dummy on x and z, so consecutive
                    // dashes do not overlap.
                    Vec3 to = DUMMIES[d].add(i % 2 == 0 ? -0.5 : 0.5, 0.9, i % 3 == 0 ? 0.4 : -0.4);
                    fxs.add(new Fx(7, from, to, tick, 12, 0.3f));
                    bursts.add(new Burst(DUMMIES[d].add(0, 0.9, 0), tick + 1, 0.45f));
                    hits.add(new int[]{ d, tick + 1 });
                    from = to;
                    tick += 3;
                }
                // tick is already 3 past the final strike.
                return tick + 28;
            }
            case SIGNATURE -> {
                return signature(spell, start, size);
            }
            default -> {
                // Portals open, then each fires a shot at the first dummy.
                int count = Mth.clamp(spell.charges, 1, 9);
                boolean surround = spell.surround;
                Vec3 target = DUMMIES[0].add(0, 0.9, 0);
                int last = start;
                for (int i = 0; i < count; i++) {
                    Vec3 at;
                    if (surround) {
                        // Surrounding portals sit on a ring of radius 1.6 around the target,
                        // alternate ones raised by 0.4.
                        double a = (2 * (float) Math.PI * i) / count;
                        at = target.add(Math.cos(a) * 1.6, 0.9 + (i % 2) * 0.4, Math.sin(a) * 1.6);
                    } else {
                        // An arched row beside the hand.
                        double k = count == 1 ? 0 : ((double) i / (count - 1)) * 2 - 1;
                        at = new Vec3(HAND.x - 0.9, HAND.y + 0.5 + (1 - k * k) * 0.6, k * 1.4);
                    }
                    // Each portal fires 6 ticks after it starts opening.
                    int fire = start + 6 + i * 3;
                    Vec3 dir = target.subtract(at).normalize();
                    portals.add(new Portal(at, dir, start + i * 3, 18));
                    // Shots start 0.2 ahead of the portal and fly at 0.22 per tick with no
                    // gravity.
                    last = Math.max(last, fly(at.add(dir.scale(0.2)), dir.scale(0.22), 0, spell,
                            fire, size, false, i * 7919L + 5));
                }
                return last;
            }
        }
    }

    private int signature(CompiledSpell spell, int start, float size) {
        // The adapter may be null, which takes the thrown-core path below.
        VanitySignatures.Adapter adapter = VanitySignatures.byForm(state.picks.form());
        VanitySignatures.Shape shape = state.prepared().signature();
        // Without a shape, one charge level and multipliers of 1 for size, speed and duration are
        // used.
        int levels = shape == null ? 1 : shape.maxCharge();
        // E.g. 3 levels charge for 28 ticks, within 16 to 58.
        int charge = Mth.clamp(10 + levels * 6, 16, 58);
        // E.g. 3 levels give 0.43 before the size multiplier.
        float core = Mth.clamp(0.25f + 0.06f * levels, 0.3f, 0.8f) * (shape == null ? 1 : shape.size());
        cores.add(new Core(HAND, start, charge, core));
        int fire = start + charge;
        // A core ray charges, flashes a smaller core for 6 ticks, then fires a beam that hits
        // every dummy one tick later.
        if (adapter != null && adapter.preview() == VanitySignatures.Preview.CORE_RAY) {
            Vec3 end = new Vec3(WALL, HAND.y, 0);
            float width = Mth.clamp((0.3f + 0.08f * levels) * (shape == null ? 1 : shape.size()), 0.3f, 1.4f);
            cores.add(new Core(HAND, fire, 6, core * 0.6f));
            beams.add(new Beam(HAND, end, fire + 6, 26, width));
            for (int d = 0; d < DUMMIES.length; d++) hits.add(new int[]{d, fire + 7});
            bursts.add(new Burst(end.subtract(0.3, 0, 0), fire + 7, Math.max(0.6f, width)));
            return fire + 46;
        }
        Vec3 center = new Vec3(DUMMIES[0].x + 0.7, 0, 0);
        List<Vec3> path = new ArrayList<>();
        // E.g. speed 1 travels 16 ticks and speed 2 travels 8, within 6 to 28.
        int travel = Mth.clamp(Math.round(16 / Math.max(0.5f, shape == null ? 1 : shape.speed())), 6, 28);
        // A straight path of travel + 1 points, one per tick, so the bolt arrives at land.
        for (int i = 0; i <= travel; i++) path.add(HAND.lerp(center, (double) i / travel));
        bolts.add(new Bolt(path, fire, Math.max(size, core), false, 4519L));
        int land = fire + travel;
        // E.g. 3 levels at size 1 give 1.35, within 1.2 to 2.8.
        float radius = Mth.clamp(0.6f + 0.25f * levels * (shape == null ? 1 : shape.size()), 1.2f, 2.8f);
        int field = Mth.clamp(Math.round(30 * (shape == null ? 1 : shape.duration())), 16, 60);
        // The landed core spawns a vortex-mode field on the floor beneath it.
        fields.add(new Field(new Vec3(center.x, FLOOR, center.z), land, field, radius, 2));
        cores.add(new Core(center, land, field, core));
        // The field ends in a burst that hits the dummies inside it one tick later.
        bursts.add(new Burst(center, land + field, radius));
        hitWithin(center, radius, land + field + 1);
        return land + field + 28;
    }

    // === Flight ===========================================================

    /**
     * Simulates the flight of one shot tick by tick: homing bends the path toward the nearest
     * dummy not yet struck, and floor and far wall bounces, pierce and hits are recorded.
     */
    private int fly(Vec3 from, Vec3 velocity, double gravity, CompiledSpell spell, int start,
                    float size, boolean shard, long seed) {
        List<Vec3> path = new ArrayList<>();
        Vec3 pos = from, vel = velocity;
        path.add(pos);
        // Shards never pierce, bounce or home, and fly at most 10 ticks against 70 for full shots.
        int pierce = shard ? 0 : spell.pierce;
        int bounce = shard ? 0 : spell.bounce;
        boolean[] struck = new boolean[DUMMIES.length];
        int maxTicks = shard ? 10 : 70;
        // E.g. spell homing 0.2 gives 0.44, capped at 0.6.
        double homing = shard ? 0 : Math.min(0.6, spell.homing * 2.2);
        int tick = 0;
        boolean ended = false;
        while (tick < maxTicks && !ended) {
            tick++;
            if (homing > 0) {
                Vec3 target = null;
                double best = Double.MAX_VALUE;
                for (int d = 0; d < DUMMIES.length; d++) {
                    if (struck[d]) continue;
                    Vec3 c = DUMMIES[d].add(0, 0.8, 0);
                    double dist = c.distanceTo(pos);
                    // Only dummies not yet struck and not behind the shot are chased, aiming at
                    // 0.8 above their feet.
                    if (c.x > pos.x - 0.2 && dist < best) { best = dist; target = c; }
                }
                if (target != null) {
                    double speed = vel.length();
                    // The direction turns by homing * 0.5 toward the target while keeping the
                    // speed.
                    vel = vel.normalize().lerp(target.subtract(pos).normalize(), homing * 0.5).normalize().scale(speed);
                }
            }
            // Gravity is applied after homing, so a homing shot still sinks.
            vel = vel.add(0, -gravity, 0);
            pos = pos.add(vel);

            // A floor bounce puts the shot at 0.06 above the floor and sends it up at 85% of its
            // fall speed.
            if (pos.y <= FLOOR + 0.05) {
                if (bounce > 0) {
                    bounce--;
                    pos = new Vec3(pos.x, -0.94, pos.z);
                    vel = new Vec3(vel.x, Math.abs(vel.y) * 0.85, vel.z);
                    bursts.add(new Burst(pos, start + tick, 0.35f));
                } else { ended = true; }
            }
            // A wall bounce places the shot just inside the wall and sends it back along -x.
            if (!ended && pos.x >= WALL) {
                if (bounce > 0) {
                    bounce--;
                    pos = new Vec3(4.28, pos.y, pos.z);
                    vel = new Vec3(-Math.abs(vel.x), vel.y, vel.z);
                    bursts.add(new Burst(pos, start + tick, 0.35f));
                } else { ended = true; }
            }
            // Shots that stray past 3 on z are dropped.
            if (!ended && Math.abs(pos.z) > 3) ended = true;
            if (!ended) {
                for (int d = 0; d < DUMMIES.length; d++) {
                    if (struck[d]) continue;
                    Vec3 c = DUMMIES[d];
                    double dx = pos.x - c.x, dz = pos.z - c.z;
                    // The body test is horizontal distance under about 0.45 and a height band of
                    // 1.7 above the floor.
                    if (dx * dx + dz * dz < 0.2 && pos.y > FLOOR && pos.y < FLOOR + 1.7) {
                        struck[d] = true;
                        hits.add(new int[]{ d, start + tick });
                        // pierce is tested then decremented: 0 ends at the first hit and 1 at the
                        // second; the break allows one hit per tick.
                        if (pierce-- <= 0) { ended = true; }
                        break;
                    }
                }
            }
            // The final position is recorded too, so the path has one point per tick plus the
            // start.
            path.add(pos);
        }
        bolts.add(new Bolt(path, start, size, shard, seed));
        int end = start + path.size() - 1;
        // Shards end with a small burst and never call impactAt, so splitting goes only one level
        // deep.
        if (shard) {
            bursts.add(new Burst(pos, end, 0.3f));
            return end + 6;
        }
        return impactAt(pos, end, spell, end + 6);
    }

    private int impactAt(Vec3 at, int tick, CompiledSpell spell, int last) {
        // E.g. explode 3 gives 1.5, within 0.6 to 3; without an explosion a 0.55 puff is shown.
        float radius = spell.explode > 0 ? Mth.clamp(spell.explode * 0.5f, 0.6f, 3f) : 0.55f;
        bursts.add(new Burst(at, tick, radius));
        // Only an explosion hits the dummies around the impact.
        if (spell.explode > 0) {
            for (int d = 0; d < DUMMIES.length; d++) {
                // Distance is measured to each dummy's chest, 0.8 above its feet.
                if (DUMMIES[d].add(0, 0.8, 0).distanceTo(at) <= radius + 0.4) {
                    hits.add(new int[]{ d, tick + 1 });
                }
            }
        }
        if (spell.split > 0) {
            // Shards fan out evenly around the impact point.
            float shardSize = Math.max(0.08f, 0.18f * spell.size * 0.6f);
            for (int i = 0; i < spell.split; i++) {
                // Shards are evenly spaced; e.g. four shards leave at 0, 90, 180 and 270 degrees.
                double a = (2 * (float) Math.PI * i) / spell.split;
                // Each shard climbs at a fixed slope of 0.45 and moves 0.12 per tick before its
                // light gravity.
                Vec3 dir = new Vec3(Math.cos(a), 0.45, Math.sin(a)).normalize().scale(0.12);
                last = Math.max(last, fly(at.add(0, 0.2, 0), dir, 0.012, spell,
                        tick, shardSize, true, 991L * (i + 1)));
            }
        }
        if (spell.linger > 0) {
            // Half the linger time in ticks, clamped to 20 to 60, starting two ticks after impact.
            int duration = Mth.clamp(Math.round(spell.linger * 20 * 0.5f), 20, 60);
            fields.add(new Field(new Vec3(at.x, FLOOR, at.z), tick + 2, duration,
                    Mth.clamp(spell.lingerRadius * 0.45f, 0.6f, 2.2f)));
            last = Math.max(last, tick + 2 + duration);
        }
        // At least 26 ticks after impact so the burst plays out before the loop ends.
        return Math.max(last, tick + 26);
    }

}
