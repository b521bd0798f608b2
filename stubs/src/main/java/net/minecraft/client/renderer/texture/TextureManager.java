// Stand-in for Minecraft's TextureManager: a real map from id to texture.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    public void register(ResourceLocation id, AbstractTexture tex) { AbstractTexture old = textures.put(id, tex); if (old != null && old != tex) old.close(); }
    /**
     * Unknown ids get a blank texture or empty atlas, not one loaded from resources.
     */
    public AbstractTexture getTexture(ResourceLocation id) { return textures.computeIfAbsent(id, k -> id.getPath().startsWith("textures/atlas/") ? new TextureAtlas(id) : new DynamicTexture(1, 1, true)); }
    public void release(ResourceLocation id) { AbstractTexture t = textures.remove(id); if (t != null) t.close(); }
}
