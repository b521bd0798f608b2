// Stand-in for Minecraft's Vec2: a 2D float vector (also used for x/y rotations).
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0f, 0f);
    public final float x, y;
    public Vec2(float x, float y) { this.x = x; this.y = y; }
    public Vec2 scale(float f) { return new Vec2(x * f, y * f); }
    public Vec2 add(Vec2 o) { return new Vec2(x + o.x, y + o.y); }
    public float dot(Vec2 o) { return x * o.x + y * o.y; }
    public float length() { return (float) Math.sqrt(x * x + y * y); }
    /**
     * Minecraft's Vec2 only overloads equals(Vec2), so its hashing stays identity-based.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec2 v && v.x == x && v.y == y; }
    @Override public int hashCode() { return 31 * Float.hashCode(x) + Float.hashCode(y); }
}
