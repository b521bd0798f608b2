/*
 * Draws the mist projectile through VanityMistModel at full block light with no shadow and hands
 * orientation to PredatorMistAimHelper. The colour step pales the projectile's tint halfway to
 * white, multiplies it into the base colour and cuts alpha to a tenth when the mist is within the
 * first-person distance check. preRender then scales the whole model from the projectile's
 * attacking range before GeckoLib draws the bones.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.event.PredatorMistAimHelper;
import com.github.ixrotro.trnightmare.entity.beam.VanityMistProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.manasmods.tensura.util.client.ClientHelper;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

/**
 * Renders the Gluttony mist: full-bright, no shadow, tinted by the projectile's
 * colour, faded when close to the first-person view, and scaled by
 * {@code getAttackingRange()}.
 */
public class VanityMistRenderer extends GeoEntityRenderer<VanityMistProjectile> {

    public VanityMistRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new VanityMistModel());
    }

    @Override
    protected float getShadowRadius(VanityMistProjectile entity) {
        // A zero radius means no ground shadow is drawn under the cloud.
        return 0.0F;
    }

    @Override
    protected int getBlockLightLevel(VanityMistProjectile entity, BlockPos pos) {
        // Block light 15 keeps the mist fully lit whatever the light level around it.
        return 15;
    }

    /**
     * The default entity rotation is replaced entirely, so only the helper's pose changes apply,
     * and ageInTicks plays no part.
     */
    @Override
    protected void applyRotations(VanityMistProjectile animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        // Shared mist aim math with the Predator mist.
        PredatorMistAimHelper.applyMistRotations(animatable, poseStack, rotationYaw, partialTick);
    }

    @Override
    public Color getRenderColor(VanityMistProjectile animatable, float partialTick, int packedLight) {
        Color original = super.getRenderColor(animatable, partialTick, packedLight);
        int tint = animatable.tint();
        // Each channel is averaged with 255, which pales the tint halfway to white; a pure red
        // tint 0xFF0000 gives r=255, g=127, b=127.
        int r = (((tint >> 16) & 0xFF) + 255) / 2;
        int g = (((tint >> 8) & 0xFF) + 255) / 2;
        int b = ((tint & 0xFF) + 255) / 2;

        // Inside the distance of 2 checked by ClientHelper, alpha drops to a tenth, rounded up; an
        // original alpha of 255 becomes ceil(25.5) = 26.
        int alpha = ClientHelper.isInFirstViewDistance(animatable, 2) ? Mth.ceil(original.getAlpha() * 0.1f)
                : original.getAlpha();

        // The paled tint scales the base colour channel by channel, so a base of 255 keeps the
        // paled value and a darker base darkens it further.
        return Color.ofARGB(alpha, r * original.getRed() / 255, g * original.getGreen() / 255,
                b * original.getBlue() / 255);
    }

    @Override
    public void preRender(PoseStack poseStack, VanityMistProjectile animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          int colour) {
        // The pose is stored before the scale below is applied, so entityRenderTranslations holds
        // the unscaled entity transform.
        this.entityRenderTranslations.set(poseStack.last().pose());
        // An attacking range of 25 draws the model at its own size, a range of 50 doubles it, and
        // a range of 0 collapses it to nothing.
        float scale = animatable.getAttackingRange() / 25.0f;
        this.scaleModelForRender(this.scaleWidth * scale, this.scaleHeight * scale, poseStack,
                animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }
}
