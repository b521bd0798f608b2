package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.wood.WoodenTitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renderer for the Wooden Titan: a procedural wooden golem drawn through {@link VFXHelper.Firing},
 * driven by the walk animation and the entity's punch and stomp timings.
 */
public class WoodenTitanRenderer extends EntityRenderer<WoodenTitanEntity> {

    public WoodenTitanRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.4f;
    }

    @Override
    public ResourceLocation getTextureLocation(WoodenTitanEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS; // not used by the procedural body
    }

    @Override
    public boolean shouldRender(WoodenTitanEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only the frustum is tested, on a box grown by 3 blocks to cover the reach of the golem's
        // limbs.
        return frustum.isVisible(entity.getBoundingBox().inflate(3.0));
    }

    @Override
    public void render(WoodenTitanEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Converted from degrees to radians, as woodTitan expects.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot) * 0.017453292f;
        // Off the ground within 60 ticks of a stomp counts as a leap
        boolean leaping = !entity.onGround() && entity.sinceStomp(partialTick) < 60f;
        float tick = entity.tickCount + partialTick;
        float limbPos = entity.walkAnimation.position(partialTick);
        // Walk speed scaled by 1.6, capped at 1
        float limbSpeed = Math.min(1f, entity.walkAnimation.speed(partialTick) * 1.6f);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        // A copy of the matrix, so later pose stack changes cannot move the golem.
        Matrix4f wood = new Matrix4f(poseStack.last().pose());
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Rises in over the first 24 ticks
        float awaken = Mth.clamp(tick / 24f, 0f, 1f);
        VFXHelper.Firing.woodTitan(layers, wood, cam, Vec3.ZERO, bodyYaw, tick,
                limbPos, limbSpeed, entity.sincePunch(partialTick), leaping, awaken, 0f, entity.getId());
        layers.emit(buffers, poseStack.last().pose());
        // The base renderer still runs afterwards, which draws the name tag.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }
}
