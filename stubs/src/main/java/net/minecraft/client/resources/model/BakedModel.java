// Stand-in for Minecraft's BakedModel: a baked model's item overrides.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface BakedModel {
    ItemOverrides getOverrides();
    default ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }

    /** A model with no geometry and no overrides. */
    class Plain implements BakedModel {
        public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }
}
