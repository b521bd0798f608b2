/*
 * Draws the projection glass frame entity by turning it to its interpolated yaw, scaling it by
 * 1.25 times its host's scale when the host is found nearby, and handing the mesh to a shared
 * GeckoLib glass renderer with a translucent tint.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.render.gecko.ProjectionGlassGeckoRenderer;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionGlassFrameEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class ProjectionGlassFrameRenderer extends EntityRenderer<ProjectionGlassFrameEntity> {

    public ProjectionGlassFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(ProjectionGlassFrameEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/projectionglass.png");
    }

    @Override
    public void render(ProjectionGlassFrameEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();

        // Turn to the entity's interpolated yaw
        float yRot = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
        // Negating the yaw and adding 180 degrees sets the pose rotation; a yaw of 90 gives a
        // rotation of 90 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yRot + 180));

        // Scale to match host entity size, default 1.0 at scale 1.0
        float hostScale = 1.0F;
        if (entity.getHostUuid() != null) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                // The client searches only within 48 blocks of the frame's bounding box on every
                // render, so a distant or unloaded host leaves the scale at 1.0.
                List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(48),
                    le -> entity.getHostUuid().equals(le.getUUID()));
                if (!found.isEmpty()) {
                    hostScale = found.get(0).getScale();
                }
            }
        }
        // A host scale of 2.0 draws the frame at 2.5 times model size.
        poseStack.scale(1.25F * hostScale, 1.25F * hostScale, 1.25F * hostScale);

        int packedOverlay = OverlayTexture.NO_OVERLAY;
        int colour = 0xD0FFFFFF;   // translucent white tint
        ProjectionGlassGeckoRenderer.INSTANCE.renderGlass(poseStack, buffer, packedLight, packedOverlay, partialTicks, colour);

        poseStack.popPose();
        // The base render runs after popPose, so anything it draws uses the unrotated, unscaled
        // pose.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
