/*
 * Draws the black-hole beam entity through GeckoLib, with a model built from an optional skin
 * location, no shadow and full block light. Each frame, preRender records the current pose matrix
 * and then scales the model by the entity's size, which is never allowed below 1.
 */
package com.github.ixrotro.trnightmare.renders;

import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;
import com.github.ixrotro.trnightmare.modelclasses.BeelzebuthBlackHoleModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class BeelzebuthBlackHoleRenderer extends GeoEntityRenderer<BeelzebuthBlackHoleEntity> {

    /**
     * customSkin is handed straight to the model; the one-argument constructor passes null here.
     */
    public BeelzebuthBlackHoleRenderer(EntityRendererProvider.Context renderManager, ResourceLocation customSkin) {
        super(renderManager, new BeelzebuthBlackHoleModel(customSkin));
    }

    public BeelzebuthBlackHoleRenderer(EntityRendererProvider.Context renderManager) {
        this(renderManager, null);
    }

    @Override
    protected float getShadowRadius(BeelzebuthBlackHoleEntity entity) {
        return 0.0f;
    }

    @Override
    protected int getBlockLightLevel(BeelzebuthBlackHoleEntity entity, BlockPos pos) {
        // A level of 15 lights the hole as if it sat in maximum block light, whatever its
        // surroundings.
        return 15;
    }

    @Override
    public void preRender(PoseStack poseStack, BeelzebuthBlackHoleEntity animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        // Copying the matrix means later pushes onto the pose stack cannot change the recorded
        // translation.
        entityRenderTranslations = new Matrix4f(poseStack.last().pose());
        // The clamp means size 0.4 still draws at 1x and size 3 draws at 3x, so the model never
        // shrinks below its base scale.
        float scale = Math.max(1.0f, animatable.getSize());
        // Width and height get the same factor, so the model keeps its proportions.
        scaleModelForRender(this.scaleWidth * scale, this.scaleHeight * scale,
                poseStack, animatable, model, isReRender, partialTick,
                packedLight, packedOverlay);
    }
}
