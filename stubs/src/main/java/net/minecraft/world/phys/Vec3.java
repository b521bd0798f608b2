// Stand-in for Minecraft's Vec3: an immutable 3D vector with the maths this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vec3(Vector3f v) { this(v.x(), v.y(), v.z()); }

    public static Vec3 atLowerCornerOf(Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }
    public static Vec3 atLowerCornerWithOffset(Vec3i p, double dx, double dy, double dz) { return new Vec3(p.getX() + dx, p.getY() + dy, p.getZ() + dz); }
    public static Vec3 atCenterOf(Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0.5, 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0, 0.5); }
    /**
     * This uses exact Math.cos and Math.sin on doubles. The game uses Mth's float lookup tables,
     * so results differ slightly in the low digits.
     */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        double fy = Math.cos(-yRot * (Math.PI / 180) - Math.PI), gy = Math.sin(-yRot * (Math.PI / 180) - Math.PI);
        double hx = -Math.cos(-xRot * (Math.PI / 180)), ix = Math.sin(-xRot * (Math.PI / 180));
        return new Vec3(gy * hx, ix, fy * hx);
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public Vec3 normalize() { double d = Math.sqrt(x * x + y * y + z * z); return d < 1.0E-5 ? ZERO : new Vec3(x / d, y / d, z / d); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public boolean closerThan(Vec3 p, double d) { return distanceToSqr(p) < d * d; }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double distanceToSqr(double px, double py, double pz) { double a = px - x, b = py - y, c = pz - z; return a * a + b * b + c * c; }
    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 reverse() { return scale(-1); }
    public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(x * x + z * z); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public Vec3 lerp(Vec3 o, double t) { return new Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t); }
    /**
     * The game computes these rotations with Mth's float cos and sin, so results can differ
     * slightly from these exact double ones.
     */
    public Vec3 xRot(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x, y * c + z * s, z * c - y * s); }
    public Vec3 yRot(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + z * s, y, z * c - x * s); }
    public Vec3 zRot(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + y * s, y * c - x * s, z); }
    public double get(Direction.Axis axis) { return axis.choose(x, y, z); }
    public Vec3 with(Direction.Axis axis, double v) {
        return new Vec3(axis == Direction.Axis.X ? v : x, axis == Direction.Axis.Y ? v : y, axis == Direction.Axis.Z ? v : z);
    }
    public Vec3 relative(Direction d, double len) { return add(d.getStepX() * len, d.getStepY() * len, d.getStepZ() * len); }
    /**
     * This compares with ==, so 0.0 equals -0.0 and NaN never matches. The game's Vec3 compares
     * with Double.compare, which reverses both cases.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
