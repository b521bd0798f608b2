/*
 * Renders the afterimage entity as a player body, choosing the slim or wide model and the matching
 * default skin from the entity's slim flag every frame. Both models are baked once in the
 * constructor; render swaps the active model just before the base LivingEntityRenderer draws, and
 * getTextureLocation reads the same flag, so model and skin stay matched. A mirrored-armor layer
 * is added, and name tags are hidden.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a Projection Sorcery afterimage as its source player's body (wide or slim), with the player's
 * armor mirrored by {@link ProjectionMirroredArmorLayer}.
 */
public class ProjectionAfterimageRenderer extends LivingEntityRenderer<ProjectionAfterimageEntity, PlayerModel<ProjectionAfterimageEntity>> {
    private static final ResourceLocation WIDE = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM = ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png");
    /**
     * The wide model is the one given to super, kept so the renderer can switch back after drawing
     * a slim entity.
     */
    private final PlayerModel<ProjectionAfterimageEntity> wideModel;
    private final PlayerModel<ProjectionAfterimageEntity> slimModel;

    public ProjectionAfterimageRenderer(EntityRendererProvider.Context context) {
        // Shadow radius 0, so no shadow is drawn.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0f);
        this.wideModel = this.model;
        // The true flag selects slim arms, matching the slim baked layer.
        this.slimModel = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.addLayer(new ProjectionMirroredArmorLayer(this, context));
    }

    /** Switches the body to the slim or wide arms before a render pass. */
    public void selectBodyModel(boolean slim) {
        // Replaces the shared model field, so it governs every later draw by this renderer until
        // called again.
        this.model = slim ? slimModel : wideModel;
    }

    @Override
    public void render(ProjectionAfterimageEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Must run before super.render, which draws with whatever this.model holds.
        selectBodyModel(entity.isSlimModel());
        super.render(entity, yaw, partialTicks, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ProjectionAfterimageEntity entity) {
        return entity.isSlimModel() ? SLIM : WIDE;
    }

    @Override
    protected boolean shouldShowName(ProjectionAfterimageEntity entity) {
        // Hides the name tag for every afterimage.
        return false;
    }
}
