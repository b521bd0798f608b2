package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.lineage.LineageEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders lineage entities on the slim (Alex) player model with a {@link SubordinateBustLayer}
 * and the {@link LineageCosmeticLayer parts engine}.
 *
 * <p>
 * The skin comes from the entity's genes, falling back to its angel texture; non-lineage
 * entities get the vanilla Alex skin.
 */
public class LineageRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

    private static final ResourceLocation FALLBACK =
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png");

    public LineageRenderer(EntityRendererProvider.Context ctx) {
        // The true flag selects slim arms; 0.5 is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5f);
        // The bust layer is added first, so it renders before the cosmetic parts.
        addLayer(new SubordinateBustLayer(this));
        addLayer(new LineageCosmeticLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        if (entity instanceof LineageEntity lineage) {
            // A gene-derived skin wins; the angel texture is used only when none resolves.
            ResourceLocation skin = OgreSkins.texture(lineage.genes());
            return skin != null ? skin : lineage.angelTexture();
        }
        return FALLBACK;
    }
}
