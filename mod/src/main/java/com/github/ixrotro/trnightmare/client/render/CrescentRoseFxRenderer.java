/*
 * Chooses how to draw a rose effect entity from its kind. Kind 0 is a tinted shot and kind 2 is a
 * petal streak, both drawn along the entity's reach vector. Every other kind value falls to the
 * petal burst. Culling uses a box spanning the whole reach, and drawing uses a camera offset from
 * the interpolated position, with the effect anchored at Vec3.ZERO.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.crescent.CrescentRoseFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Client face of {@link CrescentRoseFxEntity}: draws the shot, the petal
 *  streak or the petal burst depending on the entity's kind. */
public class CrescentRoseFxRenderer extends EntityRenderer<CrescentRoseFxEntity> {

    public CrescentRoseFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(CrescentRoseFxEntity entity, Frustum frustum,
                                 double camX, double camY, double camZ) {
        // The box runs from the start to the end of the reach, so a long shot stays visible while
        // its origin is off-screen. For example, at (0,64,0) with reach (10,0,0), the box is x
        // -2..12, y 62..66 and z -2..2.
        Vec3 from = entity.position();
        Vec3 to = from.add(entity.reach());
        return frustum.isVisible(new AABB(from, to).inflate(2));
    }

    @Override
    public ResourceLocation getTextureLocation(CrescentRoseFxEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(CrescentRoseFxEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Age is interpolated with the partial tick, so the animation moves smoothly between
        // ticks.
        float age = entity.age(partialTick);
        Vec3 pos = entity.getPosition(partialTick);
        // Camera is taken relative to the interpolated position, because each effect below is
        // drawn at Vec3.ZERO.
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(pos);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        if (entity.kind() == 0) {
            // The shot along the reach; the entity id seeds it so volleys differ.
            VFXHelper.Firing.crescentRoseShot(layers, null, camera, Vec3.ZERO,
                    entity.reach(), age, entity.getId(), entity.tint());
        } else if (entity.kind() == 2) {
            // Unlike the shot, the streak is not given the entity's tint.
            VFXHelper.Firing.petalStreak(layers, null, camera, Vec3.ZERO,
                    entity.reach(), age, entity.getId());
        } else {
            // Reached for every kind other than 0 and 2, so an unexpected kind shows as a petal
            // burst.
            VFXHelper.Firing.crescentRosePetals(layers, null, camera, Vec3.ZERO,
                    age, 1.1f, entity.getId());
        }
        // All three branches add to the same layers, which are emitted once with the current pose
        // matrix.
        layers.emit(buffers, poseStack.last().pose());

        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }
}
