/*
 * Draws vanilla player armor on a projection afterimage, matching the armor to the entity's slim
 * or wide arm model. The constructor builds two HumanoidArmorLayer delegates once, one from the
 * wide inner and outer armor model layers and one from the slim ones, both parented to the owning
 * renderer. Each render first has the owner select its body model for the same slim flag, then
 * delegates the full render call to the matching armor layer.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ProjectionMirroredArmorLayer
        extends RenderLayer<ProjectionAfterimageEntity, PlayerModel<ProjectionAfterimageEntity>> {
    /**
     * Kept so render can switch the owner's body model before delegating.
     */
    private final ProjectionAfterimageRenderer owner;
    private final HumanoidArmorLayer<
            ProjectionAfterimageEntity,
            PlayerModel<ProjectionAfterimageEntity>,
            HumanoidArmorModel<ProjectionAfterimageEntity>
            > wide;
    private final HumanoidArmorLayer<
            ProjectionAfterimageEntity,
            PlayerModel<ProjectionAfterimageEntity>,
            HumanoidArmorModel<ProjectionAfterimageEntity>
            > slim;

    public ProjectionMirroredArmorLayer(
            ProjectionAfterimageRenderer owner,
            EntityRendererProvider.Context context
    ) {
        super(owner);
        this.owner = owner;
        // Both delegates share the context's model manager and differ only in which baked armor
        // model layers they use.
        this.wide = new HumanoidArmorLayer<>(owner,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager());
        this.slim = new HumanoidArmorLayer<>(owner,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)),
                context.getModelManager());
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            ProjectionAfterimageEntity entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Called before either delegate runs, with the same flag that picks the delegate, so the
        // owner's body-model choice matches the armor set being drawn.
        owner.selectBodyModel(entity.isSlimModel());
        if (entity.isSlimModel()) {
            slim.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount,
                    partialTick, ageInTicks, netHeadYaw, headPitch);
        } else {
            wide.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount,
                    partialTick, ageInTicks, netHeadYaw, headPitch);
        }
    }
}
