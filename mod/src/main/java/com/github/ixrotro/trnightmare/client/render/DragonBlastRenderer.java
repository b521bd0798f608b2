/*
 * Draws a blast projectile centred at the vertical middle of its box. render raises the reference
 * point by half the box height and builds VFXHelper layers from the blast's velocity, interpolated
 * tick time, blastLevel and look. It then emits them under a pose translated up by the same half
 * height. The camera offset and the translation must keep the same offset, or the effect and its
 * view direction would disagree.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.dragon.DragonBlastEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders dragon blast projectiles with the layered VFX engine, centred on the
 * middle of the entity's bounding box.
 */
public class DragonBlastRenderer extends EntityRenderer<DragonBlastEntity> {

    public DragonBlastRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(DragonBlastEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // The box grows by 3 blocks on every side, whatever the blast level.
        return frustum.isVisible(entity.getBoundingBox().inflate(3.0));
    }

    @Override
    public ResourceLocation getTextureLocation(DragonBlastEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DragonBlastEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Raised by half the box height to match the translate below; both must change together.
        Vec3 pos = entity.getPosition(partialTicks).add(0.0, entity.getBbHeight() * 0.5, 0.0);
        Camera camera = this.entityRenderDispatcher.camera;
        Vec3 eye = camera.getPosition().subtract(pos);

        VFXHelper.Layers out = new VFXHelper.Layers();
        // The current delta movement is passed as velocity, and the entity id seeds the effect.
        VFXHelper.Firing.dragonBlast(out, null, eye, entity.getDeltaMovement(),
                entity.tickCount + partialTicks, entity.blastLevel(), entity.look(),
                1.0F, entity.getId());

        // Push and pop confine the half-height shift to this emit, so super.render still sees the
        // untranslated pose.
        poseStack.pushPose();
        poseStack.translate(0.0, entity.getBbHeight() * 0.5, 0.0);
        out.emit(buffer, poseStack.last().pose());
        poseStack.popPose();

        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
