// Stand-in for Minecraft's MeshData: what a BufferBuilder built.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) implements AutoCloseable {
    public void close() {}
}
