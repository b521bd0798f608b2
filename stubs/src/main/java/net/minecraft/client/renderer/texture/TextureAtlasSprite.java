// Stand-in for Minecraft's TextureAtlasSprite: a sprite's name and atlas; the whole atlas as its UV range.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlas, name;
    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) { this.atlas = atlas; this.name = name; }
}
