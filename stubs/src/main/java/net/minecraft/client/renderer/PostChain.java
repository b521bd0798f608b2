// Stand-in for Minecraft's PostChain: a named post effect holding its passes; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class PostChain implements AutoCloseable {
    private final ResourceLocation id;
    protected final List<PostPass> passes = new ArrayList<>();
    public PostChain(ResourceLocation id) { this.id = id; }
    public String getName() { return id.toString(); }
    public void process(float partialTick) {}
    public void resize(int w, int h) {}
    public void close() {}
}
