// Stand-in for Minecraft's Mth: the maths helpers this mod calls.
package net.minecraft.util;

import java.util.UUID;

public class Mth {
    public static final float PI = (float) Math.PI, HALF_PI = (float) (Math.PI / 2), TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180), RAD_TO_DEG = (float) (180 / Math.PI);
    /**
     * Computes exact values with Math.sin and Math.cos, whereas Minecraft's Mth reads sine and
     * cosine from a 65536-entry lookup table, so game results can differ slightly in the low
     * digits.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sin(double v) { return (float) Math.sin(v); }
    public static float cos(double v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double absMax(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int lerpInt(float t, int a, int b) { return a + floor(t * (b - a)); }
    public static int lerpDiscrete(float t, int a, int b) { int d = b - a; return a + floor(t * (d - 1)) + (t > 0 ? 1 : 0); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static double rotLerp(double t, double a, double b) { return a + t * wrapDegrees(b - a); }
    public static int wrapDegrees(int d) { int r = d % 360; if (r >= 180) r -= 360; if (r < -180) r += 360; return r; }
    public static float wrapDegrees(float d) { float r = d % 360f; if (r >= 180f) r -= 360f; if (r < -180f) r += 360f; return r; }
    public static double wrapDegrees(double d) { double r = d % 360.0; if (r >= 180.0) r -= 360.0; if (r < -180.0) r += 360.0; return r; }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float approach(float v, float target, float step) { step = Math.abs(step); return v < target ? clamp(v + step, v, target) : clamp(v - step, target, v); }
    public static float approachDegrees(float v, float target, float step) { float d = degreesDifference(v, target); return approach(v, v + d, step); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }
    public static int square(int v) { return v * v; }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static long square(long v) { return v * v; }
    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }
    public static int nextInt(RandomSource r, int lo, int hi) { return lo >= hi ? lo : r.nextInt(hi - lo + 1) + lo; }
    public static float nextFloat(RandomSource r, float lo, float hi) { return lo >= hi ? lo : r.nextFloat() * (hi - lo) + lo; }
    public static double nextDouble(RandomSource r, double lo, double hi) { return lo >= hi ? lo : r.nextDouble() * (hi - lo) + lo; }
    public static UUID createInsecureUUID(RandomSource r) { return new UUID(r.nextLong() & -61441L | 16384L, r.nextLong() & 0x3FFFFFFFFFFFFFFFL | Long.MIN_VALUE); }
    public static long getSeed(int x, int y, int z) { long s = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y; s = s * s * 42317861L + s * 11L; return s >> 16; }
    public static long getSeed(net.minecraft.core.Vec3i p) { return getSeed(p.getX(), p.getY(), p.getZ()); }
    public static int murmurHash3Mixer(int h) { h ^= h >>> 16; h *= -2048144789; h ^= h >>> 13; h *= -1028477387; return h ^ h >>> 16; }
    public static long murmurHash3Mixer(long h) { h ^= h >>> 33; h *= -49064778989728563L; h ^= h >>> 33; h *= -4265267296055464877L; return h ^ h >>> 33; }
    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6f) % 6; float f = h * 6f - (float) Math.floor(h * 6f);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s), r, g, b;
        switch (i) { case 0 -> { r = v; g = t; b = p; } case 1 -> { r = q; g = v; b = p; } case 2 -> { r = p; g = v; b = t; }
            // A hue of -1/6 or lower makes i negative and lands here, giving the case-5 colour,
            // whereas Minecraft's Mth throws a RuntimeException for any i outside 0 to 5.
            case 3 -> { r = p; g = q; b = v; } case 4 -> { r = t; g = p; b = v; } default -> { r = v; g = p; b = q; } }
        return clamp((int) (r * 255f), 0, 255) << 16 | clamp((int) (g * 255f), 0, 255) << 8 | clamp((int) (b * 255f), 0, 255);
    }
    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }
    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < 1e-5; }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < 1e-5f; }
    public static int sign(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
}
