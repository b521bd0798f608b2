// Stand-in for Minecraft's NativeImage: a real ARGB pixel array (PNG read with javax.imageio).
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; this.pixels = new int[width * height]; }
    public NativeImage(Format format, int width, int height, boolean clear) { this(width, height, clear); }
    public static NativeImage read(InputStream in) throws IOException {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) {
            int argb = img.getRGB(x, y);
            out.pixels[y * out.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16 & 0xFF);
        }
        return out;
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** ABGR, as Minecraft stores it. */
    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
    public void copyFrom(NativeImage o) { System.arraycopy(o.pixels, 0, pixels, 0, Math.min(pixels.length, o.pixels.length)); }
    /**
     * Both texture transfers do nothing here; Minecraft moves pixels between this image and the
     * bound GL texture.
     */
    public void downloadTexture(int level, boolean opaque) {}
    public void upload(int level, int x, int y, boolean mipmap) {}
    /**
     * Frees nothing, unlike Minecraft, which releases the native pixel memory.
     */
    public void close() {}

    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }
}
