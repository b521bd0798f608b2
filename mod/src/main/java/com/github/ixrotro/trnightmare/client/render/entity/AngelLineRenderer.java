/*
 * Renders angel-line mobs with the slim player model and a wing layer, choosing the skin texture
 * each time it is drawn. Angel-line entities get the skin that AngelSkins composites for them, and
 * the slim Alex skin is used when AngelSkins has none or when the entity is any other
 * PlayerLikeEntity.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.angel.AbstractAngelLineEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AngelLineRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {
    private static final ResourceLocation FALLBACK = ResourceLocation.withDefaultNamespace(
            "textures/entity/player/slim/alex.png");

    public AngelLineRenderer(EntityRendererProvider.Context context) {
        // The slim layer is paired with the slim-arms flag true, so arm geometry matches the
        // texture width, and 0.5 is the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5F);
        this.addLayer(new AngelWingLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        if (entity instanceof AbstractAngelLineEntity angel) {
            ResourceLocation custom = AngelSkins.texture(angel);
            // AngelSkins gives null for a line with no palette or a layer it could not load, so
            // this fallback keeps every angel drawable.
            return custom != null ? custom : FALLBACK;
        }
        return FALLBACK;
    }
}
