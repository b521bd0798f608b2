/*
 * Renders the shopkeeper entity with the standard player body and one fixed skin texture, the same
 * for every instance.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileShopkeeperEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the Domicile shopkeeper with the player model in the shopkeeper's robe skin.
 */
public class DomicileShopkeeperRenderer extends MobRenderer<DomicileShopkeeperEntity, PlayerModel<DomicileShopkeeperEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/domicile_shopkeeper.png");

    public DomicileShopkeeperRenderer(EntityRendererProvider.Context context) {
        // The false flag picks the wide-arm player model to match the baked PLAYER layer; 0.5 is
        // the shadow radius MobRenderer draws.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(DomicileShopkeeperEntity entity) {
        return TEXTURE;
    }
}
