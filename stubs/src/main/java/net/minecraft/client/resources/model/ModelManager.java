// Stand-in for Minecraft's ModelManager: baked models by location (the host registers them).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

public class ModelManager {
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final BakedModel missing = new BakedModel.Plain();
    public BakedModel getModel(ModelResourceLocation id) { return models.getOrDefault(id, missing); }
}
