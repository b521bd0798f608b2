/*
 * Draws the Baruja ritual cinematic with a single VFX call. The camera is made relative to the
 * entity's interpolated position, and barujaRitual fills a Layers buffer from the entity's hearts
 * and its interpolated age. The layers are then emitted once with the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.BarujaRitualEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Cinemática del ritual del Baruja. Solo dibuja las capas de `barujaRitual` — sin modelo.
 */
public class BarujaRitualRenderer extends EntityRenderer<BarujaRitualEntity> {

    public BarujaRitualRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(BarujaRitualEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's own distance check is skipped; only a frustum test is made, against a box
        // inflated by a fixed 16 blocks to fit the effect.
        return frustum.isVisible(entity.getBoundingBox().inflate(16.0));
    }

    @Override
    public ResourceLocation getTextureLocation(BarujaRitualEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(BarujaRitualEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 pos = entity.getPosition(partialTick);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(pos);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Positions are relative to the entity, so Vec3.ZERO is its own spot; the entity id goes
        // in the same trailing slot the other renderers use for their seed.
        VFXHelper.Firing.barujaRitual(layers, null, cam, Vec3.ZERO, entity.hearts(),
                entity.age(partialTick), 30.0F, 72.0F, 92.0F, 124.0F, entity.getId());
        layers.emit(buffers, pose.last().pose());
        // Called after emitting the layers so the base renderer's handling still applies.
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
}
