// Stand-in for GeckoLib's Color: an ARGB colour.
package software.bernie.geckolib.util;

public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF), RED = new Color(0xFFFF0000), GREEN = new Color(0xFF00FF00), BLUE = new Color(0xFF0000FF);
    public static Color ofARGB(int a, int r, int g, int b) { return new Color((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255); }
    public static Color ofARGB(float a, float r, float g, float b) { return ofARGB((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255)); }
    public int getColor() { return argbInt; }
    public int getAlpha() { return argbInt >>> 24; }
    public int getRed() { return argbInt >> 16 & 255; }
    public int getGreen() { return argbInt >> 8 & 255; }
    public int getBlue() { return argbInt & 255; }
}
