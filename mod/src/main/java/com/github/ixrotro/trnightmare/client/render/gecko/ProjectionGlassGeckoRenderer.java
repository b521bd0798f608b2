/*
 * Draws the projection glass through GeckoLib with the translucent entity render type. Callers go
 * through renderGlass, which puts the requested overlay and ARGB tint into fields for one render
 * call. GeckoLib's getRenderColor and getPackedOverlay hooks then read those fields back.
 * preRender is replaced so that it only records the incoming pose and scales the model, adding no
 * transform of its own.
 */
package com.github.ixrotro.trnightmare.client.render.gecko;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.Color;

/**
 * Renders {@code geo/projectionglass.geo.json} translucently with a per-call tint and overlay.
 */
public final class ProjectionGlassGeckoRenderer extends GeoObjectRenderer<ProjectionGlassAnimatable> {

    /**
     * The only instance, since the constructor is private; renderGlass swaps its fields around
     * each call.
     */
    public static final ProjectionGlassGeckoRenderer INSTANCE = new ProjectionGlassGeckoRenderer();

    /**
     * Overlay reported to GeckoLib when no renderGlass call is in progress.
     */
    private int glassPackedOverlay = OverlayTexture.NO_OVERLAY;

    /**
     * Opaque white in ARGB, meaning no tint, outside renderGlass.
     */
    private int glassTintArgb = 0xFFFFFFFF;

    private ProjectionGlassGeckoRenderer() {
        super(new ProjectionGlassGeckoModel());
    }

    public void renderGlass(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay,
            float partialTick,
            int tintArgb) {
        // The previous values are restored in the finally block, so an exception thrown during
        // render still leaves the fields as they were.
        int prevOverlay = glassPackedOverlay;
        int prevTint = glassTintArgb;
        glassPackedOverlay = packedOverlay;
        glassTintArgb = tintArgb;
        try {
            // The render type and buffer are passed as null, so GeckoLib works them out itself,
            // with getRenderType supplying the type.
            render(poseStack, ProjectionGlassAnimatable.INSTANCE, bufferSource, null, null, packedLight, partialTick);
        } finally {
            glassPackedOverlay = prevOverlay;
            glassTintArgb = prevTint;
        }
    }

    @Override
    public RenderType getRenderType(
            ProjectionGlassAnimatable animatable,
            ResourceLocation texture,
            @Nullable MultiBufferSource bufferSource,
            float partialTick) {
        // The translucent type lets the alpha byte of the tint take effect.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public Color getRenderColor(ProjectionGlassAnimatable animatable, float partialTick, int packedLight) {
        return new Color(glassTintArgb);
    }

    @Override
    public int getPackedOverlay(ProjectionGlassAnimatable animatable, float partialTick, float hurtAnim) {
        return glassPackedOverlay;
    }

    @Override
    public void preRender(
            PoseStack poseStack,
            ProjectionGlassAnimatable animatable,
            BakedGeoModel model,
            @Nullable MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int colour) {
        // Stores a copy of the pose matrix taken before scaling in objectRenderTranslations.
        this.objectRenderTranslations = new Matrix4f(poseStack.last().pose());
        scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }

}
