/*
 * Renders an entity as one glow disc at half its bounding-box height, reading only base Entity
 * data, built into a fresh VFXHelper layer set each frame and emitted before the base renderer
 * runs.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Judgment Cutter slash as a pale blue glow.
 */
public class JudgmentCutterRenderer<T extends Entity> extends EntityRenderer<T> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/judgment_cutter.png");

    public JudgmentCutterRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TEXTURE;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Camera offset from the entity's interpolated position, in the same frame as the disc
        // centre passed below.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTicks));
        // Floor of 1.0: width 0.6 gives 1.0, width 3.0 gives 3.0.
        float size = Math.max(1.0f, entity.getBbWidth());
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Last argument is the tick count wrapped to 0..359, so tick 725 passes 5.
        VFXHelper.Billboards.glowDisc(layers.glow, poseStack.last().pose(), new Vec3(0, entity.getBbHeight() / 2, 0), cam, size,
                0xAEE4FF, 0.8f, entity.tickCount % 360);
        // Emit must follow glowDisc, or the disc never reaches the buffers.
        layers.emit(buffers, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }
}
