// Stand-in for Minecraft's RenderTarget: size and state, no GL buffers.
package com.mojang.blaze3d.pipeline;

/**
 * bindWrite and clear do nothing; getColorTextureId always returns -1.
 */
public abstract class RenderTarget {
    public int width, height, filterMode;
    public final boolean useDepth;
    private int colorTextureId = -1;
    protected RenderTarget(boolean useDepth) { this.useDepth = useDepth; }
    public void resize(int w, int h, boolean clearError) { width = w; height = h; }
    public void setFilterMode(int mode) { filterMode = mode; }
    public void bindWrite(boolean setViewport) {}
    public void clear(boolean clearError) {}
    public void destroyBuffers() { colorTextureId = -1; }
    public int getColorTextureId() { return colorTextureId; }
}
