package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.disaster.PromotionMarkEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the promotion mark around its target, sized to the target's bounding box and scaled by the mark's
 * {@code levels()}; without a target it is drawn at the mark itself with player-sized defaults.
 */
public class PromotionMarkRenderer extends EntityRenderer<PromotionMarkEntity> {

    public PromotionMarkRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(PromotionMarkEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Frustum culling is skipped because the effect is drawn around the target, which can lie
        // outside the mark's own box.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(PromotionMarkEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(PromotionMarkEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The effect is built relative to the target's feet, while the pose stack is positioned at this entity,
        // so the output is shifted by (target - self) before emitting.
        Entity target = entity.target();
        Vec3 self = entity.getPosition(partialTicks);
        Vec3 base = target != null ? target.getPosition(partialTicks) : self;
        // Without a target these player-sized defaults are used.
        float height = target != null ? target.getBbHeight() : 1.8F;
        float width = target != null ? target.getBbWidth() : 0.6F;

        // Relative to the target's feet, which match the Vec3.ZERO origin passed below.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(base);
        VFXHelper.Layers delta = new VFXHelper.Layers();
        VFXHelper.Firing.disasterPromotion(delta, null, cam, Vec3.ZERO, height, width,
            entity.age(partialTicks), 34f, entity.levels(), 1f, entity.getId());
        poseStack.pushPose();
        // Example: self at (10, 64, 10) and target at (12, 64, 10) gives a shift of (2, 0, 0).
        Vec3 shift = base.subtract(self);
        poseStack.translate(shift.x, shift.y, shift.z);
        delta.emit(buffer, poseStack.last().pose());
        poseStack.popPose();
        // Called after popPose, so the base renderer sees the unshifted pose.
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }
}
