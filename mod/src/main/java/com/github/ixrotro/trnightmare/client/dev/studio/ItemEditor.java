/*
 * Runs the item studio's 3D viewport. An orbit camera kept in static fields projects parts, mesh
 * vertices and faces to screen space. The grid and parts are drawn through the VFX layers, with 2D
 * overlays on top, and mouse and key input becomes selections, camera moves or edits. Gestures run
 * as a small state machine in op: a press turns into a drag, a box select or a grab, and a
 * transform runs begin, prepare, repeated update, then confirm or cancel. Selections index the
 * selected part's mesh and are trimmed by sanitized, and every edit goes through ItemStudio and
 * reports to the Host for undo, status and refresh.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.client.vfx.VFXRenderTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * The item work area: a small 3D modeling viewport with an orbit camera, projected hit-testing,
 * translucent overlays and modal G/R/S transforms with axis locking. Every gesture ends in a
 * {@link DevElement} edit through {@link ItemStudio}.
 *
 * <p>Three sub-modes: Part (transform whole parts), Vertex and Face (edit a part's mesh; the part
 * is converted to a mesh when it is first edited this way).</p>
 */
public final class ItemEditor {

    /**
     * The current sub-mode lives in the static field mode, and cycleMode walks these constants in
     * declaration order, so FACE wraps back to PART.
     */
    public enum Mode { PART, VERTEX, FACE }

    /**
     * Indexed by snap; index 0 means snapping is off, and the other entries are translation steps
     * in model pixels. Rotate and scale only check whether the step is above zero, so every
     * nonzero entry snaps them to 15 degrees and 0.1.
     */
    private static final double[] SNAPS = {0, 0.25, 0.5, 1};
    private static final String[] SNAP_NAMES = {"Off", "\u00bc", "\u00bd", "1"};
    private static final String[] VIEW_NAMES = {"Front", "Side", "Top", "Iso"};
    /**
     * Pairs of {yaw, pitch} in degrees, parallel to VIEW_NAMES. Top uses 89.9 rather than 90, the
     * same limit the orbit drag clamps pitch to.
     */
    private static final double[][] VIEWS = {{0, 0}, {90, 0}, {0, 89.9}, {35, 28}};

    private static final int HANDLE = 30; // axis gizmo pixels from its pivot
    /**
     * Vertex pick radius in screen pixels; nearest compares squared distances against PICK * PICK
     * = 49.
     */
    private static final int PICK = 7;
    /**
     * These three instances are compared by identity (handle == X, axis == next), so axis locking
     * and the axis label depend on passing exactly these objects.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
    private static final int AXIS_X = 0xFFFF5A5A, AXIS_Y = 0xFF6CFF6C, AXIS_Z = 0xFF5A8CFF;

    /** View settings are static, shared by every editor instance. */
    private static Mode mode = Mode.PART;
    /**
     * Yaw and pitch are in degrees. Zoom is screen pixels per model pixel and is kept within
     * 1..120 by scroll and frame.
     */
    private static double yaw = 35, pitch = 28, zoom = 12;
    /**
     * Orbit centre in model pixels; (8, 8, 8) is the middle of the 16-pixel unit box drawn by
     * grid.
     */
    private static Vec3 target = new Vec3(8, 8, 8);
    private static boolean grid = true, xray = false;
    private static int snap = 2; // ½ px
    /**
     * Index into VIEWS and VIEW_NAMES; 3 (Iso) matches the starting yaw 35 and pitch 28.
     */
    private static int view = 3;

    /**
     * NONE is idle and PRESS is a left press not yet moved past 3 pixels. BOX is a rubber-band
     * select, ORBIT and PAN move the camera, and GRAB, ROTATE and SCALE are transforms, where
     * modal tells a key-started transform from a drag-started one.
     */
    private enum Op { NONE, ORBIT, PAN, BOX, PRESS, GRAB, ROTATE, SCALE }

    /** Bridges the editor to the panel's selection/undo/status/refresh without a hard reference. */
    public interface Host {
        String selectedId();
        void select(String id);
        /**
         * This class passes null before transforms and mesh edits, and "nudge:" plus the part id
         * before nudges, so repeated nudges of one part share a key.
         */
        void remember(String coalesceKey);
        void status(String text);
        void refresh();
    }

    private final Host host;
    /**
     * Indices into the selected part's mesh. LinkedHashSet keeps selection order, which affected
     * copies and fill passes on as its corner order.
     */
    private final Set<Integer> verts = new LinkedHashSet<>();
    private final Set<Integer> faces = new LinkedHashSet<>();
    /**
     * Last selected id seen by part(); a mismatch with the host's selection clears both index
     * sets.
     */
    private String partId;

    /**
     * Viewport rectangle in GUI pixels, set by bounds(). Right and bottom are exclusive, and the
     * projection centres on its midpoint.
     */
    private int left, top, right, bottom;
    /**
     * Last cursor position, updated by render and every mouse event. It is used for vertex hover,
     * the box end, modal starts from keys and re-evaluating after an axis lock.
     */
    private double mouseX, mouseY;

    private Op op = Op.NONE;
    /**
     * True for transforms started by key, toolbar or extrude, which wait for a click or Enter.
     * False for drags from a gizmo handle or a press, which commit on release.
     */
    private boolean modal;
    private double startX, startY;
    /**
     * Whether the current press landed on something that stays selected; it decides whether a drag
     * becomes a grab or falls back to orbit or box.
     */
    private boolean pressHit;
    /**
     * Null means unconstrained. Otherwise it is X, Y, Z or the extrusion normal, and it is reset
     * by prepare.
     */
    private Vec3 axis;
    private String axisName = "";
    /**
     * World point that rotate and scale work around, and through which the axis guide line is
     * drawn.
     */
    private Vec3 pivot = Vec3.ZERO;
    /**
     * Copy of the element taken before the transform. update rebuilds from it on every move and
     * cancel writes it back; null means no transform is live.
     */
    private DevElement restore;
    /**
     * Private copy of the mesh being transformed, or null in Part mode, where the anchor and
     * values are edited directly.
     */
    private ItemMesh working;
    /**
     * moving holds the mesh indices being transformed, and origin, set in the same loop, holds
     * their world positions at the start, so entry j of one matches entry j of the other.
     */
    private List<Integer> moving = List.of();
    private List<Vec3> origin = List.of();
    /**
     * Text such as "Move 1, 0, 0 px" built by update and shown in the help line during a
     * transform.
     */
    private String readout = "";

    public ItemEditor(Host host) {
        this.host = host;
    }

    // --- State access ---

    public static Mode mode() { return mode; }

    public static boolean grid() { return grid; }

    public static boolean xray() { return xray; }

    public static String snapName() { return SNAP_NAMES[snap]; }

    public static String viewName() { return VIEW_NAMES[view]; }

    // --- Lifecycle ---

    public void bounds(int left, int top, int right, int bottom) {
        // Must be set before render or any hit test, since project, contains and frame all read
        // this rectangle.
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean contains(double x, double y) {
        // Half-open test: a point on the right or bottom edge counts as outside.
        return x >= left && x < right && y >= top && y < bottom;
    }

    /** A modal transform is live. */
    public boolean busy() {
        // A drag-started grab has modal false, so it is not busy even though op is GRAB.
        return modal && (op == Op.GRAB || op == Op.ROTATE || op == Op.SCALE);
    }

    /** A non-modal gesture is live (including a press not yet turned into a drag). */
    public boolean dragging() {
        // For example, a handle drag in GRAB with modal false counts as dragging, and so does
        // PRESS before it moves.
        return op != Op.NONE && !busy();
    }

    /** Forget selections and gestures. */
    public void reset() {
        op = Op.NONE;
        modal = false;
        verts.clear();
        faces.clear();
    }

    public void setMode(Mode next) {
        // Cancelling first reverts a live transform to its snapshot before the mode changes what
        // the selection means.
        if (busy())
            cancel();
        mode = next;
        verts.clear();
        faces.clear();
        host.refresh();
    }

    public void cycleMode() {
        // Steps the ordinal modulo 3: PART to VERTEX to FACE to PART.
        setMode(Mode.values()[(mode.ordinal() + 1) % Mode.values().length]);
        host.status("Mode: " + modeName());
    }

    public void toggleGrid() {
        grid = !grid;
    }

    public void toggleXray() {
        xray = !xray;
    }

    public void cycleSnap() {
        // Steps 2 (half) to 3 (one) to 0 (off) to 1 (quarter) and round again.
        snap = (snap + 1) % SNAPS.length;
        host.status(snap == 0 ? "Snapping off" : "Snapping to " + SNAP_NAMES[snap] + " px (rotate 15\u00b0, scale 0.1)");
    }

    public void cycleView() {
        // Only yaw and pitch change with the view; target and zoom are kept.
        setView((view + 1) % VIEWS.length);
    }

    private void setView(int index) {
        view = index;
        yaw = VIEWS[index][0];
        pitch = VIEWS[index][1];
        host.status(VIEW_NAMES[index] + " view");
    }

    private static String modeName() {
        return switch (mode) {
            case PART -> "Part";
            case VERTEX -> "Vertex";
            case FACE -> "Face";
        };
    }

    // --- Helpers ---

    /** The part selected in the panel; switching parts clears the vertex and face selection. */
    private DevElement part() {
        String id = host.selectedId();
        // Objects.equals also handles a null id, so deselecting in the panel clears the vertex and
        // face selection too.
        if (!Objects.equals(id, partId)) {
            partId = id;
            verts.clear();
            faces.clear();
        }
        // The result may be null when nothing is selected; callers here check for that.
        return ItemStudio.get(id);
    }

    /** The element's mesh, minus stale selection indices. */
    private ItemMesh sanitized(DevElement element) {
        ItemMesh mesh = ItemStudio.mesh(element);
        // Indices past the end are dropped. For example, after a delete leaves 8 vertices, a
        // selected index 9 is removed, so projected arrays are never indexed out of range.
        verts.removeIf(v -> v >= mesh.verts.size());
        faces.removeIf(f -> f >= mesh.faces.size());
        return mesh;
    }

    /** The vertex indices the next move/rotate/scale affects: the vert selection in vertex mode,
     *  all corners of selected faces in face mode, empty for whole-part transforms. */
    private Set<Integer> affected(ItemMesh mesh) {
        // Each call returns a new set, so callers may keep or change it without touching verts or
        // faces.
        return switch (mode) {
            case VERTEX -> new LinkedHashSet<>(verts);
            case FACE -> mesh.faceVerts(faces);
            default -> new LinkedHashSet<>();
        };
    }

    // --- Viewport camera ---

    private static Vec3 eye() {
        // Unit vector from the target toward the viewer. Yaw 0 and pitch 0 give (0, 0, 1), the
        // viewer on +Z, and pitch 90 would give (0, 1, 0), straight above.
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new Vec3(Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    private static Vec3 rightVec() {
        double y = Math.toRadians(yaw);
        // Horizontal and perpendicular to the eye's horizontal part: yaw 0 gives (1, 0, 0), yaw 90
        // gives (0, 0, -1).
        return new Vec3(Math.cos(y), 0, -Math.sin(y));
    }

    private static Vec3 upVec() {
        // Eye and right are perpendicular unit vectors, so the cross product is already unit
        // length and normalize only absorbs rounding. At yaw 0 and pitch 0 it gives (0, 1, 0).
        return eye().cross(rightVec()).normalize();
    }

    private double cx() { return (left + right) * 0.5; }

    private double cy() { return (top + bottom) * 0.5; }

    /** Projects a world point to {screenX, screenY, depth}; larger depth is closer to the viewer. */
    private double[] project(Vec3 p, Vec3 r, Vec3 u, Vec3 f) {
        Vec3 d = p.subtract(target);
        // Screen y subtracts because GUI y grows downward. With target (8, 8, 8), zoom 12 and the
        // front view, the point (9, 8, 8) lands 12 pixels right of the viewport centre at depth 0.
        return new double[] {cx() + zoom * r.dot(d), cy() - zoom * u.dot(d), f.dot(d)};
    }

    private double[] project(Vec3 p) {
        // Recomputes the basis on every call; loops use the four-argument form with a basis built
        // once.
        return project(p, rightVec(), upVec(), eye());
    }

    /**
     * The view transform as one matrix, mapping the renderer's geometry to viewport pixels,
     * premultiplied by the given GUI pose.
     */
    private Matrix4f view(Matrix4f pose) {
        Vec3 r = rightVec(), u = upVec(), f = eye();
        float k = (float) (zoom * 16); // one geometry unit is 16 px
        Vec3 c = target.scale(0.0625); // the target is stored in px
        // JOML's constructor takes columns, so outputs are x = k r·(p − c) + cx, y = −k u·(p − c)
        // + cy and z = k f·(p − c). This is project with p in geometry units, which keeps the
        // rendered parts aligned with the hit tests.
        Matrix4f m = new Matrix4f(
                (float) r.x * k, (float) -u.x * k, (float) f.x * k, 0,
                (float) r.y * k, (float) -u.y * k, (float) f.y * k, 0,
                (float) r.z * k, (float) -u.z * k, (float) f.z * k, 0,
                (float) (cx() - k * r.dot(c)),
                (float) (cy() + k * u.dot(c)),
                (float) (-k * f.dot(c)), 1);
        // pose × m, so vertices pass through the view first and then through the GUI pose.
        return new Matrix4f(pose).mul(m);
    }

    // --- Render ---

    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // The background must reach the buffer (flush) before the depth clear, or the scene could
        // be occluded by depth left from earlier GUI drawing.
        graphics.fill(left, top, right, bottom, 0xF0070A11);
        graphics.enableScissor(left, top, right, bottom);
        graphics.flush();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // The grid and the parts go through the VFX renderer with the view transform.
        VFXHelper.Layers scene = new VFXHelper.Layers();
        if (grid)
            grid(scene.haze);
        ItemStudio.draw(scene, null, xray);
        // Grid and parts share one emit, so they depth-test against each other.
        scene.emit(graphics.bufferSource(), view(graphics.pose().last().pose()));
        graphics.flush();
        // Clearing depth again lets the flat overlays draw over the parts instead of being hidden
        // by them.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        overlay(graphics);
        graphics.flush();
        labels(graphics, font);
        graphics.disableScissor();
    }

    /** Floor grid over the unit box, the box outline and short axis lines at the origin. */
    private void grid(VFXHelper.GeometryList geo) {
        Vec3 f = eye();
        double w = 1.0 / (zoom * 16); // a ~1px hairline at any zoom
        // Seventeen lines per direction at 1/16 spacing, one per model pixel across the unit
        // square on the floor.
        for (int i = 0; i <= 16; i++) {
            double v = i / 16.0;
            // i = 0, 8 and 16 get the strongest colour, other multiples of 4 a medium one, and the
            // rest are faint.
            int col = i % 8 == 0 ? 0x80A8C0E0 : i % 4 == 0 ? 0x48A8C0E0 : 0x22A8C0E0;
            line3(geo, new Vec3(v, 0, 0), new Vec3(v, 0, 1), w, f, col);
            line3(geo, new Vec3(0, 0, v), new Vec3(1, 0, v), w, f, col);
        }
        int box = 0x30FFFFFF;
        for (int i = 0; i < 4; i++) {
            // Bits of i pick a corner pair in {0, 1}². Each pass draws one vertical edge, one edge
            // along X and one along Z, so four passes cover the cube's 12 edges.
            double x = (i & 1) == 0 ? 0 : 1, z = (i & 2) == 0 ? 0 : 1;
            line3(geo, new Vec3(x, 0, z), new Vec3(x, 1, z), w, f, box);
            line3(geo, new Vec3(0, x, z), new Vec3(1, x, z), w, f, box);
            line3(geo, new Vec3(x, z, 0), new Vec3(x, z, 1), w, f, box);
        }
        // Axis stubs 0.25 geometry units (4 model pixels) long and twice the hairline width.
        line3(geo, Vec3.ZERO, new Vec3(0.25, 0, 0), w * 2, f, AXIS_X);
        line3(geo, Vec3.ZERO, new Vec3(0, 0.25, 0), w * 2, f, AXIS_Y);
        line3(geo, Vec3.ZERO, new Vec3(0, 0, 0.25), w * 2, f, AXIS_Z);
    }

    /** One line as a camera-facing ribbon of width w. */
    private static void line3(VFXHelper.GeometryList geo, Vec3 a, Vec3 b, double w, Vec3 f, int argb) {
        // Crossing with the view direction makes the ribbon face the camera. The corners run
        // a+side, b+side, b−side, a−side around the quad.
        Vec3 side = b.subtract(a).cross(f);
        // A segment parallel to the view direction gives a zero cross product; it would be a point
        // on screen, so nothing is drawn.
        if (side.lengthSqr() < 1e-12)
            return;
        side = side.normalize().scale(w * 0.5);
        VFXHelper.Shapes.drawQuad(geo, null,
                a.add(side), b.add(side), b.subtract(side), a.subtract(side),
                argb, argb, argb, argb);
    }

    /** Mode overlays on top of the cleared depth: wires, selection dots, gizmo, box. */
    private void overlay(GuiGraphics graphics) {
        DevElement element = part();
        // Dots are collected and drawn last, so they sit above the edges, the gizmo and the box.
        List<int[]> dots = new ArrayList<>(); // {x, y, size, color}
        if (element != null && element.visible) {
            ItemMesh mesh = sanitized(element);
            Vec3 r = rightVec(), u = upVec(), f = eye();
            List<Vec3[]> copies = ItemStudio.copies(element, mesh);
            for (int c = copies.size() - 1; c >= 0; c--) { // the main copy last, on top
                Vec3[] world = copies.get(c);
                double[][] s = new double[world.length][];
                for (int i = 0; i < world.length; i++)
                    s[i] = project(world[i], r, u, f);
                boolean main = c == 0;
                // Only the main copy (index 0) shows selected face fills, dots and hover; other
                // copies get edges only.
                if (main && mode == Mode.FACE)
                    for (int fi : faces)
                        fillPolygon(graphics, mesh.faces.get(fi), s, 0x55FFE45A);
                // Part mode uses yellow edges and the mesh modes pale ones, with copies drawn at
                // lower alpha than the main copy.
                int edge = mode == Mode.PART ? (main ? 0x90FFE45A : 0x50FFE45A) : (main ? 0x90E8F2FF : 0x30E8F2FF);
                Set<Long> drawn = new HashSet<>();
                for (int[] face : mesh.faces)
                    for (int k = 0; k < face.length; k++) { // each edge once
                        int a = face[k], b = face[(k + 1) % face.length];
                        // The key puts the smaller index in the high 32 bits, so edge 3-7 and edge
                        // 7-3 of two neighbouring faces both map to (3 << 32) | 7 and draw once.
                        if (drawn.add(((long) Math.min(a, b) << 32) | Math.max(a, b)))
                            line2(graphics, s[a][0], s[a][1], s[b][0], s[b][1], 1f, edge);
                    }
                if (main) {
                    if (mode == Mode.VERTEX) {
                        // Hover highlighting is only computed when no gesture is live.
                        int hover = op == Op.NONE ? nearest(s, mouseX, mouseY) : -1;
                        for (int i = 0; i < s.length; i++) {
                            boolean on = verts.contains(i);
                            dots.add(new int[] {(int) Math.round(s[i][0]), (int) Math.round(s[i][1]),
                                    on ? 2 : 1, on ? 0xFFFFE45A : (i == hover ? 0xFF6CFFF0 : 0xFFE8F2FF)});
                        }
                    } else if (mode == Mode.FACE) {
                        // Face dots sit at the average of the projected corners, the same point
                        // boxSelect tests.
                        for (int fi = 0; fi < mesh.faces.size(); fi++) {
                            int[] face = mesh.faces.get(fi);
                            double x = 0, y = 0;
                            for (int v : face) {
                                x += s[v][0];
                                y += s[v][1];
                            }
                            boolean on = faces.contains(fi);
                            dots.add(new int[] {(int) Math.round(x / face.length), (int) Math.round(y / face.length),
                                    on ? 2 : 1, on ? 0xFFFFE45A : 0xC0E8F2FF});
                        }
                    }
                }
            }
            // Idle or pressing shows the gizmo. During a transform with a locked axis a guide line
            // runs through the pivot instead.
            if (op == Op.NONE || op == Op.PRESS)
                gizmo(graphics, element, mesh);
            else if (axis != null && (op == Op.GRAB || op == Op.ROTATE || op == Op.SCALE)) {
                double[] p = project(pivot, r, u, f);
                double sx = r.dot(axis), sy = -u.dot(axis);
                double len = Math.max(0.001, Math.sqrt(sx * sx + sy * sy));
                // Dividing by the projected length makes the line reach about 2000 pixels on
                // screen either way, however foreshortened the axis is. The 0.001 floor avoids
                // dividing by zero for an axis pointing at the viewer.
                double reach = 2000.0 / len;
                line2(graphics, p[0] - sx * reach, p[1] - sy * reach, p[0] + sx * reach, p[1] + sy * reach, 1f, axisColor(axis) & 0xA0FFFFFF);
            }
        }

        // The box spans the press point and the current cursor in whichever direction the user
        // dragged.
        if (op == Op.BOX) {
            int x0 = (int) Math.min(startX, mouseX), y0 = (int) Math.min(startY, mouseY);
            int x1 = (int) Math.max(startX, mouseX), y1 = (int) Math.max(startY, mouseY);
            fill2(graphics, x0, y0, x1, y1, 0x206CFFF0);
            line2(graphics, x0, y0, x1, y0, 1f, 0xC06CFFF0);
            line2(graphics, x1, y0, x1, y1, 1f, 0xC06CFFF0);
            line2(graphics, x1, y1, x0, y1, 1f, 0xC06CFFF0);
            line2(graphics, x0, y1, x0, y0, 1f, 0xC06CFFF0);
        }

        // UIBuilder.dot takes centre, size and colour; selected dots use size 2, others 1.
        for (int[] dot : dots)
            UIBuilder.dot(graphics, dot[0], dot[1], dot[2], dot[3]);
    }

    /** The translation gizmo: three axis handles out of the pivot. */
    private void gizmo(GuiGraphics graphics, DevElement element, ItemMesh mesh) {
        Vec3 at = pivotOf(element, mesh);
        // Null in Vertex or Face mode with nothing selected, so no gizmo is drawn.
        if (at == null)
            return;
        double[] p = project(at);
        Vec3 r = rightVec(), u = upVec();
        for (Vec3 a : new Vec3[] {X, Y, Z}) {
            double sx = r.dot(a), sy = -u.dot(a);
            // 0.04 is a projected length of 0.2. handleAt uses the same test, so a hidden handle
            // can never be clicked.
            if (sx * sx + sy * sy < 0.04)
                continue; // axis points at the viewer
            double ex = p[0] + sx * HANDLE, ey = p[1] + sy * HANDLE;
            int col = axisColor(a);
            line2(graphics, p[0], p[1], ex, ey, 2f, col);
            fill2(graphics, ex - 3, ey - 3, ex + 3, ey + 3, col);
        }
        fill2(graphics, p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, 0xFFFFFFFF);
    }

    /** Which axis handle (if any) the point grabs, by screen distance to the handle tip. */
    private Vec3 handleAt(double mx, double my) {
        DevElement element = part();
        if (element == null)
            return null;
        Vec3 at = pivotOf(element, sanitized(element));
        if (at == null)
            return null;
        double[] p = project(at);
        Vec3 r = rightVec(), u = upVec();
        for (Vec3 a : new Vec3[] {X, Y, Z}) {
            double sx = r.dot(a), sy = -u.dot(a);
            if (sx * sx + sy * sy < 0.04)
                continue;
            // The hit area is ±5 pixels around the tip, a little larger than the ±3 square gizmo
            // draws.
            if (Math.abs(mx - (p[0] + sx * HANDLE)) <= 5 && Math.abs(my - (p[1] + sy * HANDLE)) <= 5)
                return a;
        }
        return null;
    }

    /** World pivot for the gizmo and for screen-space rotate/scale: the part's anchor, or the
     *  centroid of the selected verts/face corners. */
    private Vec3 pivotOf(DevElement element, ItemMesh mesh) {
        // Part mode returns the anchor even when it is off screen; the mesh modes need a
        // selection.
        if (mode == Mode.PART)
            return element.anchor;
        Set<Integer> idx = affected(mesh);
        if (idx.isEmpty())
            return null;
        Vec3[] world = ItemStudio.world(element, mesh);
        Vec3 sum = Vec3.ZERO;
        for (int i : idx)
            sum = sum.add(world[i]);
        // For selected vertices at (0, 0, 0) and (2, 4, 6) the pivot is (1, 2, 3).
        return sum.scale(1.0 / idx.size());
    }

    private static int axisColor(Vec3 a) {
        // The dominant component above 0.9 picks the colour; an off-axis extrusion normal such as
        // (0.6, 0.8, 0) falls through to yellow.
        if (Math.abs(a.x) > 0.9)
            return AXIS_X;
        if (Math.abs(a.y) > 0.9)
            return AXIS_Y;
        return Math.abs(a.z) > 0.9 ? AXIS_Z : 0xFFFFE45A;
    }

    private void labels(GuiGraphics graphics, Font font) {
        int x = left + 4;
        String head = modeName() + " mode  \u00b7  " + VIEW_NAMES[view]
                + "  \u00b7  snap " + SNAP_NAMES[snap] + (xray ? "  \u00b7  x-ray" : "");
        graphics.drawString(font, head, x, top + 4, 0xFF9FB4CC);
        // ELEMENTS is checked directly here, so the hint shows whenever no part exists at all.
        if (ItemStudio.ELEMENTS.isEmpty())
            graphics.drawCenteredString(font, "Add a shape from the list on the left", (int) cx(), (int) cy(), 0xFF9FB4CC);
        String help;
        // Checking op as well as busy() shows the readout for drag-started transforms, which are
        // not modal.
        if (busy() || op == Op.GRAB || op == Op.ROTATE || op == Op.SCALE) {
            help = readout + (axis != null ? "  [" + axisName + "]" : "")
                    + "  \u00b7  X/Y/Z lock axis, click/Enter apply, right-click/Esc cancel";
        } else {
            help = switch (mode) {
                case PART -> "Click a part \u00b7 drag to move \u00b7 G/R/S move/rotate/scale \u00b7 right-drag orbit \u00b7 shift+right pan \u00b7 wheel zoom \u00b7 Tab mode";
                case VERTEX -> "Click/shift-click/box-drag verts \u00b7 G/R/S \u00b7 F fill \u00b7 M merge \u00b7 W subdivide \u00b7 Del delete \u00b7 A all \u00b7 arrows nudge";
                case FACE -> "Click/shift-click/box-drag faces \u00b7 E extrude \u00b7 W subdivide \u00b7 N flip \u00b7 G/R/S \u00b7 Del delete \u00b7 A all";
            };
        }
        // The help text is cut to the viewport width less an 8-pixel margin.
        graphics.drawString(font, font.plainSubstrByWidth(help, right - left - 8), x, bottom - 11, 0xFF9FB4CC);
    }

    // --- Mouse ---

    public boolean mouseClicked(double mx, double my, int button) {
        mouseX = mx;
        mouseY = my;
        // During a modal transform a click anywhere, even outside the viewport, is consumed: left
        // confirms and any other button cancels.
        if (busy()) {
            if (button == 0)
                confirm();
            else
                cancel();
            return true;
        }
        // Clicks outside the viewport are left for the rest of the screen.
        if (!contains(mx, my))
            return false;
        startX = mx;
        startY = my;
        if (button == 1) {
            // Right button orbits, or pans with shift; the middle button always pans.
            op = Screen.hasShiftDown() ? Op.PAN : Op.ORBIT;
            return true;
        }
        if (button == 2) {
            op = Op.PAN;
            return true;
        }
        // Only left clicks reach selection and gizmo handling below.
        if (button != 0)
            return false;

        // The gizmo handles take the click first: dragging one moves along its axis.
        Vec3 handle = handleAt(mx, my);
        if (handle != null) {
            // The axis is set after begin because prepare resets it to null. If begin fails, op is
            // NONE and the click is still consumed.
            if (begin(Op.GRAB, false, mx, my)) {
                axis = handle;
                axisName = handle == X ? "X" : handle == Y ? "Y" : "Z";
            }
            return true;
        }

        DevElement element = part();
        boolean shift = Screen.hasShiftDown();
        switch (mode) {
            case PART -> {
                // A part under the cursor is selected at once. PRESS defers the choice between
                // grab and orbit until the mouse moves, and pressHit false makes the release
                // deselect.
                String id = pickPart(mx, my);
                pressHit = id != null;
                if (id != null && !id.equals(host.selectedId()))
                    host.select(id);
                op = Op.PRESS;
            }
            case VERTEX -> {
                int v = element == null ? -1 : pickVertex(element, mx, my);
                if (v >= 0) {
                    // Shift toggles the vertex. A plain click on an already selected vertex keeps
                    // the whole selection, so dragging it moves the group.
                    if (shift) {
                        if (!verts.remove(v))
                            verts.add(v);
                    } else if (!verts.contains(v)) {
                        verts.clear();
                        verts.add(v);
                    }
                    // A shift-click that removed the vertex leaves pressHit false, so a following
                    // drag becomes a box select rather than a grab.
                    pressHit = verts.contains(v);
                    op = Op.PRESS;
                } else {
                    // Missing every vertex starts a box; with shift the existing selection is kept
                    // and the box adds to it.
                    if (!shift)
                        verts.clear();
                    op = Op.BOX;
                }
                host.refresh();
            }
            case FACE -> {
                int f = element == null ? -1 : pickFace(element, mx, my);
                if (f >= 0) {
                    if (shift) {
                        if (!faces.remove(f))
                            faces.add(f);
                    } else if (!faces.contains(f)) {
                        faces.clear();
                        faces.add(f);
                    }
                    pressHit = faces.contains(f);
                    op = Op.PRESS;
                } else {
                    if (!shift)
                        faces.clear();
                    op = Op.BOX;
                }
                host.refresh();
            }
        }
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mouseX = mx;
        mouseY = my;
        switch (op) {
            case ORBIT -> {
                // Half a degree per pixel; pitch stops at ±89.9.
                yaw -= dx * 0.5;
                pitch = Mth.clamp(pitch + dy * 0.5, -89.9, 89.9);
            }
            // Pixels are divided by zoom to get model pixels. The target moves opposite to the
            // cursor, so the scene follows the mouse.
            case PAN -> target = target.subtract(rightVec().scale(dx / zoom)).add(upVec().scale(dy / zoom));
            case PRESS -> {
                // The press becomes a drag once the Manhattan distance from the press point
                // exceeds 3 pixels.
                if (Math.abs(mx - startX) + Math.abs(my - startY) > 3) {
                    if (pressHit) {
                        // The grab starts from the press point, so the first update already
                        // includes the distance moved so far.
                        if (begin(Op.GRAB, false, startX, startY))
                            update(mx, my);
                    } else
                        op = mode == Mode.PART ? Op.ORBIT : Op.BOX;
                }
            }
            case GRAB, ROTATE, SCALE -> update(mx, my);
        }
        // Reports whether a gesture is still live, for example false after begin fails and sets op
        // to NONE.
        return op != Op.NONE;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        mouseX = mx;
        mouseY = my;
        switch (op) {
            // Camera gestures end on release with nothing to commit.
            case ORBIT, PAN -> op = Op.NONE;
            case BOX -> {
                boxSelect();
                op = Op.NONE;
                host.refresh();
            }
            case PRESS -> {
                op = Op.NONE;
                if (!pressHit && mode == Mode.PART && host.selectedId() != null)
                    host.select(null); // a click on empty space deselects
            }
            case GRAB, ROTATE, SCALE -> {
                if (!modal)
                    confirm(); // drag mode commits on release; modal transforms wait for a click
            }
        }
        return true;
    }

    public void mouseMoved(double mx, double my) {
        mouseX = mx;
        mouseY = my;
        if (busy())
            update(mx, my);
    }

    public boolean scroll(double mx, double my, double amount) {
        // A zero scroll is not consumed.
        if (amount == 0)
            return false;
        double before = zoom;
        // Each event multiplies or divides by 1.15 whatever the size of amount, then clamps to
        // 1..120.
        zoom = Mth.clamp(zoom * (amount > 0 ? 1.15 : 1 / 1.15), 1, 120);
        // Keep the world point under the cursor fixed: zoom toward the mouse.
        Vec3 shift = rightVec().scale(mx - cx()).add(upVec().scale(-(my - cy())));
        // The cursor's world point is target + shift/zoom; equating it before and after gives this
        // update. For example, zoom 12 to 13.8 with the cursor 138 pixels right moves the target
        // 11.5 − 10 = 1.5 model pixels right.
        target = target.add(shift.scale(1.0 / before - 1.0 / zoom));
        return true;
    }

    // --- Keyboard ---

    public boolean keyPressed(int keyCode) {
        // While a modal transform is live every key is consumed, including ones with no action
        // here.
        if (busy()) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> confirm();
                case GLFW.GLFW_KEY_X -> lock(X, "X");
                case GLFW.GLFW_KEY_Y -> lock(Y, "Y");
                case GLFW.GLFW_KEY_Z -> lock(Z, "Z");
                case GLFW.GLFW_KEY_ESCAPE -> cancel();
            }
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_TAB -> cycleMode();
            case GLFW.GLFW_KEY_G -> start(Op.GRAB);
            case GLFW.GLFW_KEY_R -> start(Op.ROTATE);
            case GLFW.GLFW_KEY_S -> start(Op.SCALE);
            case GLFW.GLFW_KEY_E -> extrude();
            case GLFW.GLFW_KEY_F -> fill();
            case GLFW.GLFW_KEY_W -> subdivide();
            case GLFW.GLFW_KEY_M -> merge();
            case GLFW.GLFW_KEY_N -> flip();
            case GLFW.GLFW_KEY_A -> selectAll();
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                // Returns false in Part mode, leaving Delete and Backspace unhandled by the
                // editor.
                if (mode == Mode.PART)
                    return false;
                delete();
            }
            case GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_KP_DECIMAL -> frame();
            // Each screen direction is snapped to its dominant world axis inside nudge.
            case GLFW.GLFW_KEY_LEFT -> nudge(rightVec().scale(-1));
            case GLFW.GLFW_KEY_RIGHT -> nudge(rightVec());
            case GLFW.GLFW_KEY_UP -> nudge(upVec());
            case GLFW.GLFW_KEY_DOWN -> nudge(upVec().scale(-1));
            case GLFW.GLFW_KEY_PAGE_UP -> nudge(eye());
            case GLFW.GLFW_KEY_PAGE_DOWN -> nudge(eye().scale(-1));
            // Numpad 1, 3, 7 and 5 pick front, side, top and iso.
            case GLFW.GLFW_KEY_KP_1 -> setView(0);
            case GLFW.GLFW_KEY_KP_3 -> setView(1);
            case GLFW.GLFW_KEY_KP_7 -> setView(2);
            case GLFW.GLFW_KEY_KP_5 -> setView(3);
            default -> { return false; }
        }
        return true;
    }

    private void lock(Vec3 next, String name) {
        // Compared by identity: pressing the locked axis's key again unlocks it. After an extrude,
        // pressing X replaces the normal with X.
        if (axis == next) {
            axis = null;
            axisName = "";
        } else {
            axis = next;
            axisName = name;
        }
        // Re-evaluating at the current cursor makes the lock take effect without moving the mouse.
        update(mouseX, mouseY);
    }

    // --- Transforms ---

    private void start(Op kind) {
        // Key and toolbar transforms are modal and measure from wherever the cursor is now.
        begin(kind, true, mouseX, mouseY);
    }

    /** Toolbar entry: starts a modal grab (click or Enter to accept). */
    public void move() { start(Op.GRAB); }

    public void rotate() { start(Op.ROTATE); }

    public void scale() { start(Op.SCALE); }

    private boolean begin(Op kind, boolean modalOp, double fromX, double fromY) {
        DevElement element = part();
        // Without a part the gesture ends with a status hint and returns false, so callers skip
        // axis setup.
        if (element == null) {
            host.status("Select a part first");
            op = Op.NONE;
            return false;
        }
        // In Vertex or Face mode an empty affected set has nothing to transform.
        if (mode != Mode.PART && affected(sanitized(element)).isEmpty()) {
            host.status(mode == Mode.VERTEX ? "Select some vertices first" : "Select some faces first");
            op = Op.NONE;
            return false;
        }
        host.remember(null); // one undo point per transform
        // The copy is taken before any change, so cancel can put the element back exactly.
        prepare(element.copy(), kind, modalOp, fromX, fromY);
        return true;
    }

    private void prepare(DevElement before, Op kind, boolean modalOp, double fromX, double fromY) {
        // Also called by extrude with a snapshot from before the extrusion, so cancelling that
        // grab undoes the extrusion too.
        restore = before;
        op = kind;
        modal = modalOp;
        axis = null;
        axisName = "";
        startX = fromX;
        startY = fromY;
        readout = "";
        DevElement element = part();
        // Part transforms edit the anchor and values directly, so no working mesh is built.
        if (mode == Mode.PART) {
            pivot = element.anchor;
            working = null;
            return;
        }
        element = ItemStudio.toMesh(element); // edits always work on a self-contained mesh
        working = ItemStudio.mesh(element).copy();
        // Indices come from the working copy after toMesh, in affected's order, so moving and
        // origin stay index-aligned.
        moving = new ArrayList<>(affected(working));
        Vec3[] world = ItemStudio.world(element, working);
        origin = new ArrayList<>();
        Vec3 sum = Vec3.ZERO;
        for (int i : moving) {
            origin.add(world[i]);
            sum = sum.add(world[i]);
        }
        // The pivot is the centroid of the moving vertices; begin only reaches here with a
        // non-empty selection, and the anchor is the fallback.
        pivot = moving.isEmpty() ? element.anchor : sum.scale(1.0 / moving.size());
    }

    /** Recompute the live transform from the cursor and write it to the edit target. */
    private void update(double mx, double my) {
        DevElement element = part();
        // If the part disappeared or no snapshot exists, the gesture is dropped without writing
        // anything.
        if (element == null || restore == null) {
            op = Op.NONE;
            modal = false;
            return;
        }
        double step = SNAPS[snap];
        switch (op) {
            case GRAB -> {
                // Measured from the start point on every call, so the anchor is restore.anchor
                // plus d rather than an accumulated sum.
                Vec3 d = dragDelta(mx - startX, my - startY);
                readout = String.format(Locale.ROOT, "Move  %s, %s, %s px",
                        DevParams.trim(d.x), DevParams.trim(d.y), DevParams.trim(d.z));
                // Part mode moves only the anchor; mesh modes move each affected vertex from its
                // origin.
                if (mode == Mode.PART)
                    element.anchor = restore.anchor.add(d);
                else
                    apply(element, i -> origin.get(i).add(d));
            }
            case ROTATE -> {
                double[] p = project(pivot);
                Vec3 f = eye();
                // Without a lock the rotation turns around the view direction, in the screen
                // plane.
                Vec3 ax = axis != null ? axis : f;
                double facing = ax.dot(f);
                double theta;
                // 0.15 means the axis is nearly edge-on, where the angle around the projected
                // pivot is unreliable, so each pixel of horizontal drag gives one degree.
                if (Math.abs(facing) < 0.15) {
                    theta = Math.toRadians(mx - startX); // edge-on: horizontal drag twirls
                } else {
                    // Angle swept around the projected pivot. With the start 50 pixels right of it
                    // and the cursor 50 pixels above it, angle is −90°, and for an axis facing the
                    // viewer theta becomes +90°.
                    double angle = Math.atan2(my - p[1], mx - p[0]) - Math.atan2(startY - p[1], startX - p[0]);
                    theta = facing < 0 ? angle : -angle; // feels as if the ring is glued to the cursor
                }
                // Any nonzero snap rounds to 15 degrees: 37° is 2.47 steps, rounded to 2, giving
                // 30°.
                if (step > 0)
                    theta = Math.toRadians(Math.round(Math.toDegrees(theta) / 15) * 15);
                readout = "Rotate  " + DevParams.trim(Math.toDegrees(theta)) + "\u00b0";
                Quaterniond q = new Quaterniond().rotationAxis(theta, ax.x, ax.y, ax.z);
                if (mode == Mode.PART) {
                    // The new turn q is applied after the snapshot's rotation, and the result is
                    // written back as XYZ Euler angles in degrees.
                    Quaterniond total = new Quaterniond(q).mul(ItemStudio.rotation(restore));
                    Vector3d euler = total.getEulerAnglesXYZ(new Vector3d());
                    element.values.put("rx", DevParams.trim(Math.toDegrees(euler.x)));
                    element.values.put("ry", DevParams.trim(Math.toDegrees(euler.y)));
                    element.values.put("rz", DevParams.trim(Math.toDegrees(euler.z)));
                } else
                    apply(element, i -> {
                        // Each vertex turns around the pivot from its starting position, so
                        // repeated updates never compound.
                        Vec3 offset = origin.get(i).subtract(pivot);
                        Vector3d v = q.transform(new Vector3d(offset.x, offset.y, offset.z));
                        return pivot.add(v.x, v.y, v.z);
                    });
            }
            case SCALE -> {
                double[] p = project(pivot);
                // Distance from the projected pivot to the start cursor, floored at 8 pixels so a
                // start near the pivot does not give huge factors.
                double startDistance = Math.max(8, Math.hypot(startX - p[0], startY - p[1]));
                // Current distance over start distance: starting 40 pixels away and now 60 gives
                // 1.5. Snapping rounds to tenths, so 1.53 becomes 1.5.
                double factor = Math.hypot(mx - p[0], my - p[1]) / startDistance;
                if (step > 0)
                    factor = Math.round(factor * 10) / 10.0;
                double k = factor;
                readout = "Scale  x" + DevParams.trim(k);
                if (mode == Mode.PART) {
                    // Part mode scales the snapshot's size, so the factor is always relative to
                    // the size at the start.
                    Vec3 s0 = ItemStudio.size(restore);
                    Vec3 s = s0.scale(k);
                    if (axis != null) {
                        // A locked world axis is mapped to whichever of the part's own size axes
                        // it lines up with best, and only that component is scaled.
                        int local = localAxis(restore, axis);
                        s = new Vec3(local == 0 ? s0.x * k : s0.x, local == 1 ? s0.y * k : s0.y, local == 2 ? s0.z * k : s0.z);
                    }
                    element.values.put("sx", DevParams.trim(s.x));
                    element.values.put("sy", DevParams.trim(s.y));
                    element.values.put("sz", DevParams.trim(s.z));
                } else
                    apply(element, i -> {
                        Vec3 offset = origin.get(i).subtract(pivot);
                        // Without a lock every offset from the pivot scales uniformly.
                        if (axis == null)
                            return pivot.add(offset.scale(k));
                        return origin.get(i).add(axis.scale(offset.dot(axis) * (k - 1))); // constrained scale stretches
                    });
            }
            default -> {
            }
        }
    }

    /** Convert a world target for each affected vertex to element space and store the edit. */
    private void apply(DevElement element, IntFunction<Vec3> position) {
        // Null in Part mode, where update never calls this.
        if (working == null)
            return;
        Quaterniond rotation = ItemStudio.rotation(element);
        Vec3 size = ItemStudio.size(element);
        // position receives j, the position in moving and origin, not the mesh index. Every call
        // overwrites the same vertices from origin-based targets, so nothing drifts.
        for (int j = 0; j < moving.size(); j++)
            working.verts.set(moving.get(j), ItemStudio.toLocal(position.apply(j), element.anchor, rotation, size));
        // The working mesh is stored on every update, so the viewport shows the live result.
        ItemStudio.store(element, working);
    }

    /** Screen drag (pixels, y-down) to a world-space translation — axis-locked or on the view plane. */
    private Vec3 dragDelta(double dx, double dy) {
        double step = SNAPS[snap];
        Vec3 r = rightVec(), u = upVec();
        if (axis != null) {
            // Screen direction of one model pixel along the axis, with y flipped for the GUI.
            double sx = r.dot(axis), sy = -u.dot(axis);
            double len2 = sx * sx + sy * sy;
            // Projects the drag onto that direction. Axis X in front view at zoom 12 gives s = (1,
            // 0), so 24 pixels right is 2 model pixels. Below 0.02 the axis points at the viewer
            // and upward drag moves along it instead.
            double t = len2 < 0.02 ? -dy / zoom : (dx * sx + dy * sy) / (zoom * len2);
            // With step 0.5, a distance of 1.3 becomes 1.5.
            if (step > 0)
                t = Math.round(t / step) * step;
            return axis.scale(t);
        }
        // Free moves lie in the view plane; screen-down becomes negative up.
        Vec3 d = r.scale(dx / zoom).add(u.scale(-dy / zoom));
        // Each world component snaps on its own, so a diagonal view move can land on grid points
        // along all three axes.
        if (step > 0)
            d = new Vec3(Math.round(d.x / step) * step, Math.round(d.y / step) * step,
                    Math.round(d.z / step) * step);
        return d;
    }

    /** Which of the part's own scale axes a world axis rides on (rotation-aware), for axis-locked scale. */
    private static int localAxis(DevElement element, Vec3 worldAxis) {
        Quaterniond rotation = ItemStudio.rotation(element);
        int best = 0;
        double bestDot = -1;
        for (int k = 0; k < 3; k++) {
            // Each unit basis vector is rotated by the part's rotation and scored by its absolute
            // dot with the world axis.
            Vector3d v = rotation.transform(new Vector3d(k == 0 ? 1 : 0, k == 1 ? 1 : 0, k == 2 ? 1 : 0));
            double dot = Math.abs(v.x * worldAxis.x + v.y * worldAxis.y + v.z * worldAxis.z);
            // Strictly greater, so a tie keeps the lower index.
            if (dot > bestDot) {
                bestDot = dot;
                best = k;
            }
        }
        return best;
    }

    /** Accept the live transform. */
    private void confirm() {
        // The element already holds the last update's result, so confirming only clears the
        // gesture and refreshes.
        op = Op.NONE;
        modal = false;
        restore = null;
        working = null;
        host.refresh();
    }

    private void cancel() {
        // Replaces the element with the pre-transform snapshot; without a snapshot only the
        // gesture state is cleared.
        if (restore != null)
            ItemStudio.set(restore.copy());
        op = Op.NONE;
        modal = false;
        restore = null;
        working = null;
        host.status("Cancelled");
        host.refresh();
    }

    // --- Discrete edits ---

    /** Arrow keys nudge the part or selection one snap step along the world axis nearest the screen direction. */
    private void nudge(Vec3 screenDir) {
        DevElement element = part();
        if (element == null)
            return;
        // The direction is snapped first, so for example (0.6, 0, −0.8) moves along −Z only.
        Vec3 dir = snapAxis(screenDir);
        // Snapping off still nudges 0.25 model pixels; shift multiplies by four, so half-pixel
        // snapping gives 2.
        double step = SNAPS[snap] > 0 ? SNAPS[snap] : 0.25;
        if (Screen.hasShiftDown())
            step *= 4;
        Vec3 d = dir.scale(step);
        if (mode == Mode.PART) {
            // The nudge key covers the whole part, so a run of nudges on one part shares it.
            host.remember("nudge:" + element.id);
            element.anchor = element.anchor.add(d);
        } else {
            ItemMesh mesh = sanitized(element);
            Set<Integer> idx = affected(mesh);
            if (idx.isEmpty())
                return;
            // Undo is only requested once a non-empty selection is known, so an empty nudge
            // records nothing.
            host.remember("nudge:" + element.id);
            element = ItemStudio.toMesh(element);
            ItemMesh edit = ItemStudio.mesh(element).copy();
            // The world step is converted to element-local space and added to each selected
            // vertex, so rotated or scaled parts still move along the world axis.
            Vec3 local = ItemStudio.toLocalDelta(d, ItemStudio.rotation(element), ItemStudio.size(element));
            for (int i : idx)
                edit.verts.set(i, edit.verts.get(i).add(local));
            ItemStudio.store(element, edit);
        }
        host.refresh();
    }

    /** Snap a direction to its dominant world axis so mixed keys move cleanly. */
    private static Vec3 snapAxis(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        // Ties go to x, then y.
        if (ax >= ay && ax >= az)
            return new Vec3(Math.signum(v.x), 0, 0);
        if (ay >= az)
            return new Vec3(0, Math.signum(v.y), 0);
        return new Vec3(0, 0, Math.signum(v.z));
    }

    /** Re-aim and zoom the camera to fit every visible part. */
    public void frame() {
        // The bounds start inverted so the first point sets them.
        double minX = Double.MAX_VALUE, minY = minX, minZ = minX;
        double maxX = -Double.MAX_VALUE, maxY = maxX, maxZ = maxX;
        boolean any = false;
        for (DevElement element : ItemStudio.all()) {
            if (!element.visible)
                continue;
            for (Vec3[] world : ItemStudio.copies(element, ItemStudio.mesh(element)))
                for (Vec3 p : world) {
                    minX = Math.min(minX, p.x);
                    minY = Math.min(minY, p.y);
                    minZ = Math.min(minZ, p.z);
                    maxX = Math.max(maxX, p.x);
                    maxY = Math.max(maxY, p.y);
                    maxZ = Math.max(maxZ, p.z);
                    any = true;
                }
        }
        // With nothing visible the camera frames the 0..16 unit box.
        if (!any) {
            minX = minY = minZ = 0;
            maxX = maxY = maxZ = 16;
        }
        target = new Vec3((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
        // The box diagonal, at least 1 so zoom stays finite.
        double extent = Math.max(1, Math.sqrt((maxX - minX) * (maxX - minX)
                + (maxY - minY) * (maxY - minY) + (maxZ - minZ) * (maxZ - minZ)));
        // The diagonal fills 85% of the viewport's smaller side. A 16-pixel cube has a diagonal of
        // about 27.7, so a 300-pixel viewport gives zoom ≈ 9.2.
        zoom = Mth.clamp(Math.min(right - left, bottom - top) * 0.85 / extent, 1, 120);
    }

    public void selectAll() {
        DevElement element = part();
        if (element == null || mode == Mode.PART)
            return;
        ItemMesh mesh = sanitized(element);
        // Points at the live field, so clearing and filling change the selection in place.
        Set<Integer> set = mode == Mode.VERTEX ? verts : faces;
        int count = mode == Mode.VERTEX ? mesh.verts.size() : mesh.faces.size();
        if (set.size() == count)
            set.clear(); // A toggles
        else {
            set.clear();
            for (int i = 0; i < count; i++)
                set.add(i);
        }
        host.refresh();
    }

    /** Apply a mesh edit to the selected part: push undo once, edit a copy, store it back. */
    private void edit(String done, Consumer<ItemMesh> action) {
        // Without a part nothing happens beyond the status message; the undo point is requested
        // only after that check.
        DevElement element = part();
        if (element == null) {
            host.status("Select a part first");
            return;
        }
        host.remember(null);
        // Converts the part to a mesh first, then edits a copy so the action never changes the
        // stored mesh before store.
        element = ItemStudio.toMesh(element);
        ItemMesh mesh = ItemStudio.mesh(element).copy();
        // Actions here also clear or refill verts and faces, because mesh indices change with the
        // edit.
        action.accept(mesh);
        ItemStudio.store(element, mesh);
        host.status(done);
        host.refresh();
    }

    /** Extrude the selected faces, then grab them along their summed normal. */
    public void extrude() {
        DevElement element = part();
        if (element == null || mode != Mode.FACE || faces.isEmpty()) {
            host.status("Extrude works on selected faces (Face mode)");
            return;
        }
        // sanitized can drop stale indices, which is why the selection is checked again after it.
        ItemMesh current = sanitized(element);
        if (faces.isEmpty())
            return;
        host.remember(null);
        // Snapshot from before the extrusion, handed to prepare as the cancel target.
        DevElement before = element.copy();
        Vec3[] world = ItemStudio.world(element, current);
        Vec3 normal = Vec3.ZERO;
        for (int f : faces) { // triangles use two edges, quads their diagonals
            int[] face = current.faces.get(f);
            Vec3 a = world[face[0]], b = world[face[1]], c = world[face[2]];
            // Quads use (c − a) × (d − b); normals stay unnormalized in the sum, so larger faces
            // weigh more.
            Vec3 n = face.length == 3
                    ? b.subtract(a).cross(c.subtract(a))
                    : c.subtract(a).cross(world[face[3]].subtract(b));
            // Faces pointing opposite ways can cancel out, leaving the grab unlocked.
            normal = normal.add(n);
        }
        element = ItemStudio.toMesh(element);
        ItemMesh mesh = ItemStudio.mesh(element).copy();
        mesh.extrude(faces);
        ItemStudio.store(element, mesh);
        // Starts a modal grab from the current cursor on the extruded mesh; prepare recomputes the
        // selection there.
        prepare(before, Op.GRAB, true, mouseX, mouseY);
        if (normal.lengthSqr() > 1e-12) {
            axis = normal.normalize(); // motion locks to the extrusion direction
            axisName = "normal";
        }
    }

    /** Subdivide the selected faces (face mode) or the whole part. */
    public void subdivide() {
        DevElement element = part();
        if (element == null) {
            host.status("Select a part first");
            return;
        }
        // Outside Face mode, or with no faces selected, the set is empty and the whole part is
        // subdivided.
        Set<Integer> chosen = mode == Mode.FACE ? new LinkedHashSet<>(faces) : new LinkedHashSet<>();
        edit(chosen.isEmpty() ? "Subdivided the whole part" : "Subdivided " + chosen.size() + " face(s)", mesh -> {
            Set<Integer> made = mesh.subdivide(chosen);
            verts.clear();
            faces.clear();
            // New faces are selected only when a face selection was subdivided; otherwise both
            // selections stay cleared.
            if (mode == Mode.FACE && !chosen.isEmpty())
                faces.addAll(made);
        });
    }

    /** Merge the selected vertices. */
    public void merge() {
        // Needs Vertex mode and at least two vertices.
        if (mode != Mode.VERTEX || verts.size() < 2) {
            host.status("Merge needs two or more selected vertices");
            return;
        }
        // Copied because the action clears verts before the edit is done with it.
        Set<Integer> chosen = new LinkedHashSet<>(verts);
        edit("Merged " + chosen.size() + " vertices", mesh -> {
            mesh.merge(chosen);
            verts.clear();
        });
    }

    /** Cap 3 or 4 selected vertices with a face. */
    public void fill() {
        DevElement element = part();
        if (element == null || mode != Mode.VERTEX || verts.size() < 3 || verts.size() > 4) {
            host.status("Fill needs 3 or 4 selected vertices");
            return;
        }
        // Selection order, kept by the LinkedHashSet, becomes the corner order passed to fill.
        List<Integer> chosen = new ArrayList<>(verts);
        // The viewer direction is converted into the element's local space before it reaches the
        // mesh.
        Vec3 toViewer = ItemStudio.localView(eye(), ItemStudio.rotation(element), ItemStudio.size(element));
        edit("Made a face", mesh -> mesh.fill(chosen, toViewer));
    }

    public void flip() {
        // Only Face mode with a selection.
        if (mode != Mode.FACE || faces.isEmpty()) {
            host.status("Flip works on selected faces (Face mode)");
            return;
        }
        Set<Integer> chosen = new LinkedHashSet<>(faces);
        edit("Flipped " + chosen.size() + " face(s)", mesh -> mesh.flip(chosen));
    }

    /** Delete the selected vertices or the selected faces. */
    public void delete() {
        if (mode == Mode.VERTEX && !verts.isEmpty()) {
            // The index set is copied because the action clears the live selection inside the
            // edit.
            Set<Integer> chosen = new LinkedHashSet<>(verts);
            edit("Deleted " + chosen.size() + " vertices", mesh -> {
                mesh.deleteVerts(chosen);
                verts.clear();
            });
        } else if (mode == Mode.FACE && !faces.isEmpty()) {
            Set<Integer> chosen = new LinkedHashSet<>(faces);
            edit("Deleted " + chosen.size() + " face(s)", mesh -> {
                mesh.deleteFaces(chosen);
                faces.clear();
            });
        } else
            host.status("Nothing selected to delete");
    }

    // --- Panel-driven helpers (numeric selection transform, status lines) ---

    public boolean hasSelection() {
        DevElement element = part();
        return element != null && mode != Mode.PART && !affected(sanitized(element)).isEmpty();
    }

    public String selectionInfo() {
        // Outside Vertex mode this reports the face count, including in Part mode.
        return mode == Mode.VERTEX ? verts.size() + " vert(s)" : faces.size() + " face(s)";
    }

    /** World coordinate of the selection pivot on one axis (0 x, 1 y, 2 z); 0 without a selection. */
    public double selectionAxis(int axisIndex) {
        DevElement element = part();
        if (element == null)
            return 0;
        Vec3 at = pivotOf(element, sanitized(element));
        if (at == null)
            return 0;
        return axisIndex == 0 ? at.x : axisIndex == 1 ? at.y : at.z;
    }

    /** Move just the selection so its pivot lands on a world coordinate (axis 0=x, 1=y, 2=z). */
    public void moveSelection(int axisIndex, double value) {
        DevElement element = part();
        if (element == null)
            return;
        ItemMesh mesh = sanitized(element);
        Set<Integer> idx = affected(mesh);
        Vec3 at = pivotOf(element, mesh);
        if (idx.isEmpty() || at == null)
            return;
        // Only the chosen component moves: pivot x 3 and value 5 give d = (2, 0, 0).
        double current = axisIndex == 0 ? at.x : axisIndex == 1 ? at.y : at.z;
        Vec3 d = new Vec3(axisIndex == 0 ? value - current : 0, axisIndex == 1 ? value - current : 0,
                axisIndex == 2 ? value - current : 0);
        // Checked before toMesh so the refresh happens only when this call converted the part.
        boolean baked = !"mesh".equals(element.preset);
        element = ItemStudio.toMesh(element);
        ItemMesh edit = ItemStudio.mesh(element).copy();
        Vec3 local = ItemStudio.toLocalDelta(d, ItemStudio.rotation(element), ItemStudio.size(element));
        for (int i : idx)
            edit.verts.set(i, edit.verts.get(i).add(local));
        ItemStudio.store(element, edit);
        if (baked)
            host.refresh(); // the part just became a mesh
    }

    private void boxSelect() {
        DevElement element = part();
        if (element == null)
            return;
        ItemMesh mesh = sanitized(element);
        Vec3[] world = ItemStudio.world(element, mesh);
        // Corners are sorted, so a box dragged in any direction works.
        double x0 = Math.min(startX, mouseX), x1 = Math.max(startX, mouseX);
        double y0 = Math.min(startY, mouseY), y1 = Math.max(startY, mouseY);
        // Under 2 pixels in both directions counts as a click and selects nothing.
        if (x1 - x0 < 2 && y1 - y0 < 2)
            return;
        Vec3 r = rightVec(), u = upVec(), f = eye();
        double[][] scr = new double[world.length][];
        for (int i = 0; i < world.length; i++)
            scr[i] = project(world[i], r, u, f);
        // Vertices are taken purely by screen position, whatever their depth.
        if (mode == Mode.VERTEX) {
            for (int i = 0; i < scr.length; i++)
                if (scr[i][0] >= x0 && scr[i][0] <= x1 && scr[i][1] >= y0 && scr[i][1] <= y1)
                    verts.add(i);
        } else if (mode == Mode.FACE) {
            for (int fi = 0; fi < mesh.faces.size(); fi++) {
                double x = 0, y = 0;
                int[] face = mesh.faces.get(fi);
                for (int v : face) {
                    x += scr[v][0];
                    y += scr[v][1];
                }
                x /= face.length;
                y /= face.length;
                // A face joins when its projected centroid is inside the box.
                if (x >= x0 && x <= x1 && y >= y0 && y <= y1)
                    faces.add(fi);
            }
        }
    }

    private int pickVertex(DevElement element, double mx, double my) {
        ItemMesh mesh = sanitized(element);
        Vec3[] world = ItemStudio.world(element, mesh);
        Vec3 r = rightVec(), u = upVec(), f = eye();
        double[][] scr = new double[world.length][];
        // All vertices are projected with one basis, then the same nearest rule as hover picks
        // one.
        for (int i = 0; i < world.length; i++)
            scr[i] = project(world[i], r, u, f);
        return nearest(scr, mx, my);
    }

    /** Nearest screen-space vertex within grab range; small depth bias toward the viewer. */
    private static int nearest(double[][] scr, double mx, double my) {
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < scr.length; i++) {
            double distanceSq = (scr[i][0] - mx) * (scr[i][0] - mx) + (scr[i][1] - my) * (scr[i][1] - my);
            if (distanceSq > PICK * PICK)
                continue;
            // Depth shifts the score by 0.01 per model pixel. Two vertices 4 pixels away at depths
            // 10 and −10 score 15.9 and 16.1, so the nearer one wins.
            double score = distanceSq - scr[i][2] * 0.01;
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    private int pickFace(DevElement element, double mx, double my) {
        ItemMesh mesh = sanitized(element);
        Vec3[] world = ItemStudio.world(element, mesh);
        // Only the main copy is tested, starting with no depth to beat.
        return pickIn(mesh, world, mx, my, new double[] {-Double.MAX_VALUE});
    }

    /**
     * The topmost face of one projected copy under the cursor, updating the caller's running best
     * depth so pickFace and pickPart share one ordering rule.
     */
    private int pickIn(ItemMesh mesh, Vec3[] world, double mx, double my, double[] bestDepth) {
        Vec3 r = rightVec(), u = upVec(), f = eye();
        double[][] scr = new double[world.length][];
        for (int i = 0; i < world.length; i++)
            scr[i] = project(world[i], r, u, f);
        int best = -1;
        for (int fi = 0; fi < mesh.faces.size(); fi++) {
            int[] face = mesh.faces.get(fi);
            if (!inside(face, scr, mx, my))
                continue;
            // Face depth is the mean of its corner depths.
            double depth = 0;
            for (int v : face)
                depth += scr[v][2];
            depth /= face.length;
            // Strictly greater, so in a tie the earlier face or copy keeps the pick. A copy with
            // no face nearer than the running best returns −1 even when a face lies under the
            // cursor.
            if (depth > bestDepth[0]) {
                bestDepth[0] = depth;
                best = fi;
            }
        }
        return best;
    }

    /** The visible part owning the topmost face under the cursor, across all parts and their copies. */
    private String pickPart(double mx, double my) {
        String best = null;
        double[] depth = {-Double.MAX_VALUE};
        for (DevElement element : ItemStudio.all()) {
            if (!element.visible)
                continue;
            ItemMesh mesh = ItemStudio.mesh(element);
            // The depth array is shared across parts and copies, so a later part only replaces
            // best with a nearer face.
            for (Vec3[] world : ItemStudio.copies(element, mesh))
                if (pickIn(mesh, world, mx, my, depth) >= 0)
                    best = element.id;
        }
        return best;
    }

    // --- 2D overlay drawing ---

    /** Point-in-polygon test against one face's projected outline. */
    private static boolean inside(int[] face, double[][] scr, double x, double y) {
        boolean in = false;
        // Even-odd crossing test: j trails i, so every edge is visited once, including the closing
        // one.
        for (int i = 0, j = face.length - 1; i < face.length; j = i++) {
            double[] a = scr[face[i]], b = scr[face[j]];
            // The first test requires the edge to straddle y, which also keeps b[1] − a[1] from
            // being zero in the division.
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0])
                in = !in;
        }
        return in;
    }

    private static void line2(GuiGraphics graphics, double x1, double y1, double x2, double y2,
                              float width, int argb) {
        double dx = x2 - x1, dy = y2 - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001)
            return;
        // Offset perpendicular to the segment by half the width on each side; segments under 0.001
        // pixels are skipped.
        double nx = -dy / len * width * 0.5, ny = dx / len * width * 0.5;
        quad2(graphics, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny, argb);
    }

    private static void fill2(GuiGraphics graphics, double x0, double y0, double x1, double y1, int argb) {
        // Corners run around the rectangle in order, so the quad is not self-crossing.
        quad2(graphics, x0, y0, x0, y1, x1, y1, x1, y0, argb);
    }

    /** One screen-space quad in the HAZE render type. */
    private static void quad2(GuiGraphics graphics, double x1, double y1, double x2, double y2,
                              double x3, double y3, double x4, double y4, int argb) {
        VertexConsumer vc = graphics.bufferSource().getBuffer(VFXRenderTypes.HAZE);
        Matrix4f pose = graphics.pose().last().pose();
        // Four vertices at z = 0 through the current GUI pose form one HAZE quad.
        vc.addVertex(pose, (float) x1, (float) y1, 0).setColor(argb);
        vc.addVertex(pose, (float) x2, (float) y2, 0).setColor(argb);
        vc.addVertex(pose, (float) x3, (float) y3, 0).setColor(argb);
        vc.addVertex(pose, (float) x4, (float) y4, 0).setColor(argb);
    }

    /** Fan-fill a projected polygon as triangles (quads with a repeated last corner). */
    private static void fillPolygon(GuiGraphics graphics, int[] face, double[][] scr, int argb) {
        double[] a = scr[face[0]];
        // A fan from corner 0: a quad gives two triangles, and each triangle repeats corner c to
        // fill the quad primitive.
        for (int k = 1; k + 1 < face.length; k++) {
            double[] b = scr[face[k]], c = scr[face[k + 1]];
            quad2(graphics, a[0], a[1], b[0], b[1], c[0], c[1], c[0], c[1], argb);
        }
    }
}
