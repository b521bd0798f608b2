// Stand-in for Minecraft's BakedModel: a baked model's item overrides.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;

public interface BakedModel {
    ItemOverrides getOverrides();

    /** A model with no geometry and no overrides. */
    class Plain implements BakedModel {
        public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }
}
