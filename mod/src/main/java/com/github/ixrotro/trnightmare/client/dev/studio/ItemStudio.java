package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The item half of the builder: holds all item parts, draws them and places
 * them in the world as the preview item revolves.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ItemStudio {
    /** Item-pixel edge length of the preview block. */
    public static final double SIZE = 16.0;

    /** Insertion-ordered: draw order follows insertion. */
    static final Map<String, DevElement> ELEMENTS = new LinkedHashMap<>();
    /**
     * Meshes keyed by element id. Every path that changes or drops an element also drops its entry
     * here, so a stale mesh is never drawn under a reused id.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();
    /**
     * Never reset, not even by clear(), so generated ids keep climbing across sets.
     */
    private static int counter;
    /** Whether the preview draws in the world. */
    private static boolean showing;
    /** Whether the revolve runs while showing. */
    private static boolean spin = true;
    /** Where the preview renders (set by {@link #place}). */
    private static Vec3 worldAnchor = Vec3.ZERO;
    /** Cached mesh with the key it was built for, so tweaking params one by one
     *  doesn't rebuild untouched parts. */
    private record Cached(String key, String verts, String faces, ItemMesh mesh) {}

    private ItemStudio() {}

    /**
     * Reusing an existing id replaces that element but keeps its old draw slot, because a
     * LinkedHashMap keeps the insertion position of a key that is put again.
     */
    public static DevElement add(String id, ItemShapes.Shape shape, Vec3 anchor) {
        DevElement element = new DevElement(id, shape.name(), anchor,
                new Vec3(0, 0, 1), ItemShapes.defaults(shape));
        ELEMENTS.put(id, element);
        return element;
    }

    /**
     * Skips ids already taken. If "cube_1" was loaded from a set, the next call yields "cube_2".
     */
    public static String nextId(String shape) {
        String id;
        do {
            id = shape + "_" + ++counter;
        } while (ELEMENTS.containsKey(id));
        return id;
    }

    public static DevElement get(String id) {
        return id == null ? null : ELEMENTS.get(id);
    }

    public static List<DevElement> all() {
        return new ArrayList<>(ELEMENTS.values());
    }

    public static boolean remove(String id) {
        CACHE.remove(id);
        return ELEMENTS.remove(id) != null;
    }

    public static void clear() {
        ELEMENTS.clear();
        CACHE.clear();
    }

    /** Re-key an element, preserving its draw position. */
    public static boolean rename(String id, String newId) {
        // Renaming to the same id returns false, since newId already exists.
        if (!ELEMENTS.containsKey(id) || ELEMENTS.containsKey(newId) || newId.isBlank()) {
            return false;
        }
        // The map is rebuilt in order so the renamed element keeps its slot. replace() drops the
        // whole cache, so every part rebuilds its mesh on the next draw.
        List<DevElement> renamed = new ArrayList<>();
        for (DevElement element : ELEMENTS.values()) {
            renamed.add(element.id.equals(id) ? element.copy(newId) : element);
        }
        replace(renamed);
        return true;
    }

    /** Load a complete set. */
    public static void replace(List<DevElement> elements) {
        ELEMENTS.clear();
        CACHE.clear();
        for (DevElement element : elements) {
            ELEMENTS.put(element.id, element);
        }
    }

    /** Replace an element in place, keeping its draw position. */
    public static void set(DevElement element) {
        // Only replaces an element whose id is already present. An unknown id is dropped, not
        // appended.
        List<DevElement> out = new ArrayList<>();
        for (DevElement existing : ELEMENTS.values()) {
            out.add(existing.id.equals(element.id) ? element : existing);
        }
        ELEMENTS.clear();
        for (DevElement e : out) {
            ELEMENTS.put(e.id, e);
        }
        // Only this element's mesh is invalidated; the others stay cached.
        CACHE.remove(element.id);
    }

    public static boolean showing() {
        return showing;
    }

    public static void showing(boolean value) {
        showing = value;
    }

    public static boolean spin() {
        return spin;
    }

    public static void spin(boolean value) {
        spin = value;
    }

    /** Anchor the preview in the world, which also shows it. */
    public static void place(Vec3 anchor) {
        worldAnchor = anchor;
        showing = true;
    }

    /** The element's shape mesh (cached until its shape params change). */
    public static ItemMesh mesh(DevElement element) {
        Cached cached = CACHE.get(element.id);
        // Freehand entries are cached with a null key, so they are never mistaken for a shaped
        // entry built from a key.
        if ("mesh".equals(element.preset)) {
            // Freehand mesh: the verts/faces param strings ARE the mesh;
            // re-decode only when they change.
            String verts = element.values.get("verts");
            String faces = element.values.get("faces");
            // Compared by reference, not content. Any put of a new string, even one with equal
            // text, forces a re-decode, and store() relies on that.
            if (cached != null && cached.key() == null
                    && cached.verts() == verts && cached.faces() == faces) {
                return cached.mesh();
            }
            ItemMesh mesh = ItemMesh.decode(verts, faces);
            CACHE.put(element.id, new Cached(null, verts, faces, mesh));
            return mesh;
        }
        // Equal keys mean equal shape params, so the cached mesh can be reused.
        String key = ItemShapes.key(element);
        if (cached != null && key.equals(cached.key())) {
            return cached.mesh();
        }
        ItemShapes.Shape shape = ItemShapes.get(element.preset);
        // An unknown preset gets an empty mesh, which is still cached under its key.
        ItemMesh mesh = shape == null ? new ItemMesh() : shape.builder().build(element.params());
        CACHE.put(element.id, new Cached(key, null, null, mesh));
        return mesh;
    }

    /** Store a freehand mesh into the element's verts/faces params (the new
     *  strings make the next {@link #mesh} call re-decode). */
    public static void store(DevElement element, ItemMesh mesh) {
        element.values.put("verts", mesh.encodeVerts());
        element.values.put("faces", mesh.encodeFaces());
    }

    /**
     * Bake a shaped element into an editable freehand mesh element with the
     * same id, replacing it in place (transform and look copied, visibility
     * kept, shape params dropped). Already-mesh elements are returned
     * unchanged.
     */
    public static DevElement toMesh(DevElement element) {
        if ("mesh".equals(element.preset)) {
            return element;
        }
        ItemMesh mesh = mesh(element).copy();
        // New element inherits the transform and look of the baked one;
        // only the shape params are dropped.
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : ItemShapes.TRANSFORM_KEYS) {
            // A missing transform key becomes "0". For sx/sy/sz this collapses that axis.
            values.put(key, element.values.getOrDefault(key, "0"));
        }
        for (DevParams.Spec spec : ItemShapes.LOOK) {
            values.put(spec.name(), element.values.getOrDefault(spec.name(), spec.fallback()));
        }
        values.put("verts", mesh.encodeVerts());
        values.put("faces", mesh.encodeFaces());
        DevElement out = new DevElement(element.id, "mesh", element.anchor, element.facing, values);
        // Visibility is not a constructor argument, so it is carried over here.
        out.visible = element.visible;
        set(out);
        return out;
    }

    /** The element's placement rotation: X then Y then Z degrees (rx/ry/rz). */
    public static Quaterniond rotation(DevElement element) {
        DevParams p = element.params();
        // Params are in degrees. toLocal/toLocalDelta undo this exact rotation with
        // transformInverse.
        return new Quaterniond().rotationXYZ(Math.toRadians(p.d("rx")), Math.toRadians(p.d("ry")),
                Math.toRadians(p.d("rz")));
    }

    /** The element's size multipliers sx/sy/sz. */
    public static Vec3 size(DevElement element) {
        DevParams p = element.params();
        return new Vec3(p.d("sx"), p.d("sy"), p.d("sz"));
    }

    /** Map an element-local point into the world: scale by size, rotate,
     *  then offset by the anchor. */
    public static Vec3 toWorld(Vec3 local, Vec3 anchor, Quaterniond rotation, Vec3 size) {
        // Scale comes before rotation, so sx/sy/sz stretch the element's own axes. Example: local
        // (1,0,0), size (2,1,1), ry=90 and anchor (8,0,8) give (8,0,6).
        Vector3d v = new Vector3d(local.x * size.x, local.y * size.y, local.z * size.z);
        rotation.transform(v);
        return new Vec3(anchor.x + v.x, anchor.y + v.y, anchor.z + v.z);
    }

    /** Inverse rotation and scale of a world offset: what a delta actually
     *  moved a point in the rotated element's local space. */
    public static Vec3 toLocalDelta(Vec3 delta, Quaterniond rotation, Vec3 size) {
        Vector3d v = new Vector3d(delta.x, delta.y, delta.z);
        rotation.transformInverse(v);
        // Exact inverse of toWorld only while every size component is at least 1e-4. A size of 0
        // divides by 1e-4, so a 0.001 delta becomes 10.
        return new Vec3(v.x / safe(size.x), v.y / safe(size.y), v.z / safe(size.z));
    }

    /** Inverse of toWorld: the world point's offset from the anchor, brought
     *  into local space. */
    public static Vec3 toLocal(Vec3 world, Vec3 anchor, Quaterniond rotation, Vec3 size) {
        return toLocalDelta(world.subtract(anchor), rotation, size);
    }

    /** Rotate a WORLD direction (e.g. the camera ray) into the element's
     *  local, scaled frame. */
    public static Vec3 localView(Vec3 worldDir, Quaterniond rotation, Vec3 size) {
        // The result is scaled but not normalised, so its length changes with size.
        Vector3d v = new Vector3d(worldDir.x, worldDir.y, worldDir.z);
        rotation.transformInverse(v);
        return new Vec3(v.x / safe(size.x), v.y / safe(size.y), v.z / safe(size.z));
    }

    private static double safe(double value) {
        // Keeps the sign, so a negative scale still flips the axis after the guard. 0.0 maps to
        // +1e-4 and -0.0 maps to -1e-4.
        return Math.abs(value) < 1.0e-4 ? Math.copySign(1.0e-4, value) : value;
    }

    /** World-space positions of every vertex: scaled by {@link #size},
     *  rotated and offset by the anchor ({@link #toWorld}). */
    public static Vec3[] world(DevElement element, ItemMesh mesh) {
        Quaterniond rotation = rotation(element);
        Vec3 size = size(element);
        Vec3[] out = new Vec3[mesh.verts.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = toWorld(mesh.verts.get(i), element.anchor, rotation, size);
        }
        return out;
    }

    /** Reflect an item-pixel point across the block's centre plane on the
     *  given axis (x/y/z; anything else = no mirror). */
    public static Vec3 mirror(Vec3 p, String axis) {
        // 16 is the block edge in item pixels, so the centre plane sits at 8. For example, x=3
        // reflects to 13.
        return switch (axis) {
            case "x" -> new Vec3(16 - p.x, p.y, p.z);
            case "y" -> new Vec3(p.x, 16 - p.y, p.z);
            case "z" -> new Vec3(p.x, p.y, 16 - p.z);
            default -> p;
        };
    }

    public static boolean mirrored(DevElement element) {
        // A missing "mirror" value counts as not mirrored.
        return !element.values.getOrDefault("mirror", "none").equals("none");
    }

    /** The vertex block(s) to actually render: the part itself, plus its
     *  reflection when mirroring is on (appended as a second copy). */
    public static List<Vec3[]> copies(DevElement element, ItemMesh mesh) {
        Vec3[] world = world(element, mesh);
        List<Vec3[]> out = new ArrayList<>();
        out.add(world);
        if (mirrored(element)) {
            String axis = element.values.get("mirror");
            Vec3[] twin = new Vec3[world.length];
            // The twin reflects the world points, after rotation and anchor offset, not the local
            // mesh.
            for (int i = 0; i < world.length; i++) {
                twin[i] = mirror(world[i], axis);
            }
            out.add(twin);
        }
        return out;
    }

    /** One part baked: world verts (double[n*3], model/16) plus quad indices
     *  across all copies. A mirrored twin's reflection flips each quad's
     *  winding, so its quads are emitted in reverse order. */
    public record Baked(double[] verts, int[] quads) {}

    public static Baked baked(DevElement element) {
        ItemMesh mesh = mesh(element);
        List<Vec3[]> copies = copies(element, mesh);
        int n = mesh.verts.size();
        int[] quads = mesh.quads();
        // Copy c's vertex i starts at (c*n+i)*3. With n=8, copy 1's vertex 2 starts at 30.
        double[] verts = new double[copies.size() * n * 3];
        int[] all = new int[copies.size() * quads.length];
        for (int c = 0; c < copies.size(); c++) {
            Vec3[] world = copies.get(c);
            for (int i = 0; i < n; i++) {
                int at = (c * n + i) * 3;
                // Item pixels to block units, matching the -0.5 centring in the preview transform.
                verts[at] = world[i].x / SIZE;
                verts[at + 1] = world[i].y / SIZE;
                verts[at + 2] = world[i].z / SIZE;
            }
            // offset points the twin's indices at its own vertex block; base places its quads
            // after copy 0's.
            int offset = c * n, base = c * quads.length;
            for (int f = 0; f + 3 < quads.length; f += 4) {
                if (c == 0) {
                    for (int k = 0; k < 4; k++) all[base + f + k] = quads[f + k] + offset;
                } else if (quads[f + 3] == quads[f + 2]) {
                    // Padded triangle: reverse the three distinct corners
                    // and keep the padding last.
                    all[base + f] = quads[f + 2] + offset;
                    all[base + f + 1] = quads[f + 1] + offset;
                    all[base + f + 2] = quads[f] + offset;
                    all[base + f + 3] = quads[f] + offset;
                } else {
                    // Full reversal: a quad a,b,c,d is emitted as d,c,b,a.
                    for (int k = 0; k < 4; k++) all[base + f + k] = quads[f + 3 - k] + offset;
                }
            }
        }
        return new Baked(verts, all);
    }

    /** The element's material as a palette index. */
    public static int material(DevElement element) {
        // An unknown material name gives -1 from indexOf and falls back to palette slot 0. A
        // missing one reads as "cel".
        return Math.max(0, DevParams.MATERIALS.indexOf(element.values.getOrDefault("material", "cel")));
    }

    /** Queue every visible part for drawing, mirror twins included. */
    public static void draw(VFXHelper.Layers layers, @Nullable Matrix4f m, boolean xray) {
        for (DevElement element : ELEMENTS.values()) {
            if (element.visible) {
                drawPart(layers, m, element, xray);
            }
        }
    }

    private static void drawPart(VFXHelper.Layers layers, @Nullable Matrix4f m, DevElement element, boolean xray) {
        Baked baked = baked(element);
        DevParams p = element.params();
        float alpha = (float) Mth.clamp(p.d("alpha"), 0.0, 1.0);
        // x-ray: alpha capped at 0.4, a fixed material and no outline.
        int material = xray ? 4 : material(element);
        // The outline is in item pixels and converted to block units; negative values become 0.
        VFXHelper.Firing.meshPart(layers, m, baked.verts(), baked.quads(),
                p.rgb("color"), p.rgb("shade"), xray ? Math.min(alpha, 0.4f) : alpha, material,
                xray ? 0 : (float) (Math.max(0, p.d("outline")) / SIZE), p.argb("ink"));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage and only while showing a non-empty set.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !showing || ELEMENTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The spin angle is t*0.03 radians and is held at 0 while spin is off.
        float t = VfxStudio.time(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        Vec3 cam = event.getCamera().getPosition();
        // Preview transform: move to the anchor relative to the camera, spin
        // about Y while spinning, then centre the unit block.
        Matrix4f m = new Matrix4f()
                .translate((float) (worldAnchor.x - cam.x), (float) (worldAnchor.y - cam.y),
                        (float) (worldAnchor.z - cam.z))
                .rotateY(spin ? t * 0.03f : 0)
                .translate(-0.5f, -0.5f, -0.5f);
        // Parts are queued into layers before any buffer is touched. A failure returns before
        // emit, so no partial preview is drawn.
        VFXHelper.Layers layers = new VFXHelper.Layers();
        try {
            // No per-part matrix; the whole preview transform m is applied once at emit.
            draw(layers, null, false);
        } catch (RuntimeException e) {
            // Keep the editor alive; log the failure instead of throwing out
            // of the render stage.
            TRNightmare.LOGGER.warn("Dev item preview failed to render", e);
            return;
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, m);
        // Flushes the queued layers in this stage, not at a later batch end.
        VFXHelper.Layers.endBatch(buffers);
    }
}
