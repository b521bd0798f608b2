/*
 * Draws the Gokuencho projectile in one of two states, chosen by landed(). In flight it draws the
 * hellfire bird with fade-in values derived from its age. After landing it draws a burst sized
 * from HellfireArtsConfig, timed by sinceBlast. In both states it adds a trail built from the
 * entity's stored trail points, prefixed with the entity center and faded out after the blast.
 * Everything goes into one Layers batch that is emitted with the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.HellfireArtsConfig;
import com.github.ixrotro.trnightmare.entity.demon.GokuenchoEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GokuenchoRenderer extends EntityRenderer<GokuenchoEntity> {
    /**
     * Bird size passed to hellfireBird.
     */
    private static final float SIZE = 2.4F;

    public GokuenchoRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(GokuenchoEntity entity, Frustum frustum, double x, double y, double z) {
        // Only the frustum is checked; unlike the other renderers here, entity.shouldRender is not
        // consulted. The 48-block margin keeps the burst and trail visible.
        return frustum.isVisible(entity.getBoundingBox().inflate(48.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(GokuenchoEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GokuenchoEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        Vec3 position = entity.getPosition(partial);
        Vec3 cameraRel = this.entityRenderDispatcher.camera.getPosition().subtract(position);
        Vec3 center = new Vec3(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
        // Two clocks are used: tickCount drives the bird's animation, while the entity's own age
        // drives its fade-in timing.
        float age = entity.tickCount + partial;
        float birth = entity.age(partial);
        long seed = entity.getId();

        VFXHelper.Layers layers = new VFXHelper.Layers();
        float trailAlpha;
        if (entity.landed()) {
            float blast = entity.sinceBlast(partial);
            VFXHelper.Firing.hellfireBurst(layers, null, cameraRel, center, blast,
                    34.0F,
                    (float) HellfireArtsConfig.get().gokuenchoRadius * 0.85F, 0.30F, seed);
            // The trail fades over 12 ticks after the blast; for example, blast = 6 gives 0.5.
            trailAlpha = 1.0F - Mth.clamp(blast / 12.0F, 0.0F, 1.0F);
        } else {
            // Progress fills over the first 16 ticks, and radius then fills over ticks 16 to 22.
            float progress = Mth.clamp(birth / 16.0F, 0.0F, 1.0F);
            float radius = Mth.clamp((birth - 16.0F) / 6.0F, 0.0F, 1.0F);
            VFXHelper.Firing.hellfireBird(layers, null, cameraRel, center, entity.getViewVector(partial),
                    age, SIZE, progress, radius, 1.0F, seed);
            trailAlpha = 1.0F;
        }
        Vec3[] trail = entity.trail();
        // A trail needs at least two stored points, and it is skipped once faded to 0.01 or below.
        if (trail.length > 1 && trailAlpha > 0.01F) {
            // One extra slot holds the entity center first, so the trail starts at the bird. Each
            // stored point is converted to entity-relative coordinates.
            Vec3[] local = new Vec3[trail.length + 1];
            local[0] = center;
            for (int i = 0; i < trail.length; i++) local[i + 1] = trail[i].subtract(position);
            VFXHelper.Firing.hellfireTrail(layers, null, cameraRel, local, 1.32F, trailAlpha, seed);
        }
        layers.emit(buffer, pose.last().pose());
        super.render(entity, yaw, partial, pose, buffer, light);
    }
}
