// Stand-in for Minecraft's PoseStack: a real stack of transforms (joml), no drawing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }
    public void scale(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) { if (x < 0) p.normal.scale(-1f); return; }
        float ix = 1f / x, iy = 1f / y, iz = 1f / z, f = (float) Math.cbrt(ix * iy * iz);
        p.normal.scale(f * ix, f * iy, f * iz);
    }
    public void mulPose(Quaternionf q) { Pose p = stack.getLast(); p.pose.rotate(q); p.normal.rotate(q); }
    public void rotateAround(Quaternionf q, float x, float y, float z) { Pose p = stack.getLast(); p.pose.rotateAround(q, x, y, z); p.normal.rotate(q); }
    /**
     * Leaves the normal matrix unchanged; Minecraft also updates it unless the matrix is a pure
     * translation.
     */
    public void mulPose(Matrix4f m) { Pose p = stack.getLast(); p.pose.mul(m); }
    public void pushPose() { Pose p = stack.getLast(); stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
    public void popPose() { stack.removeLast(); }
    public Pose last() { return stack.getLast(); }
    public boolean clear() { return stack.size() == 1; }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
