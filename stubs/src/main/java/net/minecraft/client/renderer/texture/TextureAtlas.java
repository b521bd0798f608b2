// Stand-in for Minecraft's TextureAtlas: a named atlas holding its sprites.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    public TextureAtlas(ResourceLocation location) { this.location = location; }
    public ResourceLocation location() { return location; }
    /**
     * Unknown names get a new sprite in this stub, where Minecraft returns its missing sprite.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) { return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, n)); }
}
