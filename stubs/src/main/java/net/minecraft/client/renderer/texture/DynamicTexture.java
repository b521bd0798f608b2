// Stand-in for Minecraft's DynamicTexture: holds its NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    public DynamicTexture(NativeImage image) { this.pixels = image; }
    public DynamicTexture(int w, int h, boolean clear) { this(new NativeImage(w, h, clear)); }
    public NativeImage getPixels() { return pixels; }
    /**
     * Sends nothing to the GPU, unlike Minecraft.
     */
    public void upload() {}
    public void close() { if (pixels != null) pixels.close(); pixels = null; super.close(); }
}
