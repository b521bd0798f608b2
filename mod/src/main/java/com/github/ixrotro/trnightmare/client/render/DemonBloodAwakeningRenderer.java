/*
 * Draws the demon blood awakening ritual with a single effect call placed at the entity's
 * interpolated position. The call gets the ring's interpolated age, two fixed size values and the
 * failed flag. The layers are emitted with the current pose, and then the base renderer runs.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.DemonBloodAwakeningEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Renders the demon blood awakening ritual. */
public class DemonBloodAwakeningRenderer extends EntityRenderer<DemonBloodAwakeningEntity> {
    public DemonBloodAwakeningRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public boolean shouldRender(DemonBloodAwakeningEntity e, Frustum frustum, double x, double y, double z) {
        // Culling box grown by 5 blocks so the wide effect stays drawn when the entity itself is
        // off screen.
        return frustum.isVisible(e.getBoundingBox().inflate(5.0));
    }

    @Override
    public ResourceLocation getTextureLocation(DemonBloodAwakeningEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DemonBloodAwakeningEntity ring, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        Vec3 eye = entityRenderDispatcher.camera.getPosition().subtract(ring.getPosition(partial));
        VFXHelper.Layers L = new VFXHelper.Layers();
        // The entity id is passed last, as in the other effect calls.
        VFXHelper.Firing.hendricksonAwakening(L, null, eye, Vec3.ZERO, ring.age(partial), 50.0F, 80.0F, ring.failed(), ring.getId());
        L.emit(buffers, pose.last().pose());
        // The base renderer runs after the effect.
        super.render(ring, yaw, partial, pose, buffers, light);
    }
}
