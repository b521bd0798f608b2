package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.mysticism.AbstractMysticismGeoEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for a summoned mysticism creature. Scales the model
 * by a per-creature {@code renderScale} on top of the renderer's own
 * scale, renders full-bright and disables the default drop shadow.
 *
 * <p>{@link #preRender} only captures the pose matrix and applies the scale.
 */
public class MysticismGeoRenderer<T extends AbstractMysticismGeoEntity> extends GeoEntityRenderer<T> {

    private final float renderScale;

    public MysticismGeoRenderer(EntityRendererProvider.Context renderManager, String assetName, float renderScale) {
        super(renderManager, new MysticismGeoModel<>(assetName));
        this.renderScale = renderScale;
    }

    @Override
    protected float getShadowRadius(T entity) {
        // Zero radius, so no drop shadow is drawn under the creature.
        return 0.0F;
    }

    @Override
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        // Always block light 15, so the model stays full-bright even in darkness.
        return 15;
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          int colour) {
        // Capture the current pose as the entity's render translation, then scale the
        // model by the renderer scale multiplied by this creature's render scale.
        entityRenderTranslations = new org.joml.Matrix4f(poseStack.last().pose());
        // Both axes take the same factor, so a renderer scale of 1 with a renderScale of 0.5 draws
        // the model at half size. The translation above is captured before this, so it holds the
        // unscaled pose.
        scaleModelForRender(scaleWidth * this.renderScale, scaleHeight * this.renderScale,
                poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }
}
