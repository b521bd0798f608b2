// Stand-in for Minecraft's EntityModelSet: layer definitions by location (the player layers built in), baked on demand.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Starts with only the player, slim player, armour and villager layers, unlike Minecraft's set,
 * which holds every game layer; any other layer needs register, a method Minecraft's set lacks, or
 * else bakeLayer throws.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.VILLAGER, LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        for (ModelLayerLocation l : new ModelLayerLocation[]{ModelLayers.PLAYER_INNER_ARMOR, ModelLayers.PLAYER_SLIM_INNER_ARMOR})
            roots.put(l, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5f), 0f), 64, 32));
        for (ModelLayerLocation l : new ModelLayerLocation[]{ModelLayers.PLAYER_OUTER_ARMOR, ModelLayers.PLAYER_SLIM_OUTER_ARMOR})
            roots.put(l, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1f), 0f), 64, 32));
    }
    public void register(ModelLayerLocation location, LayerDefinition def) { roots.put(location, def); }
    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition def = roots.get(location);
        if (def == null) throw new IllegalArgumentException("No model for layer " + location);
        return def.bakeRoot();
    }
}
