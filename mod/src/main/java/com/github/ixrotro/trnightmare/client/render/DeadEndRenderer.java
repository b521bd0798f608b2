package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.HendricksonConfig;
import com.github.ixrotro.trnightmare.entity.demon.DeadEndEntity;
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
 * Draws Hendrickson's Dead End projectile and its blast purely as effects; there is no model.
 */
public class DeadEndRenderer extends EntityRenderer<DeadEndEntity> {

    public DeadEndRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Inflated on every side by twice the blast radius plus 2; a radius of 4 gives 10 blocks.
     */
    @Override
    public boolean shouldRender(DeadEndEntity entity, Frustum frustum, double x, double y, double z) {
        // The blast reaches far beyond the hitbox, so cull against its radius.
        return frustum.isVisible(entity.getBoundingBox().inflate(
                HendricksonConfig.get().deadEndRadius * 2.0 + 2.0));
    }

    @Override
    public ResourceLocation getTextureLocation(DeadEndEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DeadEndEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Effects are drawn relative to the entity, so the camera is too.
        Vec3 cam = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partial));

        // Effects centre on the middle of the hitbox, not its feet.
        Vec3 centre = new Vec3(0, entity.getBbHeight() * 0.5, 0);

        // -1 until the projectile has landed.
        float sinceBlast = entity.landed() ? entity.sinceBlast(partial) : -1f;

        // Size the envelope to the caught victim, if any.
        Entity victim = entity.victim() >= 0 ? entity.level().getEntity(entity.victim()) : null;
        // Victim id below 0 means none. An id the client cannot resolve also falls back to 1.2.
        // Otherwise 0.7 of the larger dimension, never below 0.8; a 0.6 by 1.8 body gives 1.26.
        float envelopRad = victim == null ? 1.2f
                : (float) Math.max(0.8, Math.max(victim.getBbWidth(), victim.getBbHeight()) * 0.7);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Hold is forced to 0 when no victim is drawn.
        VFXHelper.Firing.hendricksonDeadEnd(layers, null, cam, centre, entity.getDeltaMovement(),
                entity.age(partial), entity.size(), sinceBlast,
                (float) HendricksonConfig.get().deadEndRadius, envelopRad,
                victim == null ? 0f : entity.hold(), entity.getId());
        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partial, pose, buffers, light);
    }
}
