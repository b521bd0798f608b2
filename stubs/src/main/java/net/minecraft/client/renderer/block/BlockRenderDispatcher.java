// Stand-in for Minecraft's BlockRenderDispatcher: its block model shaper.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final BlockModelShaper shaper = new BlockModelShaper();
    public BlockModelShaper getBlockModelShaper() { return shaper; }
}
