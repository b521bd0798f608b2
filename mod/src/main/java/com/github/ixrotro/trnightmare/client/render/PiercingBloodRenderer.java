/*
 * Draws Piercing Blood as an effect from its owner's origin point to the end of its range, built
 * each frame by VFXHelper.Firing.piercingBlood and emitted into the buffer. The entity only
 * anchors the pose: both endpoints and the camera eye are taken relative to its interpolated
 * position, and the path is recomputed from the owner every frame.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.blood.PiercingBloodEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Renders Piercing Blood as an effect running from the owner's origin point to the end of its range. */
public class PiercingBloodRenderer extends EntityRenderer<PiercingBloodEntity> {

    public PiercingBloodRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The effect casts no shadow.
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(PiercingBloodEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(PiercingBloodEntity entity, Frustum camera, double x, double y, double z) {
        // The frustum is not consulted, so any entity with an owner is drawn, even when the beam
        // runs far past the entity's own box.
        return entity.owner() != null;
    }

    @Override
    public void render(PiercingBloodEntity entity, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        LivingEntity owner = entity.owner();
        if (owner == null) return;
        // Both endpoints are recomputed from the owner every frame, relative to the entity.
        Vec3 entityPos = entity.getPosition(partialTicks);
        Vec3 start = PiercingBloodEntity.origin(owner, partialTicks).subtract(entityPos);
        Vec3 end = PiercingBloodEntity.end(owner, partialTicks, entity.range()).subtract(entityPos);
        Vec3 eye = this.entityRenderDispatcher.camera.getPosition().subtract(entityPos);
        VFXHelper.Layers l = new VFXHelper.Layers();
        // The age is the tick count plus the partial tick, and the entity id serves as the seed
        // for the effect.
        VFXHelper.Firing.piercingBlood(l, null, eye, start, end, entity.tickCount + partialTicks,
                entity.fade(partialTicks), entity.getId());
        l.emit(buffer, pose.last().pose());
        // The base renderer runs after the effect is emitted.
        super.render(entity, yaw, partialTicks, pose, buffer, packedLight);
    }
}
