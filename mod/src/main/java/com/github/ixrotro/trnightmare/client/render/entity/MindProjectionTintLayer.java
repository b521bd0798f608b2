/*
 * Adds a layer that draws the parent model a second time with a translucent tint over the entity's
 * own texture. It draws only for the local player's entity and only while
 * MindProjectionClientController reports control; every other case returns first.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.mindprojection.MindProjectionClientController;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * While the local player projects their mind into an avatar, their own (left-behind) body is
 * overlaid with a pale translucent cyan, so it reads as an empty vessel.
 */
public class MindProjectionTintLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * Packed colour handed to renderToBuffer as the overlay tint.
     */
    private static final int TINT = 0x6680E0FF;

    public MindProjectionTintLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Compared by identity with the client's player, so other players' bodies are never
        // tinted.
        if (!MindProjectionClientController.isControlling() || entity != Minecraft.getInstance().player) return;
        ResourceLocation texture = this.getTextureLocation(entity);
        // A translucent render type over the same texture the parent uses, so the tint lies on the
        // existing skin instead of replacing it.
        this.getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(texture)),
                light, OverlayTexture.NO_OVERLAY, TINT);
    }
}
