// Stand-in for Tensura's CloneRenderer: renders clones with the player-like model and their owner's skin (drawing does nothing here).
package io.github.manasmods.tensura.client.entity.human;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class CloneRenderer extends LivingEntityRenderer<CloneEntity, PlayerLikeModel<CloneEntity>> {
    public CloneRenderer(EntityRendererProvider.Context context) { super(context, new PlayerLikeModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F); }

    @Override public ResourceLocation getTextureLocation(CloneEntity entity) { return ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"); }
}
