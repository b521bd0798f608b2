// Stand-in for NeoForge's BakedModelWrapper: a baked model that forwards to the one it wraps.
package net.neoforged.neoforge.client.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;

public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) { this.originalModel = originalModel; }

    @Override public ItemOverrides getOverrides() { return originalModel.getOverrides(); }
}
