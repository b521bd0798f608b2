package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for ogres, on the slim player model. The texture is the skin
 * {@link OgreSkins} composes from the ogre's genes, or the entity's own texture
 * when that can't be built.
 */
public class OgreRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

    /**
     * Used only for entities that aren't ogres.
     */
    private static final ResourceLocation FALLBACK =
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png");

    public OgreRenderer(EntityRendererProvider.Context context) {
        // true selects slim arms; 0.5 is the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5f);
        // Layers draw in the order added, so the bust layer goes under the cosmetics.
        this.addLayer(new SubordinateBustLayer(this));
        // trnightmare:oni/* cosmetic layers (horns, fangs, markings).
        this.addLayer(new OgreCosmeticLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        if (entity instanceof AbstractOgreEntity ogre) {
            CompoundTag genes = ogre.genes();
            ResourceLocation recolored = OgreSkins.texture(genes);
            // null means a required skin layer image is missing; the ogre's own texture is used
            // instead.
            return recolored != null ? recolored : ogre.angelTexture();
        }
        return FALLBACK;
    }
}
