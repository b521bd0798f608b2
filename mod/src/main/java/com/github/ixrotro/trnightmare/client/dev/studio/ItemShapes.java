/*
 * Keeps a catalogue of named parametric shapes, filled once in the static block in the order they
 * are added. Each Shape pairs a default size, its own parameter specs and a Builder lambda. The
 * lambda clamps the raw parameters and calls one private generator, which adds vertices and faces
 * to a fresh ItemMesh within the unit box and finally hands orient a function that maps each point
 * to a reference point. defaults() and key() read the same specs, so a fresh element and the cache
 * key for its geometry agree on which knobs exist.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The catalogue of ready-made shapes. Every shape is generated as an
 * {@link ItemMesh} within the unit box around the origin.
 */
public final class ItemShapes {

    /**
     * Name of the free-form entry; addable() filters on it, so the other shapes are the only ones
     * offered for adding.
     */
    public static final String MESH = "mesh";

    /** A shape: how it fills its bounding box and its own knobs. */
    public record Shape(String name, String hint, Vec3 size,
            List<DevParams.Spec> specs, Builder builder) {}

    /**
     * Implemented by the lambdas in the static block; each one receives the element's parameters
     * and returns a newly built mesh.
     */
    public interface Builder {
        ItemMesh build(DevParams p);
    }

    /** Every shape, in library order. */
    private static final Map<String, Shape> SHAPES = new LinkedHashMap<>();

    static {
        // Registration order is library order because SHAPES is a LinkedHashMap; re-adding an
        // existing name would replace its entry but keep its original position.
        add("cube", "A box", new Vec3(4, 4, 4), List.of(),
                p -> cube());
        add("wedge", "A ramp: a box with its top front edge cut away",
                new Vec3(4, 4, 4), List.of(), p -> wedge());
        // Taper scales the top ring's radius to 0.5 * taper, so 1 gives straight sides and values
        // near 0 collapse the top to a point.
        add("prism", "A cylinder with any number of sides, narrowing to "
                + "its top with taper", new Vec3(4, 8, 4),
                List.of(DevParams.Spec.integer("sides", 8),
                        DevParams.Spec.num("taper", 1)),
                p -> prism(clampInt(p, "sides", 3, 48),
                        Mth.clamp(p.d("taper"), 0, 4)));
        // Reuses prism with taper 0, which takes prism's pointed branch; with 4 sides this gives
        // the pyramid.
        add("cone", "A cone or (4 sides) a pyramid", new Vec3(4, 6, 4),
                List.of(DevParams.Spec.integer("sides", 12)),
                p -> prism(clampInt(p, "sides", 3, 48), 0));
        add("sphere", "A ball", new Vec3(4, 4, 4),
                List.of(DevParams.Spec.integer("rings", 6),
                        DevParams.Spec.integer("sides", 10)),
                p -> sphere(clampInt(p, "rings", 2, 32),
                        clampInt(p, "sides", 3, 48)));
        // Tip and base are fractions of the height taken off the top and bottom; the 0.95 cap
        // keeps each below the full height.
        add("crystal", "A gem: pointed top, short pointed base",
                new Vec3(3, 8, 3),
                List.of(DevParams.Spec.integer("sides", 6),
                        DevParams.Spec.num("tip", 0.3),
                        DevParams.Spec.num("base", 0.15)),
                p -> crystal(clampInt(p, "sides", 3, 48),
                        Mth.clamp(p.d("tip"), 0, 0.95),
                        Mth.clamp(p.d("base"), 0, 0.95)));
        // The tip clamp keeps a sliver of height for both the tapered body and the final point.
        add("blade", "A diamond-section blade running up Y to a point",
                new Vec3(3, 12, 1),
                List.of(DevParams.Spec.integer("segments", 3),
                        DevParams.Spec.num("tip", 0.30),
                        DevParams.Spec.num("taper", 0.7)),
                p -> blade(clampInt(p, "segments", 1, 32),
                        Mth.clamp(p.d("tip"), 0.02, 0.98),
                        Mth.clamp(p.d("taper"), 0, 4)));
        add("torus", "A ring lying flat", new Vec3(8, 2, 8),
                List.of(DevParams.Spec.integer("sides", 16),
                        DevParams.Spec.integer("tube", 6),
                        DevParams.Spec.num("thickness", 0.35)),
                p -> torus(clampInt(p, "sides", 3, 64),
                        clampInt(p, "tube", 3, 24),
                        Mth.clamp(p.d("thickness"), 0.02, 1)));
        add("plane", "A flat sheet (cloth, fins, blades of grass)",
                new Vec3(8, 1, 8),
                List.of(DevParams.Spec.integer("segments", 1)),
                p -> plane(clampInt(p, "segments", 1, 32)));
        // Builds an empty mesh, leaving the vertices to be supplied by hand.
        add(MESH, "Free-form vertices", new Vec3(4, 4, 4), List.of(),
                p -> new ItemMesh());
    }

    private ItemShapes() {}

    /**
     * Returns null for an unknown name, which key() tolerates.
     */
    public static Shape get(String name) {
        return SHAPES.get(name);
    }

    /** The shapes someone might add to an item — everything but raw vertices. */
    public static List<Shape> addable() {
        // A new list on every call, in library order.
        List<Shape> out = new ArrayList<>();
        for (Shape s : SHAPES.values()) {
            if (!s.name().equals(MESH)) out.add(s);
        }
        return out;
    }

    /**
     * Hands back the map's own values view, in library order.
     */
    public static Collection<Shape> all() {
        return SHAPES.values();
    }

    /** The knobs every element has, shape or not. */
    public static final List<String> TRANSFORM_KEYS =
            List.of("rx", "ry", "rz", "sx", "sy", "sz");

    /** The look of every element, whatever it is made of. */
    public static final List<DevParams.Spec> LOOK = List.of(
            DevParams.Spec.choice("material", DevParams.Kind.MATERIAL, "cel"),
            DevParams.Spec.color("color", 0xD8DEE8),
            DevParams.Spec.color("shade", 0x4A5266),
            DevParams.Spec.num("alpha", 1),
            DevParams.Spec.num("outline", 0.25),
            DevParams.Spec.argb("ink", 0xFF0B0F18),
            DevParams.Spec.choice("mirror", DevParams.Kind.MIRROR, "none"));

    /** Default knobs for a fresh element built on this shape. */
    public static Map<String, String> defaults(Shape shape) {
        // Later puts win: shape specs and then LOOK would overwrite any earlier key with the same
        // name.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("rx", "0");
        out.put("ry", "0");
        out.put("rz", "0");
        out.put("sx", DevParams.trim(shape.size().x));
        out.put("sy", DevParams.trim(shape.size().y));
        out.put("sz", DevParams.trim(shape.size().z));
        out.putAll(DevParams.defaults(shape.specs()));
        out.putAll(DevParams.defaults(LOOK));
        return out;
    }

    /** Identity of a shape's geometry: everything that makes a mesh changes it. */
    public static String key(DevElement el) {
        // Only the preset and its shape specs go in, so changing look or transform knobs keeps the
        // same key. If values held sides "8" and taper "0.5" for a prism, the key would be
        // "prism|8|0.5"; an unknown preset yields just its name.
        Shape shape = get(el.preset);
        StringBuilder key = new StringBuilder(el.preset);
        if (shape != null) {
            for (DevParams.Spec spec : shape.specs()) {
                key.append('|').append(el.values.getOrDefault(spec.name(),
                        spec.fallback()));
            }
        }
        return key.toString();
    }

    private static void add(String name, String hint, Vec3 size,
            List<DevParams.Spec> specs, Builder builder) {
        SHAPES.put(name, new Shape(name, hint, size, specs, builder));
    }

    /**
     * Forces integer knobs into the range each generator can handle, so counts such as sides can
     * never drop below their minimum.
     */
    private static int clampInt(DevParams p, String k, int min, int max) {
        return Mth.clamp(p.i(k), min, max);
    }

    // -------------------------------------------------------------------
    // Builders
    // -------------------------------------------------------------------

    private static ItemMesh cube() {
        ItemMesh m = new ItemMesh();
        // Bits 0, 1 and 2 of i pick the sign of x, y and z; for example, i = 5 (binary 101) gives
        // (0.5, -0.5, 0.5).
        for (int i = 0; i < 8; i++) {
            m.vert((i & 1) == 0 ? -0.5 : 0.5, (i & 2) == 0 ? -0.5 : 0.5,
                    (i & 4) == 0 ? -0.5 : 0.5);
        }
        // Face (0, 1, 5, 4) holds the four corners with y = -0.5; the other five faces pick the
        // remaining sides the same way by bit.
        m.face(0, 1, 5, 4);
        m.face(2, 6, 7, 3);
        m.face(0, 4, 6, 2);
        m.face(1, 3, 7, 5);
        m.face(0, 2, 3, 1);
        m.face(4, 5, 7, 6);
        // The cube is symmetric about the origin, so every point gets the origin as its reference.
        m.orient(c -> Vec3.ZERO);
        return m;
    }

    private static ItemMesh wedge() {
        ItemMesh m = new ItemMesh();
        // Four bottom corners a to d, plus two top corners only along the back edge at z = -0.5.
        int a = m.vert(-0.5, -0.5, -0.5), b = m.vert(0.5, -0.5, -0.5),
                c = m.vert(0.5, -0.5, 0.5), d = m.vert(-0.5, -0.5, 0.5),
                e = m.vert(-0.5, 0.5, -0.5), f = m.vert(0.5, 0.5, -0.5);
        m.face(a, b, c, d);     // bottom
        m.face(a, e, f, b);     // back
        m.face(d, c, f, e);     // slope
        m.face(a, d, e);        // left
        m.face(b, f, c);        // right
        // Centroid of the wedge's triangular cross-section: y = (-0.5 - 0.5 + 0.5) / 3 and z =
        // (-0.5 + 0.5 - 0.5) / 3, both -1/6.
        Vec3 inside = new Vec3(0, -1.0 / 6.0, -1.0 / 6.0);
        m.orient(p -> inside);
        return m;
    }

    /** Radial slab: a rim, an optional upper ring, and an apex (or cap). */
    private static ItemMesh prism(int sides, double taper) {
        ItemMesh m = new ItemMesh();
        // With an even count, the first vertex sits half a step off the axis; for 4 sides, it is
        // at 45 degrees, so the square's edges run along X and Z. Odd counts start with a vertex
        // at z = -0.5.
        double half = sides % 2 == 0 ? Math.PI / sides : -Math.PI / 2;
        int[] lower = new int[sides];
        int[] upper = new int[sides];
        // Below this threshold, the upper ring is replaced by a single apex vertex, rather than
        // creating a ring of near-coincident points.
        boolean pointed = taper < 1e-3;
        for (int i = 0; i < sides; i++) {
            double a = half + (float) (Math.PI * 2) * i / sides;
            lower[i] = m.vert(0.5 * Math.cos(a), -0.5, 0.5 * Math.sin(a));
        }
        // The -1 values for apex and top are only read in the branch where they were assigned a
        // real vertex.
        int apex = pointed ? m.vert(0, 0.5, 0) : -1;
        if (!pointed) {
            for (int i = 0; i < sides; i++) {
                double a = half + (float) (Math.PI * 2) * i / sides;
                upper[i] = m.vert(0.5 * taper * Math.cos(a), 0.5,
                        0.5 * taper * Math.sin(a));
            }
        }
        int bottom = m.vert(0, -0.5, 0);
        int top = pointed ? -1 : m.vert(0, 0.5, 0);
        for (int i = 0; i < sides; i++) {
            // Wraps the last side back to the first vertex to close the ring.
            int j = (i + 1) % sides;
            if (pointed) {
                m.face(lower[i], lower[j], apex);
            } else {
                m.face(lower[i], lower[j], upper[j], upper[i]);
                m.face(top, upper[i], upper[j]);
            }
            // The bottom cap lists its rim in the opposite order to the top cap, since it faces
            // the other way.
            m.face(bottom, lower[j], lower[i]);
        }
        // The reference lies on the Y axis at half the clamped height; a top vertex at y = 0.5
        // maps to 0.245.
        m.orient(c -> new Vec3(0, Mth.clamp(c.y, -0.49, 0.49) * 0.5, 0));
        return m;
    }

    /** UV sphere: (rings-1) latitude rows between two cap vertices. */
    private static ItemMesh sphere(int rings, int sides) {
        ItemMesh m = new ItemMesh();
        int top = m.vert(0, 0.5, 0);
        // The clamp on rings gives at least one row; with rings = 2, the single row lies on the
        // equator and the quad loop below runs zero times.
        int[][] band = new int[rings - 1][sides];
        for (int r = 1; r < rings; r++) {
            // Latitude is measured from the top pole, so row r sits at y = 0.5 * cos(pi * r /
            // rings).
            double lat = Math.PI * r / rings;
            for (int s = 0; s < sides; s++) {
                double lon = (float) (Math.PI * 2) * s / sides;
                band[r - 1][s] = m.vert(0.5 * Math.sin(lat) * Math.cos(lon),
                        0.5 * Math.cos(lat), 0.5 * Math.sin(lat) * Math.sin(lon));
            }
        }
        int bottom = m.vert(0, -0.5, 0);
        for (int s = 0; s < sides; s++) {
            int n = (s + 1) % sides;
            m.face(top, band[0][n], band[0][s]);
            for (int r = 0; r < rings - 2; r++) {
                m.face(band[r][s], band[r][n], band[r + 1][n], band[r + 1][s]);
            }
            m.face(bottom, band[rings - 2][s], band[rings - 2][n]);
        }
        m.orient(p -> Vec3.ZERO); // sphere centred on origin
        return m;
    }

    /** A band between a pointed top and a pointed base; flat when they meet. */
    private static ItemMesh crystal(int sides, double tip, double base) {
        ItemMesh m = new ItemMesh();
        // With the defaults tip 0.3 and base 0.15, the band runs from y = 0.2 down to -0.35. If
        // the two overlap, as with 0.9 and 0.9 (top -0.4, bottom 0.4), both meet at their
        // midpoint, 0.
        double topY = 0.5 - tip;
        double bottomY = -0.5 + base;
        if (topY < bottomY) topY = bottomY = (topY + bottomY) * 0.5; // squash
        // Copies into locals that are never reassigned, because the lambda passed to orient can
        // only capture effectively final variables.
        double topFinal = topY;
        double bottomFinal = bottomY;
        double half = sides % 2 == 0 ? Math.PI / sides : -Math.PI / 2;
        int apex = m.vert(0, 0.5, 0);
        int[] equator = new int[sides];
        int[] below = new int[sides];
        for (int i = 0; i < sides; i++) {
            double a = half + (float) (Math.PI * 2) * i / sides;
            equator[i] = m.vert(0.5 * Math.cos(a), topY, 0.5 * Math.sin(a));
        }
        // When the band has no height, the lower ring reuses the equator's indices and the band
        // quads are skipped.
        boolean flatEquator = topY - bottomY < 1e-4;
        for (int i = 0; i < sides; i++) {
            double a = half + (float) (Math.PI * 2) * i / sides;
            below[i] = flatEquator ? equator[i]
                    : m.vert(0.5 * Math.cos(a), bottomY, 0.5 * Math.sin(a));
        }
        int bottom = m.vert(0, -0.5, 0);
        for (int i = 0; i < sides; i++) {
            int j = (i + 1) % sides;
            m.face(apex, equator[j], equator[i]);
            if (!flatEquator) m.face(below[i], below[j], equator[j], equator[i]);
            m.face(bottom, below[i], below[j]);
        }
        double midY = (topFinal + bottomFinal) * 0.5;
        // With the default values, midY is -0.075; a vertex at y = 0.5 clamps to 0.2 and gets a
        // reference at y = 0.1 - 0.0375 = 0.0625.
        m.orient(p -> new Vec3(0, Mth.clamp(p.y, bottomFinal, topFinal) * 0.5
                + midY * 0.5, 0));
        return m;
    }

    /** Diamond-section blade running up Y to a point. */
    private static ItemMesh blade(int segments, double tip, double taper) {
        ItemMesh m = new ItemMesh();
        // Each ring has four vertices on a diamond: -X, +Z, +X and -Z.
        int[][] ring = new int[segments + 1][4];
        for (int k = 0; k <= segments; k++) {
            double height = (double) k / segments;
            // Rings climb from -0.5 to 0.5 - tip, and the width falls from 1 to taper. With 3
            // segments and the default tip and taper, the rings sit at y = -0.5, -0.267, -0.033
            // and 0.2, and the top ring is 0.7 wide.
            double y = -0.5 + height * (1 - tip);
            double w = Mth.lerp(height, 1, taper);
            ring[k][0] = m.vert(-0.5 * w, y, 0);
            ring[k][1] = m.vert(0, y, 0.5 * w);
            ring[k][2] = m.vert(0.5 * w, y, 0);
            ring[k][3] = m.vert(0, y, -0.5 * w);
        }
        int point = m.vert(0, 0.5, 0);
        // The base cap runs 0, 3, 2, 1, the reverse of the side order, so it faces down.
        m.face(ring[0][0], ring[0][3], ring[0][2], ring[0][1]);
        for (int k = 0; k < segments; k++) {
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                m.face(ring[k][i], ring[k][j], ring[k + 1][j], ring[k + 1][i]);
            }
        }
        for (int i = 0; i < 4; i++) {
            m.face(ring[segments][i], ring[segments][(i + 1) % 4], point);
        }
        // Each point's reference lies on the Y axis just above its own height.
        m.orient(p -> new Vec3(0, p.y + 0.01, 0));
        return m;
    }

    /** A ring of tube sections lying flat in the XZ plane. */
    private static ItemMesh torus(int sides, int tube, double thickness) {
        ItemMesh m = new ItemMesh();
        // Thickness 0.35 gives a tube radius of 0.0875 and a centre-line radius of 0.4125, so the
        // outer edge reaches 0.5. The vertical extent uses 0.5 * sin(lat), so it spans the full
        // unit height whatever the thickness.
        double tubeR = 0.25 * thickness;
        double ringR = 0.5 - tubeR;
        int[][] grid = new int[sides][tube];
        for (int i = 0; i < sides; i++) {
            double lon = (float) (Math.PI * 2) * i / sides;
            for (int j = 0; j < tube; j++) {
                double lat = (float) (Math.PI * 2) * j / tube;
                double r = ringR + tubeR * Math.cos(lat);
                grid[i][j] = m.vert(r * Math.cos(lon), 0.5 * Math.sin(lat),
                        r * Math.sin(lon));
            }
        }
        for (int i = 0; i < sides; i++) {
            // Both indices wrap, so the grid closes on itself in both directions and needs no
            // caps.
            int nextI = (i + 1) % sides;
            for (int j = 0; j < tube; j++) {
                int nextJ = (j + 1) % tube;
                m.face(grid[i][j], grid[i][nextJ], grid[nextI][nextJ], grid[nextI][j]);
            }
        }
        // Each point refers to the nearest point on the ring's centre line
        m.orient(p -> {
            Vec3 flat = new Vec3(p.x, 0, p.z);
            // A point on the Y axis has no direction to normalise, so it falls back to the origin.
            return flat.lengthSqr() < 1e-12 ? Vec3.ZERO
                    : flat.normalize().scale(ringR);
        });
        return m;
    }

    /** A flat sheet, optionally grid-subdivided. */
    private static ItemMesh plane(int segments) {
        ItemMesh m = new ItemMesh();
        int[][] grid = new int[segments + 1][segments + 1];
        for (int i = 0; i <= segments; i++) {
            for (int j = 0; j <= segments; j++) {
                // Vertices span -0.5 to 0.5 in X and Z at y = 0; with 2 segments, the coordinates
                // are -0.5, 0 and 0.5.
                grid[i][j] = m.vert(-0.5 + (double) i / segments, 0,
                        -0.5 + (double) j / segments);
            }
        }
        for (int i = 0; i < segments; i++) {
            for (int j = 0; j < segments; j++) {
                m.face(grid[i][j], grid[i][j + 1], grid[i + 1][j + 1],
                        grid[i + 1][j]);
            }
        }
        // Every point's reference lies one unit straight below it.
        m.orient(p -> p.subtract(0, 1, 0));
        return m;
    }
}
