package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.flame.RedSunBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders the red sun beam at full brightness with an emissive red or blue texture, aimed and sized
 *  by the entity's direction, width and length. */
public class RedSunBeamRenderer extends GeoEntityRenderer<RedSunBeamEntity> {
    private static final ResourceLocation RED = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/sun_wheel/red_sun_beam.png");
    private static final ResourceLocation BLUE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/sun_wheel/red_sun_beam_blue.png");

    public RedSunBeamRenderer(EntityRendererProvider.Context context) {
        // The model's texture choice mirrors getTextureLocation, so both paths pick the same red
        // or blue texture.
        super(context, new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "sun_wheel/red_sun_beam")) {
            @Override
            public ResourceLocation getTextureResource(RedSunBeamEntity animatable) {
                return animatable.isBlue() ? BLUE : RED;
            }
        });
        // The beam casts no shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(RedSunBeamEntity animatable) {
        return animatable.isBlue() ? BLUE : RED;
    }

    @Override
    public RenderType getRenderType(RedSunBeamEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Translucent emissive, so the texture's alpha blends and it is not darkened by lighting.
        return RenderType.entityTranslucentEmissive(texture);
    }

    @Override
    public void render(RedSunBeamEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // The world light passed in is discarded; the beam always renders at full brightness.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT);
    }

    /** Yaw first, then pitch plus 90° to stand the model on end along the beam direction; the model is
     *  scaled to the beam's width and to its length over the model's own length. */
    @Override
    protected void applyRotations(RedSunBeamEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Yaw is negated to turn by the beam's direction. Pitch gets 90° added so the model's up
        // axis lies along the beam.
        poseStack.mulPose(Axis.YP.rotationDegrees(-animatable.getDirYaw()));
        poseStack.mulPose(Axis.XP.rotationDegrees(animatable.getDirPitch() + 90f));
        float w = animatable.getWidth();
        // X and Z scale to the width. Y scales to length / MODEL_LENGTH, e.g. a length of 24 gives
        // 24 / 8 = 3. A zero length flattens the model.
        poseStack.scale(w, animatable.getLength() / MODEL_LENGTH, w);
    }

    /** Length of the beam model at scale 1. */
    private static final float MODEL_LENGTH = 8.0f;
}
