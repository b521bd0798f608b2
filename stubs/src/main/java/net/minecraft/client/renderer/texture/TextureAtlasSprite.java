// Stand-in for Minecraft's TextureAtlasSprite: a sprite's name and atlas; the whole atlas as its UV range.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlas, name;
    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) { this.atlas = atlas; this.name = name; }
    public ResourceLocation atlasLocation() { return atlas; }
    public ResourceLocation contentsName() { return name; }
    public float getU0() { return 0f; }
    public float getU1() { return 1f; }
    public float getV0() { return 0f; }
    public float getV1() { return 1f; }
    public float getU(float f) { return f; }
    public float getV(float f) { return f; }
}
