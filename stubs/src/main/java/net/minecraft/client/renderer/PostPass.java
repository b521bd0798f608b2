// Stand-in for Minecraft's PostPass: one named pass of a post effect and its shader.
package net.minecraft.client.renderer;

public class PostPass implements AutoCloseable {
    private final String name;
    public PostPass(String name) { this.name = name; }
    public String getName() { return name; }
    public void close() {}
}
