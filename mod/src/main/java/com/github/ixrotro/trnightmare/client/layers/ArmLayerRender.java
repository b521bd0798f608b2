package com.github.ixrotro.trnightmare.client.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The arm layer that LayerRenderHandler adds to every player skin renderer. No file says what it
 * draws, so it is a blank placeholder: it draws nothing.
 */
public class ArmLayerRender<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArmLayerRender(RenderLayerParent parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
