// Stand-in for Minecraft's AbstractTexture: a texture with an id; no GL.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;
    public int getId() { if (id == -1) id = nextId++; return id; }
    public void releaseId() { id = -1; }
    public void setFilter(boolean blur, boolean mipmap) {}
    public void close() { releaseId(); }
}
