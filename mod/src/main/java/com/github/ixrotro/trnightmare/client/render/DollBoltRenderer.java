/*
 * Draws a golemancy bolt only as effects: a shot along its motion while flying, and after impact a
 * burst driven by the time since impact. Culling inflates the box by 1 block, or by 3 once
 * impacted, so the burst stays visible.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.golemancy.DollBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class DollBoltRenderer extends EntityRenderer<DollBoltEntity> {

    public DollBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(DollBoltEntity entity, Frustum frustum, double x, double y, double z) {
        return frustum.isVisible(entity.getBoundingBox().inflate(entity.impacted() ? 3.0 : 1.0));
    }

    @Override
    public ResourceLocation getTextureLocation(DollBoltEntity entity) {
        // Required by the base class; render never uses it.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DollBoltEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource source, int light) {
        float age = entity.tickCount + partial;
        // The entity id seeds the effects, so each bolt differs while staying stable between
        // frames.
        long seed = entity.getId();
        var camOffset = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partial));

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // A copy, so changes the effect calls make to pm do not reach the matrix later passed to
        // emit.
        Matrix4f pm = new Matrix4f(pose.last().pose());

        // Flight size is half the entity size with a floor of 0.4, and the burst uses the full
        // size with a floor of 0.6; e.g. size 0.6 gives 0.4 and 0.6.
        float size = Math.max(0.4F, entity.size() * 0.5F);
        if (entity.impacted()) {
            VFXHelper.Firing.arcaneBurst(layers, pm, camOffset, Vec3.ZERO, entity.impactAge(partial),
                    Math.max(0.6F, entity.size()), entity.color(), seed);
        }
        else {
            VFXHelper.Firing.arcaneShot(layers, pm, camOffset, Vec3.ZERO, entity.getDeltaMovement(), age,
                    size, entity.color(), seed);
        }

        layers.emit(source, pose.last().pose());
    }
}
