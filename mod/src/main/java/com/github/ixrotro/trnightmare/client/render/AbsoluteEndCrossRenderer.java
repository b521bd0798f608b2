/*
 * Draws the end-cross projectile with no mesh. Each frame, render builds a fresh set of layers and
 * has the firing preset fill them. The geometry is placed around the entity's interpolated
 * position. The finished layers are then emitted through the current pose.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.projectile.AbsoluteEndCrossProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visual host for {@link AbsoluteEndCrossProjectile}: no textured
 * mesh, the effect is drawn procedurally through
 * {@link VFXHelper.Firing#absoluteEndCross}.
 */
public class AbsoluteEndCrossRenderer extends EntityRenderer<AbsoluteEndCrossProjectile> {
    public AbsoluteEndCrossRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    // The effect reaches well past the entity's bounding box, so it is never culled.
    @Override
    public boolean shouldRender(AbsoluteEndCrossProjectile entity, Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(AbsoluteEndCrossProjectile entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(AbsoluteEndCrossProjectile entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The camera position is expressed relative to the interpolated entity position, because
        // the pose stack already sits at the entity.
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        Vec3 crystalCenter = new Vec3(0, entity.getBbHeight() * 0.5, 0); // middle of the bounding box
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The time is the tick count plus the partial tick, so the animation advances smoothly
        // between ticks.
        VFXHelper.Firing.absoluteEndCross(layers, null, camera, crystalCenter, entity.getFacing(),
                entity.tickCount + partialTick, entity.getLife(), entity.getSize(), entity.getId());
        // The layers are new on every call, so nothing drawn in one frame carries into the next.
        layers.emit(buffer, poseStack.last().pose());
    }
}
