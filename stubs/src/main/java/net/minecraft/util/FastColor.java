// Stand-in for Minecraft's FastColor: packs and unpacks ARGB colours.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 255; }
        public static int green(int c) { return c >> 8 & 255; }
        public static int blue(int c) { return c & 255; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int color(int a, int rgb) { return a << 24 | rgb & 0xFFFFFF; }
        public static int opaque(int c) { return c | 0xFF000000; }
    }
}
