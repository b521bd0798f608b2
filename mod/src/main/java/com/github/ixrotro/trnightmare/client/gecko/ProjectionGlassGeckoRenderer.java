/*
 * Draws the projection glass model through one shared GeckoLib object renderer. renderGlass puts
 * the caller's overlay and ARGB tint into fields for a single render call. The overridden colour
 * and overlay getters read those fields back. Rendering uses the translucent entity type, and
 * preRender records the incoming pose before scaling the model.
 */
package com.github.ixrotro.trnightmare.client.gecko;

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

public final class ProjectionGlassGeckoRenderer extends GeoObjectRenderer<ProjectionGlassAnimatable> {

    /**
     * Only instance, since the constructor is private; all callers share its tint and overlay
     * fields.
     */
    public static final ProjectionGlassGeckoRenderer INSTANCE = new ProjectionGlassGeckoRenderer();

    /**
     * Used when render runs outside renderGlass: no overlay and opaque white, which leaves texture
     * colours unchanged.
     */
    private int glassPackedOverlay = OverlayTexture.NO_OVERLAY;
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
            int tintArgb
    ) {
        // Keeping the previous values lets a nested renderGlass call hand the outer call's values
        // back; the finally block resets them even if render throws.
        int prevOverlay = glassPackedOverlay;
        int prevTint = glassTintArgb;
        glassPackedOverlay = packedOverlay;
        glassTintArgb = tintArgb;
        try {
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
            float partialTick
    ) {
        // Translucent, so alpha from the tint or texture blends with what is behind.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public Color getRenderColor(ProjectionGlassAnimatable animatable, float partialTick, int packedLight) {
        // Built from the stored ARGB int; for example 0x80FFFFFF gives roughly half-transparent
        // white.
        return new Color(glassTintArgb);
    }

    @Override
    public int getPackedOverlay(ProjectionGlassAnimatable animatable, float partialTick, float hurtAnim) {
        // Ignores hurtAnim and returns whatever overlay renderGlass stored.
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
            int colour
    ) {
        // Copies the current pose matrix, so later pushes or transforms on the stack do not change
        // the stored translations.
        this.objectRenderTranslations = new Matrix4f(poseStack.last().pose());
        scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight,
                packedOverlay);
    }
}
