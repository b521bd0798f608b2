// Stand-in for Minecraft's BufferBuilder: counts the vertices it is given; nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; }
    public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    /**
     * Attributes are dropped unchecked; Minecraft rejects a vertex that lacks an element its
     * format needs.
     */
    public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    public VertexConsumer setUv(float u, float v) { return this; }
    public VertexConsumer setUv1(int u, int v) { return this; }
    public VertexConsumer setUv2(int u, int v) { return this; }
    public VertexConsumer setNormal(float x, float y, float z) { return this; }
    public int vertexCount() { return vertices; }
    public MeshData build() { return vertices == 0 ? null : new MeshData(mode, format, vertices); }
    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, format, vertices);
    }
}
