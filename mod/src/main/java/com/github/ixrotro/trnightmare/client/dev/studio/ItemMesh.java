/*
 * Stores a polygon mesh as one shared list of vertex positions and a list of faces of 3 or 4
 * vertex indices into it, so moving a vertex moves every face that uses it. Geometry helpers
 * compute face normals, centres and centroids, and orient turns windings outward from a given
 * interior point. Topology edits (extrude, subdivide, merge, delete, fill, flip) rewrite the face
 * list in place. Several of them renumber faces or, through compact, vertices, so index sets held
 * by callers can be stale afterwards. encodeVerts and encodeFaces write semicolon-separated text
 * that decode reads back, skipping malformed or out-of-range entries.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * A held item's box as editable geometry: one shared vertex table plus
 * quad/tri faces indexing into it, so vertex edits move the cube with no
 * gaps.
 */
public final class ItemMesh {

    /** Vertex positions in box-local coordinates. */
    public final List<Vec3> verts = new ArrayList<>();

    /** 3 or 4 vertex indices per face. */
    public final List<int[]> faces = new ArrayList<>();

    /**
     * Vec3 is immutable, so the positions can be shared; face arrays are cloned because compact
     * rewrites them in place.
     */
    public ItemMesh copy() {
        ItemMesh out = new ItemMesh();
        out.verts.addAll(verts);
        for (int[] face : faces) {
            out.faces.add(face.clone());
        }
        return out;
    }

    // --- Building ---

    public int vert(double x, double y, double z) {
        // Returns the new vertex's index, which is always the last slot.
        verts.add(new Vec3(x, y, z));
        return verts.size() - 1;
    }

    public int vert(Vec3 v) {
        verts.add(v);
        return verts.size() - 1;
    }

    public void face(int... indices) {
        // Cloned so a caller reusing its array cannot change the stored face later.
        faces.add(indices.clone());
    }

    // --- Geometry ---

    /** Unnormalized normal of a face. */
    public Vec3 normal(int[] face) {
        // A triangle uses (b-a) x (c-a); a quad crosses its diagonals (c-a) x (d-b), which is also
        // proportional to its area and averages a slightly non-planar quad.
        Vec3 a = verts.get(face[0]);
        Vec3 b = verts.get(face[1]);
        Vec3 c = verts.get(face[2]);
        if (face.length == 3) {
            return b.subtract(a).cross(c.subtract(a));
        }
        Vec3 d = verts.get(face[3]);
        return c.subtract(a).cross(d.subtract(b));
    }

    public Vec3 center(int[] face) {
        Vec3 sum = Vec3.ZERO;
        for (int index : face) {
            sum = sum.add(verts.get(index));
        }
        // Plain average of the face's corners, so each corner weighs the same.
        return sum.scale(1.0 / face.length);
    }

    public Vec3 centroid(Collection<Integer> indices) {
        // Returns zero for an empty set instead of dividing by zero.
        if (indices.isEmpty()) {
            return Vec3.ZERO;
        }
        Vec3 sum = Vec3.ZERO;
        for (int index : indices) {
            sum = sum.add(verts.get(index));
        }
        return sum.scale(1.0 / indices.size());
    }

    /** Deduped union of all vertices in the given faces. */
    public Set<Integer> faceVerts(Collection<Integer> faceIndices) {
        Set<Integer> out = new LinkedHashSet<>();
        for (int f : faceIndices) {
            // Face indices out of range are skipped silently rather than thrown.
            if (f >= 0 && f < faces.size()) {
                for (int v : faces.get(f)) {
                    out.add(v);
                }
            }
        }
        return out;
    }

    /** Whether every given vertex and face index is in range. */
    public boolean valid(Collection<Integer> vertIndices, Collection<Integer> faceIndices) {
        for (int v : vertIndices) {
            if (v < 0 || v >= verts.size()) {
                return false;
            }
        }
        for (int f : faceIndices) {
            if (f < 0 || f >= faces.size()) {
                return false;
            }
        }
        return true;
    }

    /** Flips windings so normals point away from the interior point; idempotent. */
    public void orient(UnaryOperator<Vec3> inside) {
        // inside maps each face centre to a point on the interior, for example c -> Vec3.ZERO for
        // a box around the origin; a face whose normal points toward that point is reversed, so a
        // second call changes nothing.
        for (int i = 0; i < faces.size(); i++) {
            int[] face = faces.get(i);
            Vec3 c = center(face);
            if (normal(face).dot(c.subtract(inside.apply(c))) < 0) {
                faces.set(i, reversed(face));
            }
        }
    }

    /** Faces flattened to quads, tris duplicating their last vertex. */
    public int[] quads() {
        // Four slots per face; a triangle [a,b,c] becomes [a,b,c,c].
        int[] out = new int[faces.size() * 4];
        for (int i = 0; i < faces.size(); i++) {
            int[] face = faces.get(i);
            out[i * 4] = face[0];
            out[i * 4 + 1] = face[1];
            out[i * 4 + 2] = face[2];
            out[i * 4 + 3] = face.length > 3 ? face[3] : face[2];
        }
        return out;
    }

    // --- Topology ---

    /**
     * Extrudes the selected faces' regions, stitching walls along boundary
     * edges (shared interior edges stay closed). Returns the new cap faces.
     */
    public Set<Integer> extrude(Set<Integer> selected) {
        // Counts each undirected edge across the selected faces: a count of 1 marks the region's
        // boundary, while 2 marks an edge shared inside the region, which gets no wall.
        Map<Long, Integer> edges = new HashMap<>();
        for (int f : selected) {
            int[] face = faces.get(f);
            for (int k = 0; k < face.length; k++) {
                edges.merge(edge(face[k], face[(k + 1) % face.length]), 1, Integer::sum);
            }
        }
        // One copy per distinct vertex, at the same position, so faces sharing a vertex share its
        // copy and the cap starts exactly on the old surface.
        Map<Integer, Integer> copies = new HashMap<>();
        for (int f : selected) {
            for (int v : faces.get(f)) {
                if (!copies.containsKey(v)) {
                    copies.put(v, vert(verts.get(v)));
                }
            }
        }
        List<int[]> sides = new ArrayList<>();
        for (int f : selected) {
            int[] face = faces.get(f);
            int[] cap = new int[face.length];
            for (int k = 0; k < face.length; k++) {
                int a = face[k];
                int b = face[(k + 1) % face.length];
                if (edges.get(edge(a, b)) == 1) {
                    // Wall quad a, b, b', a' follows the face's own edge direction, so walls wind
                    // consistently with the face they border.
                    sides.add(new int[] {a, b, copies.get(b), copies.get(a)});
                }
                cap[k] = copies.get(a);
            }
            // The cap replaces the selected face at the same index; the original vertices stay in
            // use by neighbouring faces and the new walls.
            faces.set(f, cap);
        }
        faces.addAll(sides);
        // Because caps keep their face indices, the returned set holds the same numbers as the
        // input.
        return new LinkedHashSet<>(selected);
    }

    /**
     * Splits every target face: quads into 4, tris into 4 via shared edge
     * midpoints. An empty target splits all faces. Returns the new faces.
     */
    public Set<Integer> subdivide(Set<Integer> selected) {
        // Midpoints are keyed by undirected edge across all faces, so two split faces sharing an
        // edge reuse one midpoint vertex and leave no crack.
        Map<Long, Integer> mids = new HashMap<>();
        List<int[]> out = new ArrayList<>();
        Set<Integer> made = new LinkedHashSet<>();
        for (int f = 0; f < faces.size(); f++) {
            int[] face = faces.get(f);
            // The face list is rebuilt in order, so indices after any split face shift; splitting
            // face 0 of two faces gives pieces 0 to 3 and moves the old face 1 to 4.
            if (!selected.isEmpty() && !selected.contains(f)) {
                out.add(face);
                continue;
            }
            int start = out.size();
            // A quad splits into 4 quads around a new centre vertex; each piece keeps the parent's
            // winding.
            if (face.length == 4) {
                int ab = mid(mids, face[0], face[1]);
                int bc = mid(mids, face[1], face[2]);
                int cd = mid(mids, face[2], face[3]);
                int da = mid(mids, face[3], face[0]);
                int c = vert(center(face));
                out.add(new int[] {face[0], ab, c, da});
                out.add(new int[] {ab, face[1], bc, c});
                out.add(new int[] {c, bc, face[2], cd});
                out.add(new int[] {da, c, cd, face[3]});
            } else {
                // Triangles split into three corner triangles plus the middle one made from the
                // three midpoints.
                int ab = mid(mids, face[0], face[1]);
                int bc = mid(mids, face[1], face[2]);
                int ca = mid(mids, face[2], face[0]);
                out.add(new int[] {face[0], ab, ca});
                out.add(new int[] {ab, face[1], bc});
                out.add(new int[] {ca, bc, face[2]});
                out.add(new int[] {ab, bc, ca});
            }
            for (int i = start; i < out.size(); i++) {
                made.add(i);
            }
        }
        faces.clear();
        faces.addAll(out);
        return made;
    }

    /**
     * Collapses the selected vertices to their centroid at the lowest index.
     * Faces that degenerate below 3 distinct vertices are dropped.
     */
    public void merge(Set<Integer> selected) {
        // Merging needs at least two vertices.
        if (selected.size() < 2) {
            return;
        }
        // The lowest selected index keeps the centroid; the other merged vertices lose all
        // references and compact removes them.
        int keep = Integer.MAX_VALUE;
        for (int v : selected) {
            keep = Math.min(keep, v);
        }
        verts.set(keep, centroid(selected));
        List<int[]> out = new ArrayList<>();
        for (int[] face : faces) {
            List<Integer> loop = new ArrayList<>();
            for (int v : face) {
                int mapped = selected.contains(v) ? keep : v;
                // Collapses runs of the same vertex; for example quad [0,1,2,3] merging {1,2} maps
                // to [0,1,1,3] and becomes the triangle [0,1,3].
                if (loop.isEmpty() || loop.get(loop.size() - 1) != mapped) {
                    loop.add(mapped);
                }
            }
            // The loop is cyclic, so a matching first and last entry is also a repeat.
            if (loop.size() > 1 && loop.get(0).equals(loop.get(loop.size() - 1))) {
                loop.remove(loop.size() - 1);
            }
            // Drops faces left with fewer than 3 corners or with a repeated non-adjacent corner.
            if (loop.size() >= 3 && new LinkedHashSet<>(loop).size() == loop.size()) {
                out.add(loop.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        faces.clear();
        faces.addAll(out);
        // compact renumbers the vertices, so the kept vertex may end up at a lower index.
        compact();
    }

    /** Removes vertices and every face touching them; orphans drop. */
    public void deleteVerts(Set<Integer> selected) {
        // Any face touching a selected vertex goes; the vertices then have no references, and
        // compact deletes them together with every other unused vertex.
        faces.removeIf(face -> {
            for (int v : face) {
                if (selected.contains(v)) {
                    return true;
                }
            }
            return false;
        });
        compact();
    }

    /** Removes faces, then drops the vertices no face still uses. */
    public void deleteFaces(Set<Integer> selected) {
        // Remaining faces move down to fill the gaps, so later face indices change.
        List<int[]> out = new ArrayList<>();
        for (int f = 0; f < faces.size(); f++) {
            if (!selected.contains(f)) {
                out.add(faces.get(f));
            }
        }
        faces.clear();
        faces.addAll(out);
        compact();
    }

    /**
     * Fills a face from 3 or 4 selected vertices: winds a quad around its
     * centroid, orients the normal toward the viewer, and appends the face.
     * Returns the new face index, or -1 unless 3 or 4 vertices are given.
     */
    public int fill(List<Integer> ordered, Vec3 toViewer) {
        // Only 3 or 4 vertices form a face.
        if (ordered.size() < 3 || ordered.size() > 4) {
            return -1;
        }
        int[] face = ordered.stream().mapToInt(Integer::intValue).toArray();
        if (face.length == 4) {
            // Takes a normal from corners 0, 1, 2, or from 0, 2, 3 if the first three are nearly
            // collinear, then builds an in-plane basis from u (toward corner 0) and w = n x u and
            // sorts corners by angle around the centre; four square corners given in Z order come
            // out as a loop.
            Vec3 c = center(face);
            Vec3 n = verts.get(face[1]).subtract(verts.get(face[0]))
                    .cross(verts.get(face[2]).subtract(verts.get(face[0])));
            if (n.lengthSqr() < 1e-12) {
                n = verts.get(face[2]).subtract(verts.get(face[0]))
                        .cross(verts.get(face[3]).subtract(verts.get(face[0])));
            }
            Vec3 u = verts.get(face[0]).subtract(c);
            Vec3 w = n.cross(u);
            Integer[] boxed = {face[0], face[1], face[2], face[3]};
            Arrays.sort(boxed, (p, q) -> Double.compare(
                    angle(verts.get(p).subtract(c), u, w),
                    angle(verts.get(q).subtract(c), u, w)));
            face = new int[] {boxed[0], boxed[1], boxed[2], boxed[3]};
        }
        // Reverses the face if its normal points away from the viewer.
        if (normal(face).dot(toViewer) < 0) {
            face = reversed(face);
        }
        faces.add(face);
        return faces.size() - 1;
    }

    /** Reverses winding on the selected faces. */
    public void flip(Set<Integer> selected) {
        // Reversing twice restores the original winding.
        for (int f : selected) {
            faces.set(f, reversed(faces.get(f)));
        }
    }

    // --- Plumbing ---

    /** Drops unused vertices and remaps face indices. */
    public void compact() {
        // Slots left at -1 mark vertices no face uses; kept vertices are renumbered in the order
        // faces first reach them, and the face arrays are rewritten in place.
        int[] remap = new int[verts.size()];
        Arrays.fill(remap, -1);
        List<Vec3> kept = new ArrayList<>();
        for (int[] face : faces) {
            for (int v : face) {
                if (remap[v] < 0) {
                    remap[v] = kept.size();
                    kept.add(verts.get(v));
                }
            }
        }
        for (int[] face : faces) {
            for (int k = 0; k < face.length; k++) {
                face[k] = remap[face[k]];
            }
        }
        verts.clear();
        verts.addAll(kept);
    }

    /** Verts as "x,y,z;x,y,z;..." with trimmed floats. */
    public String encodeVerts() {
        StringBuilder out = new StringBuilder();
        for (Vec3 v : verts) {
            // Puts a separator before every entry except the first, so an empty mesh encodes as an
            // empty string.
            if (!out.isEmpty()) {
                out.append(';');
            }
            out.append(number(v.x)).append(',').append(number(v.y)).append(',').append(number(v.z));
        }
        return out.toString();
    }

    /** Faces as "a,b,c[,d];a,b,c..." - tri faces carry no duplicate vertex. */
    public String encodeFaces() {
        StringBuilder out = new StringBuilder();
        for (int[] face : faces) {
            if (!out.isEmpty()) {
                out.append(';');
            }
            for (int k = 0; k < face.length; k++) {
                if (k > 0) {
                    out.append(',');
                }
                out.append(face[k]);
            }
        }
        return out.toString();
    }

    /**
     * Vertex entries without exactly 3 parts are skipped, which shifts the indices of later
     * vertices; an unreadable coordinate becomes 0.0 through parse.
     */
    public static ItemMesh decode(String verts, String faces) {
        ItemMesh mesh = new ItemMesh();
        if (verts != null && !verts.isBlank()) {
            for (String entry : verts.split(";")) {
                String[] parts = entry.split(",");
                if (parts.length == 3) {
                    mesh.vert(parse(parts[0]), parse(parts[1]), parse(parts[2]));
                }
            }
        }
        if (faces != null && !faces.isBlank()) {
            for (String entry : faces.split(";")) {
                String[] parts = entry.split(",");
                if (parts.length < 3 || parts.length > 4) {
                    continue;
                }
                int[] face = new int[parts.length];
                boolean ok = true;
                for (int k = 0; k < parts.length; k++) {
                    try {
                        face[k] = Integer.parseInt(parts[k].trim());
                    } catch (NumberFormatException e) {
                        ok = false;
                        break;
                    }
                    // Indices are checked only against vertices already decoded, so the vertex
                    // text must be complete; a face with any bad or out-of-range index is dropped
                    // whole.
                    ok &= face[k] >= 0 && face[k] < mesh.verts.size();
                }
                if (ok) {
                    mesh.faces.add(face);
                }
            }
        }
        return mesh;
    }

    public static int[] reversed(int[] face) {
        int[] out = new int[face.length];
        for (int k = 0; k < face.length; k++) {
            out[k] = face[face.length - 1 - k];
        }
        return out;
    }

    private int mid(Map<Long, Integer> mids, int a, int b) {
        // The midpoint is added only on the first request for an edge; later calls for the same
        // edge, in either direction, return the stored index.
        return mids.computeIfAbsent(edge(a, b), key -> vert(verts.get(a).add(verts.get(b)).scale(0.5)));
    }

    private static long edge(int a, int b) {
        // Smaller index in the high 32 bits, larger in the low, so (1,2) and (2,1) give the same
        // key; the mask keeps the low half from sign-extending over the high one.
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
    }

    private static double angle(Vec3 p, Vec3 u, Vec3 w) {
        // Angle of p in the u, w basis, in the range -pi to pi.
        return Math.atan2(p.dot(w), p.dot(u));
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static String number(double value) {
        // Locale.ROOT keeps the decimal point as '.'; trailing zeros and then a bare dot are
        // stripped, so 1.50000 gives 1.5 and 2.00000 gives 2, while -0.000001 rounds to -0.00000,
        // strips to -0 and is turned into 0.
        String text = String.format(Locale.ROOT, "%.5f", value);
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text.equals("-0") ? "0" : text;
    }
}
